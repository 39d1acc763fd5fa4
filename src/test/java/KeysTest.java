/*
 * Drives GameScene's key handling with the game loop stopped. toBits maps raw MIDP key codes to
 * logical bit flags, and the mapping can change with the menu flags. readKeys turns the presses
 * and releases since the last tick into per-tick pressed, state, held and released masks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {
    static GameScene game;

    @BeforeClass
    public static void stopLoop() throws Exception {
        game = Phone.stopped();
    }

    @Test
    public void keyMapsGiveLogicalBits() {
        game.setScene(13);
        assertEquals(1, game.toBits(Phone.SELECT));
        assertEquals(1, game.toBits(Canvas.KEY_NUM5));
        assertEquals(8, game.toBits(Canvas.KEY_NUM2));
        assertEquals(4, game.toBits(Phone.RIGHT));
        assertEquals(32, game.toBits(Phone.LEFT_SOFT));
        assertEquals(64, game.toBits(Phone.RIGHT_SOFT));
        assertEquals(0x800, game.toBits(Phone.POUND));
        assertEquals(0, game.toBits(Canvas.KEY_STAR));
        // Once the menu flags are set, pound maps to the right soft key's bit 64 instead of 0x800.
        game.setItemFlags(game.menuState, GameScene.menuFlags);
        assertEquals(64, game.toBits(Phone.POUND));
    }

    @Test
    public void eachTickTakesASnapshot() {
        game.clearKeys();
        game.keyPressed(Phone.SELECT);
        game.keyReleased(Phone.SELECT);
        // A press and a release within one tick still count as pressed in that tick, even though
        // the key is no longer down.
        game.readKeys();
        assertEquals(1, game.keyPressed);
        assertEquals(0, game.keyState);
        assertEquals(0, game.keyReleased);
        game.keyPressed(Phone.RIGHT);
        game.readKeys();
        assertEquals(4, game.keyPressed);
        assertEquals(4, game.keyState);
        assertEquals(0, game.keyHeld);
        game.readKeys();
        assertEquals(0, game.keyPressed);
        assertEquals(4, game.keyHeld);
        game.keyReleased(Phone.RIGHT);
        game.readKeys();
        assertEquals(4, game.keyReleased);
        assertEquals(0, game.keyState | game.keyHeld);
    }
}
