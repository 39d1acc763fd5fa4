/*
 * Breaks a hook by clearing the menu data, then checks that the exception ends the loop and that
 * its text is shown.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ErrorTest {
    @Test
    public void anExceptionInAHookEndsTheLoopAndStaysOnTheScreen() throws Exception {
        GameScene game = Phone.start();
        GameScene.menuData = null;
        Phone.press(Phone.SELECT);
        Phone.until("the end of the loop", () -> !game.running);
        assertTrue(game.errorMessage.startsWith("java.lang.NullPointerException"));
        // After the wait the MIDlet is still current, unlike after a normal end.
        Thread.sleep(300);
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof Topolon2);
    }
}
