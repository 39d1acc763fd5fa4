/*
 * Runs the rules of play on a stopped game, calling its steps directly instead of going through
 * keys. Each test starts level 1 from a seeded Random with no reserved spawn and no focus. It
 * places viruses with setUnit, then checks kills, score, combos, chains, levels, spawns and tower
 * health.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cell 1 starts the map with a tower on each side: cells 7, 11, 12, 2, 0 and 6 surround it.
 */
public class GameRulesTest {
    static GameScene game;

    @BeforeClass
    public static void stopLoop() throws Exception {
        game = Phone.stopped();
    }

    @Before
    public void newGame() {
        // The fixed seed makes each test see the same random choices.
        GameScene.random = new Random(3);
        game.startLevel(1);
        GameScene.spawnIndex = -1;
        GameScene.focusIndex = -1;
    }

    /**
     * Select queues the attack on one tick, and it lands on the next.
     */
    static void attack(int cell) {
        GameScene.selectedCell = cell;
        game.resolveMatch();
        game.applyMatch();
    }

    @Test
    public void attackSendsOutAlongLinkedSidesAndCombosDivideRewards() {
        game.setUnit(1, 0);
        game.setUnit(7, 0);
        // Attacking cell 1 takes it and cell 7, two kills worth 40, while cells 11 and 6 stay at
        // 0.
        attack(1);
        assertEquals(2, GameScene.killCount);
        assertEquals(40, GameScene.scoreValue);
        assertEquals(-2, GameScene.unitType[1]);
        assertEquals(-2, GameScene.unitType[7]);
        assertEquals(0, GameScene.unitType[11]);
        assertEquals(0, GameScene.unitType[6]);
        // 11 is a linked neighbour of the last attack, so the combo grows and halves rewards.
        game.setUnit(13, 0);
        attack(11);
        assertEquals(2, GameScene.comboCount);
        assertEquals(4, GameScene.killCount);
        // The two new kills add only 20, half of the 40 that the first two gave.
        assertEquals(60, GameScene.scoreValue);
        // With every tower drained, no side links and nothing moves.
        for (int i = 0; i < 3; i++) {
            GameScene.towerHealth[i] = -1;
        }
        attack(12);
        assertEquals(0, GameScene.unitType[12]);
        assertEquals(4, GameScene.killCount);
    }

    @Test
    public void aDestroyedChainVirusTakesItsNeighboursWithItOnceItsFlashPasses() {
        game.setUnit(7, 2);
        game.setUnit(11, 0);
        attack(1);
        assertEquals(1, GameScene.chainDepth[1]);
        game.setUnit(12, 3);
        GameScene.flashTimer[1] = 5;
        // With a flash timer of 5, this update spreads the chain to cell 12, so kills reach 3 and
        // the depth reaches 2.
        game.updateUnit(1);
        assertEquals(-2, GameScene.unitType[12]);
        assertEquals(3, GameScene.killCount);
        assertEquals(2, GameScene.maxDepth);
    }

    @Test
    public void killsRaiseTheLevelAndGrowTheMap() {
        GameScene.killCount = 80;
        // 80 kills reach level 5, with four towers and 20 cells.
        game.updateLevel();
        assertEquals(5, GameScene.levelNo);
        assertEquals(300, GameScene.moveChance[0]);
        assertEquals(4, GameScene.towerCount);
        assertEquals(20, GameScene.cellCount);
        assertEquals(3, GameScene.focusIndex);
    }

    @Test
    public void aSpawnIsReservedThenFilledSevenTicksLater() {
        GameScene.spawnCounter = 24;
        // A count of 24 makes this first update reserve a cell, which is marked -1.
        game.updateSpawns();
        int cell = GameScene.spawnIndex;
        assertEquals(-1, GameScene.unitType[cell]);
        for (int i = 0; i < 7; i++) {
            game.updateSpawns();
        }
        assertTrue(GameScene.unitType[cell] >= 0);
        assertEquals(-1, GameScene.spawnIndex);
    }

    @Test
    public void virusesDrainTowersToAFloorAndRepairRefundsTheSurplus() {
        // Tower 0 borders cell 3 on two sides, and tower 2 cell 15: each side counts.
        GameScene.towerHealth[0] = 0;
        game.setUnit(3, 0);
        game.updateUnit(3);
        assertEquals(-2, GameScene.towerHealth[0]);
        assertTrue(GameScene.towerDrainedFlag);
        // At -1024, a further drain leaves the health unchanged.
        GameScene.towerHealth[0] = -1024;
        game.updateUnit(3);
        assertEquals(-1024, GameScene.towerHealth[0]);
        GameScene.towerHealth[2] = 4090;
        GameScene.selectedCell = 15;
        GameScene.energy = 1000;
        game.applyRepair();
        assertEquals(4096, GameScene.towerHealth[2]);
        // Health stops at 4096, and the energy works out to 994.
        assertEquals(1000 - 40 + 34 - 40 + 40, GameScene.energy);
    }
}
