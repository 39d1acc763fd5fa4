/*
 * Checks pauseApp and startApp in play and in the in-play menu. Pausing stops the current sound
 * and freezes the intro, and startApp shows the game canvas again. In play, a key is needed to
 * resume; in the menu, its music returns after startApp alone. destroyApp then ends the game loop.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class SuspendTest {
    @Test
    public void pauseAppStopsTheSoundInPlayAndMenuStartAppShowsTheScreen() throws Exception {
        GameScene game = Phone.play();
        Topolon2 midlet = (Topolon2) game.midlet;
        Phone.until("a sound", () -> Audio.playing != null);
        midlet.pauseApp();
        assertTrue(game.paused);
        assertNull(Audio.playing);
        int intro = GameScene.introStep;
        Phone.ticks(3);
        assertNull(Audio.playing);
        assertEquals(intro, GameScene.introStep);
        midlet.startApp();
        assertSame(game, Display.getDisplay(midlet).getCurrent());
        Phone.press(Phone.UP);
        assertFalse(game.paused);
        Phone.until("music again", () -> Audio.playing != null);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(101);
        Phone.until("the menu's music", () -> Audio.playing == Audio.menuMusic);
        midlet.pauseApp();
        Phone.ticks(3);
        assertNull(Audio.playing);
        midlet.startApp();
        Phone.until("the menu's music again", () -> Audio.playing == Audio.menuMusic);
        midlet.destroyApp(true);
        Phone.waitClosed();
        assertFalse(game.running);
    }
}
