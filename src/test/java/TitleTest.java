/*
 * Checks the title scene. Ticks advance, and the right soft key asks whether to exit, showing No;
 * answering No keeps the game running with Exit shown. A key opens the menu, whose right soft key
 * returns to the title. SELECT on the exit question ends the MIDlet and its loop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TitleTest {
    @Test
    public void anyKeyOpensTheMenuAndTheRightSoftKeyAsksToExit() throws Exception {
        GameScene game = Phone.start();
        int frame = game.frameCount;
        Phone.ticks(3);
        assertTrue(game.frameCount > frame);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("exit question", () -> game.dialogLines != null);
        assertEquals("Exit the game?", game.dialogLines.elementAt(0));
        assertEquals("No", SoftKeys.rightLabel);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("answer", () -> game.dialogLines == null);
        assertTrue(game.running);
        assertEquals("Exit", SoftKeys.rightLabel);
        Phone.press(Phone.UP);
        Phone.waitScene(100);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.until("exit question", () -> game.dialogLines != null);
        Phone.press(Phone.SELECT);
        Phone.waitClosed();
        assertFalse(game.running);
    }
}
