import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless in this JVM, presses keys through its canvas with
 * MIDP key codes and waits for its ticks and scenes.
 */
class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int POUND = Canvas.KEY_POUND;
    static GameScene game;

    /**
     * Returns once the title shows; rms is "memory", or "file" for records kept under user.home.
     */
    static GameScene start(String rms) throws Exception {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Topolon2"});
        game = (GameScene) SoftKeys.canvas;
        waitScene(1);
        return game;
    }

    static GameScene start() throws Exception {
        return start("memory");
    }

    /**
     * Goes from the title into the main menu.
     */
    static GameScene menu() throws Exception {
        start();
        press(SELECT);
        waitScene(100);
        return game;
    }

    /**
     * Goes through the main menu's first item into play.
     */
    static GameScene play() throws Exception {
        menu();
        press(SELECT);
        waitScene(10);
        return game;
    }

    static void until(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + what + " in 20 s");
            }
            Thread.sleep(5);
        }
    }

    static void waitScene(int scene) throws Exception {
        until("scene " + scene, () -> game.currentScene == scene);
    }

    /**
     * The emulator goes back to its launcher once the MIDlet calls notifyDestroyed.
     */
    static void waitClosed() throws Exception {
        until("end of the MIDlet", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Topolon2));
    }

    static void ticks(int count) throws Exception {
        int frame = game.frameCount + count;
        until(count + " ticks", () -> game.frameCount >= frame || !game.running);
    }

    /**
     * Holds the key over one tick, then lets it go.
     */
    static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        ticks(1);
        game.keyReleased(keyCode);
        ticks(1);
    }

    /**
     * Changes the game's state while its play is paused, then resumes it with a key.
     */
    static void whilePaused(Runnable change) throws Exception {
        press(RIGHT_SOFT);
        change.run();
        press(UP);
    }

    /**
     * Ends the game loop, so that a test can drive the game's rules itself.
     */
    static GameScene stopped() throws Exception {
        start();
        game.running = false;
        waitClosed();
        return game;
    }
}
