/*
 * Walks from play back to the title and then out of the game, answering each question with select;
 * the normal end of the loop leaves running false.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BackToTitleTest {
    /**
     * Moves the cursor down the given number of rows, opens that item and accepts the question it
     * shows.
     */
    static void answerYes(int down) throws Exception {
        for (int i = 0; i < down; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.until("question", () -> Phone.game.dialogLines != null);
        Phone.press(Phone.SELECT);
    }

    @Test
    public void backToTitleFromPlayThenExit() throws Exception {
        GameScene game = Phone.play();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(101);
        answerYes(3);
        Phone.waitScene(1);
        Phone.press(Phone.SELECT);
        Phone.waitScene(100);
        answerYes(5);
        Phone.waitClosed();
        assertFalse(game.running);
    }
}
