/*
 * Reports sound and touch as unsupported; the constructor and releaseResources do nothing.
 */
import javax.microedition.midlet.MIDlet;

class Platform {
    Platform(MIDlet midlet) {
    }

    public static boolean isSoundEnabled() {
        return false;
    }

    public static boolean isTouchSupported() {
        return false;
    }

    public static void releaseResources() {
    }
}
