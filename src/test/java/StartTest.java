import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void loadingGivesWayToTheTitle() throws Exception {
        GameScene game = Phone.start();
        assertEquals(-1, game.prevScene);
        assertEquals(31, game.loadCount);
        assertNull(game.loadingBar);
        assertNotNull(GameScene.menuData);
        assertEquals("Menu", SoftKeys.leftLabel);
        Phone.stop();
    }
}
