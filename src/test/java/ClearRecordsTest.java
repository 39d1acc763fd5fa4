/*
 * Saves nonzero bests, then chooses the fifth menu item and accepts its question; the bests must
 * then be zero both in memory and in the saved record.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ClearRecordsTest {
    @Test
    public void clearingZeroesAndSavesTheBests() throws Exception {
        GameScene game = Phone.menu();
        GameScene.bestScore = 900;
        GameScene.bestVirus = 30;
        game.saveRecords();
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.SELECT);
        Phone.until("question", () -> game.dialogLines != null);
        assertEquals("Clear the records?", game.dialogLines.elementAt(0));
        Phone.press(Phone.SELECT);
        Phone.waitScene(1);
        assertEquals(0, GameScene.bestScore);
        // Setting bestVirus again means only the reload can bring it back to zero.
        GameScene.bestVirus = 30;
        game.loadRecords();
        assertEquals(0, GameScene.bestVirus);
    }
}
