/*
 * Checks the menu opened from play and the pause that it leaves behind. The in-play menu offers a
 * way back to the title but has no records items. While play is paused, the intro step counter
 * stays still until a key press resumes play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class InGameMenuTest {
    /**
     * Compares only the first part of each item's title, so an item is found by its first title
     * part.
     */
    static boolean hasItem(String title) {
        for (int i = 0; i < Phone.game.menuItems.length; i++) {
            if (Phone.game.menuItems[i].titleParts[0].equals(title)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void menuAndPauseInPlay() throws Exception {
        GameScene game = Phone.play();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(101);
        assertTrue(hasItem("Back to title"));
        assertFalse(hasItem("Records"));
        assertFalse(hasItem("Clear records"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(10);
        assertTrue(game.paused);
        Phone.press(Phone.SELECT);
        assertFalse(game.paused);
        assertTrue(GameScene.introStep < 28);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(game.paused);
        int intro = GameScene.introStep;
        Phone.ticks(3);
        assertEquals(intro, GameScene.introStep);
        Phone.press(Phone.DOWN);
        assertFalse(game.paused);
        Phone.ticks(2);
        assertTrue(GameScene.introStep > intro);
    }
}
