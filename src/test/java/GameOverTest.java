/*
 * Ends a game by draining all three towers. It then checks that the new bests are flagged, kept
 * and saved, that the game over scene waits for select, and that the next scene marks the new
 * score in yellow.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void newBestsAreKeptSavedAndMarked() throws Exception {
        GameScene game = Phone.play();
        Phone.press(Phone.SELECT);
        Phone.whilePaused(() -> {
            GameScene.scoreValue = 1234;
            GameScene.killCount = 56;
            for (int i = 0; i < 3; i++) {
                GameScene.towerHealth[i] = -1;
            }
        });
        Phone.waitScene(11);
        assertTrue(GameScene.newScoreFlag);
        assertEquals(1234, GameScene.bestScore);
        assertEquals(56, GameScene.bestVirus);
        assertEquals(3, GameScene.bestLevel);
        // Zeroing bestScore in memory leaves only the saved record to restore it.
        GameScene.bestScore = 0;
        game.loadRecords();
        assertEquals(1234, GameScene.bestScore);
        // After four ticks the scene is still 11, because setScene keeps the scene already shown.
        Phone.ticks(4);
        assertEquals(11, game.currentScene);
        Phone.press(Phone.SELECT);
        Phone.waitScene(12);
        // The new-record mark (flat yellow) beside the score, 48 px into the 132x128 panel.
        Image shot = Image.createImage(GameCanvas.width, GameCanvas.height);
        game.paint(shot.getGraphics());
        int[] pixel = new int[1];
        // The panel is centred in the scene area, so its corner sits half the spare width and half
        // the spare height in.
        shot.getRGB(pixel, 0, 1, (game.screenWidth - 132) / 2 + 5, (game.screenHeight - 128) / 2 + 50, 1, 1);
        assertEquals(0xffff00, pixel[0] & 0xffffff);
        Phone.ticks(4);
        Phone.press(Phone.SELECT);
        Phone.waitScene(1);
    }
}
