/*
 * Holds the soft-key bar state as statics: two labels, a dirty flag, vibration settings and the
 * canvas used for key lookup. setLabels parses the labels and marks the bar dirty, and paintBar
 * redraws it at the screen bottom and clears the flag. keyToFlag turns key codes into single-bit
 * flags and needs setCanvas called first for keys outside its fixed list.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class SoftKeys {
    static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Line height adds one pixel to the font height, and the bar adds two, giving one pixel above
     * and below the label text.
     */
    static final int lineHeight = font.getHeight() + 1;
    static final int barHeight = font.getHeight() + 2;
    static boolean active;
    static GameCanvas canvas;
    static boolean vibrationEnabled;
    static int vibrationTime = 0;
    static String leftLabel = " ";
    static String rightLabel = " ";
    static boolean hasLabels = false;
    static boolean dirty = false;

    SoftKeys() throws Exception {
    }

    static void setCanvas(GameCanvas theCanvas) {
        canvas = theCanvas;
        setActive(active);
    }

    static void reset() {
    }

    static void setActive(boolean value) {
        active = value;
    }

    static void setVibrationEnabled(boolean value) {
        vibrationEnabled = value;
    }

    static void setVibrationTime(int value) {
        // This is ignored unless vibration is enabled, so call setVibrationEnabled before it.
        if (vibrationEnabled) vibrationTime = value;
    }

    static void clearVibrationTime() {
        vibrationTime = 0;
    }

    // Maps a raw key code to a single bit flag; unknown keys fall back to their game action.
    static int keyToFlag(int keyCode) {
        // Digits take values 1 to 512, star 1024, pound 2048, and directions 4096 to 32768. Codes
        // -6, -7 and -5 map to 131072, 262144 and 524288, while code -10 and FIRE share 65536, so
        // callers cannot tell those two apart.
        switch (keyCode) {
            case -10:
                return 65536;
            case -7:
                return 262144;
            case -6:
                return 131072;
            case -5:
                return 524288;
            case Canvas.KEY_POUND:
                return 2048;
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_NUM0:
                return 1;
            case Canvas.KEY_NUM1:
                return 2;
            case Canvas.KEY_NUM2:
                return 4;
            case Canvas.KEY_NUM3:
                return 8;
            case Canvas.KEY_NUM4:
                return 16;
            case Canvas.KEY_NUM5:
                return 32;
            case Canvas.KEY_NUM6:
                return 64;
            case Canvas.KEY_NUM7:
                return 128;
            case Canvas.KEY_NUM8:
                return 256;
            case Canvas.KEY_NUM9:
                return 512;
            default:
                // Throws NullPointerException here if setCanvas has not been called. Game actions
                // other than the five listed give 0.
                switch (canvas.getGameAction(keyCode)) {
                    case Canvas.UP:
                        return 4096;
                    case Canvas.LEFT:
                        return 16384;
                    case Canvas.RIGHT:
                        return 32768;
                    case Canvas.DOWN:
                        return 8192;
                    case Canvas.FIRE:
                        return 65536;
                }
        }
        return 0;
    }

    static void setLabels(String labels) {
        // Expects "left,right". A missing or empty part becomes a single space, parts past the
        // second are ignored, and a null result leaves both labels blank.
        String[] parts = GameCanvas.split(labels, ",");
        leftLabel = " ";
        rightLabel = " ";
        if (parts != null) {
            if (parts.length >= 1) {
                leftLabel = parts[0];
                if (leftLabel.length() == 0) leftLabel = " ";
            }
            if (parts.length >= 2) {
                rightLabel = parts[1];
                if (rightLabel.length() == 0) rightLabel = " ";
            }
        }
        // Marking the bar dirty makes the next paintBar draw the new labels even without force.
        hasLabels = true;
        dirty = true;
    }

    static void paintBar(Graphics g, boolean force) {
        // The bar is redrawn only when the labels changed or the caller forces it.
        if (dirty || force) {
            // Undoes any translation the caller set and opens the clip to the full screen, so the
            // bar is drawn at absolute coordinates and is not clipped.
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
            // This draws a white bar over the bottom barHeight rows with black text, the labels
            // placed 1 pixel in from each edge.
            g.setColor(0xFFFFFF);
            g.fillRect(0, GameCanvas.height - barHeight, GameCanvas.width, barHeight);
            g.setColor(0);
            g.drawString(leftLabel, 1, GameCanvas.height - barHeight + 1, Graphics.LEFT | Graphics.TOP);
            g.drawString(rightLabel, GameCanvas.width - 1, GameCanvas.height - barHeight + 1, Graphics.RIGHT | Graphics.TOP);
            dirty = false;
        }
    }
}
