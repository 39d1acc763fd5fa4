/*
 * Runs the game as a MIDlet: it shows the game screen, runs that screen on a new thread, and
 * relays the platform's pause, resume and destroy calls to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Topolon2 extends MIDlet {

    private static Display display;
    private static GameCanvas screen;
    private static Thread gameThread;
    static boolean paused;

    public Topolon2() {
        display = Display.getDisplay(this);
        screen = new GameScene(this);
        display.setCurrent(screen);

        new Platform(this);

        // The thread starts in the constructor, before the platform first calls startApp.
        gameThread = new Thread(screen);
        gameThread.start();
    }

    /**
     * Resumes the screen, and sends showNotify only when a pauseApp came first.
     */
    public void startApp() {
        display.setCurrent(screen);
        if (paused) {
            screen.showNotify();
        }
        paused = false;
    }

    public void pauseApp() {
        paused = true;
        screen.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        screen.onDestroy();
    }

}
