/*
 * Checks the state once the title shows: there is no previous scene, 31 loads are counted and the
 * loading bar is null. The menu tree and every image are loaded, and sound 0 is MIDI while sound 5
 * is not.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingGivesWayToTheTitle() throws Exception {
        GameScene game = Phone.start();
        assertEquals(-1, game.prevScene);
        assertEquals(31, game.loadCount);
        assertNull(game.loadingBar);
        assertEquals(10000, GameScene.menuData.getIntAttribute("id"));
        assertEquals("Press any key", GameScene.titleMsg);
        assertEquals("Menu", SoftKeys.leftLabel);
        for (int i = 0; i < GameScene.images.length; i++) {
            assertNotNull(GameScene.imagePaths[i], GameScene.images[i]);
        }
        assertTrue(GameScene.sounds[0].midi);
        assertFalse(GameScene.sounds[5].midi);
    }
}
