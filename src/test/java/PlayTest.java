/*
 * Plays a game with a fixed random seed: it skips the intro, pans the view and picks a cell. While
 * paused, it sets up a board with two viruses, then checks the attack, the tower repair held on
 * pound, and the game-over scene once all three towers are drained.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;

public class PlayTest {
    @Test
    public void introPanAttackRepairAndDrainedTowers() throws Exception {
        GameScene.random = new Random(7);
        GameScene game = Phone.play();
        assertTrue(GameScene.introStep < 28);
        Phone.press(Phone.SELECT);
        assertEquals(28, GameScene.introStep);
        int viewX = GameScene.viewX;
        Phone.press(Phone.RIGHT);
        // One RIGHT pans the view by 32, and LEFT then selects cell 1.
        assertEquals(viewX + 32, GameScene.viewX);
        Phone.press(Phone.LEFT);
        assertEquals(1, GameScene.selectedCell);
        // Two viruses beside cell 1, every side of which a tower links, and nothing else.
        Phone.whilePaused(() -> {
            for (int i = 0; i < GameScene.cellCount; i++) {
                game.setUnit(i, -2);
            }
            GameScene.spawnIndex = -1;
            GameScene.spawnCounter = 0;
            game.setUnit(7, 0);
            game.setUnit(11, 0);
            GameScene.lastCell = -1;
            GameScene.energy = 20000;
            GameScene.towerHealth[0] = 2000;
        });
        Phone.press(Phone.SELECT);
        Phone.ticks(1);
        assertEquals(2, GameScene.killCount);
        assertEquals(40, GameScene.scoreValue);
        // Each of the two kills gives 20 score and 410 energy: 2 × 20 = 40, and 20000 + 820.
        assertEquals(20000 + 2 * 410, GameScene.energy);
        assertEquals(-2, GameScene.unitType[1]);
        game.keyPressed(Phone.POUND);
        Phone.ticks(3);
        game.keyReleased(Phone.POUND);
        // Holding pound adds at least 160 tower health and spends energy, so energy falls below
        // 20820.
        assertTrue(GameScene.towerHealth[0] >= 2000 + 2 * 80);
        assertTrue(GameScene.energy < 20820);
        Phone.whilePaused(() -> {
            for (int i = 0; i < 3; i++) {
                GameScene.towerHealth[i] = -1;
            }
        });
        Phone.waitScene(11);
    }
}
