/*
 * Walks the main menu with real key presses. The cursor stops at the top, and SELECT opens a text
 * page that scrolls. The right soft key returns to the item that opened the page. A Settings item
 * goes back to the root, and Close leaves for the title scene.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
    @Test
    public void cursorSubmenusTextPageAndClose() throws Exception {
        GameScene game = Phone.menu();
        // Start, Records, Settings, How to play, a rule, Clear records, Exit, Close: back to
        // title is hidden outside play.
        assertEquals(8, game.menuItems.length);
        Phone.press(Phone.UP);
        assertEquals(0, game.menuCursor);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("Clear records", game.menuItems[game.menuCursor].titleParts[0]);
        // The item above Clear records opens a text page, where DOWN scrolls the text by one line
        // instead of moving a cursor.
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertTrue(game.currentMenu.isTag("text"));
        assertTrue(game.textLines.size() > 5);
        Phone.press(Phone.DOWN);
        assertEquals(1, game.menuTop);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(3, game.menuCursor);
        Phone.press(Phone.UP);
        Phone.press(Phone.SELECT);
        assertEquals("Settings", game.currentMenu.getAttribute("title"));
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        // The fourth Settings item goes back to the root menu with the cursor on Settings.
        Phone.press(Phone.SELECT);
        assertSame(GameScene.menuData, game.currentMenu);
        assertEquals(2, game.menuCursor);
        Phone.press(Phone.SELECT);
        Phone.press(Phone.RIGHT_SOFT);
        assertSame(GameScene.menuData, game.currentMenu);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("Close", game.menuItems[game.menuCursor].titleParts[0]);
        Phone.press(Phone.SELECT);
        Phone.waitScene(1);
    }
}
