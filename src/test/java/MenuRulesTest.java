/*
 * Tests menu rules on a stopped game by calling GameScene's methods directly. The rules covered
 * are value stepping, hiding items by class bits per scene, key repeat, list scrolling and label
 * splitting. All tests share the one GameScene built by stopLoop, so each test sets the fields it
 * reads before it calls.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuRulesTest {
    static GameScene game;

    @BeforeClass
    public static void stopLoop() throws Exception {
        game = Phone.stopped();
    }

    static MenuItem item(String xml) {
        return new MenuItem(new XmlNode(xml));
    }

    @Test
    public void slidersStayInRangeAndSwitchesWrap() {
        MenuItem slider = item("<slider range=\"0,10\"/>");
        // As the clamping shows, 210 steps up and 211 steps down. A slider stays inside 0..10.
        // Switches wrap: with ON,OFF, 1 goes to 0 and 0 goes to 1; with three entries, 2 goes to 0
        // and 0 goes to 2.
        assertEquals(10, game.stepValue(10, slider, 210, 1));
        assertEquals(0, game.stepValue(0, slider, 211, 1));
        MenuItem onOff = item("<switch item=\"ON,OFF\"/>");
        assertEquals(0, game.stepValue(1, onOff, 210, 1));
        assertEquals(1, game.stepValue(0, onOff, 211, 1));
        MenuItem three = item("<nrswitch item=\"a,b,c\"/>");
        assertEquals(0, game.stepValue(2, three, 210, 1));
        assertEquals(2, game.stepValue(0, three, 211, 1));
    }

    static int hiddenIn(int scene, String xml) throws Exception {
        MenuItem item = item(xml);
        game.currentScene = scene;
        game.setupItem(item);
        return item.disabled;
    }

    @Test
    public void classesHideItemsPerScene() throws Exception {
        String inPlay = "<dialog class=\"0x20000000\"/>";
        String outOfPlay = "<item class=\"0x10000000\"/>";
        int[] scenes = {1, 13, 100, 10, 101, 12};
        // Bit 0x20000000 hides the item in scenes 1, 13 and 100, and bit 0x10000000 hides it in
        // scenes 10 and 101. Scene 12 hides neither.
        int[] playHidden = {2, 2, 2, 0, 0, 0};
        int[] menuHidden = {0, 0, 0, 2, 2, 0};
        for (int i = 0; i < scenes.length; i++) {
            assertEquals(playHidden[i], hiddenIn(scenes[i], inPlay));
            assertEquals(menuHidden[i], hiddenIn(scenes[i], outOfPlay));
        }
    }

    @Test
    public void aHeldKeyRepeatsFromItsFourthTick() throws Exception {
        game.openMenu(GameScene.menuData.children[2]);
        game.settings[0] = 5;
        game.keyPressed = 0;
        game.keyHeld = 4;
        // Over six updates, setting 0 goes from 5 to 8, three steps from the fourth tick on, and
        // the volume follows at ten per step, giving 80.
        game.holdTicks = 0;
        for (int i = 0; i < 6; i++) {
            game.updateMenu();
        }
        assertEquals(8, game.settings[0]);
        assertEquals(80, Audio.volume);
    }

    @Test
    public void theListScrollsToKeepTheCursorInView() throws Exception {
        StringBuffer xml = new StringBuffer("<menu>");
        for (int i = 0; i < 30; i++) {
            xml.append("<item title=\"").append(i).append("\"/>");
        }
        game.openMenu(new XmlNode(xml.append("</menu>").toString()));
        int rows = (game.menuHeight - game.softkeyHeight) / SoftKeys.lineHeight;
        for (int i = 0; i < rows; i++) {
            game.moveCursor(1);
        }
        assertEquals(rows, game.menuCursor);
        assertEquals(1, game.menuTop);
        for (int i = 0; i < rows; i++) {
            game.moveCursor(-1);
        }
        assertEquals(0, game.menuTop);
    }

    @Test
    public void labelsAndTitlesSplitOnTheirSeparators() {
        assertArrayEquals(new String[] {"a", "", "b"}, GameCanvas.split("a,,b", ","));
        assertArrayEquals(new String[] {"ab"}, GameCanvas.split("ab", ","));
        assertNull(GameCanvas.split(null, ","));
        SoftKeys.setLabels(",Back");
        assertEquals(" ", SoftKeys.leftLabel);
        assertEquals("Back", SoftKeys.rightLabel);
    }
}
