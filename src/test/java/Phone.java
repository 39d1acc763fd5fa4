import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's Headless in this JVM, presses keys through its canvas and
 * waits for its ticks and scenes.
 */
class Phone {
    static final int SELECT = -5;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static GameScene game;

    /**
     * Returns once the title shows.
     */
    static GameScene start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Topolon2"});
        game = (GameScene) SoftKeys.canvas;
        waitScene(1);
        return game;
    }

    static void waitScene(int scene) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (game.currentScene != scene) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("scene " + game.currentScene + ", not " + scene);
            }
            Thread.sleep(10);
        }
    }

    static void ticks(int count) throws Exception {
        int frame = game.frameCount + count;
        while (game.frameCount < frame && game.running) {
            Thread.sleep(5);
        }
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

    static void stop() {
        game.running = false;
    }
}
