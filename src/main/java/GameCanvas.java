import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The frame the scenes run in: the game loop, key state, loading, painting, the saved record,
 * the menus built from XmlNode trees and their dialogs. GameScene fills in the hooks.
 */
abstract class GameCanvas extends Canvas implements Runnable {
    /**
     * Entry i lists the raw flags of SoftKeys.keyToFlag that set logical bit 1 << i. This is the
     * map outside menus: '#' (2048) sets 0x800 instead of sharing bit 64 with the right soft key.
     */
    static final int[] defaultFlags = new int[] {589857, 16400, 32832, 4100, 8448, 131072, 262144, 0, 0, 0, 0, 2048};
    static final String storeName = "records";
    static int width;
    static int height;

    MIDlet midlet;
    int screenWidth;
    int screenHeight;
    boolean running = true;
    boolean paused;
    int frameCount;
    int currentScene;
    int prevScene;
    String errorMessage;
    int backColor;

    int[] keyFlags = defaultFlags;
    /**
     * keyBuffer and keyLatched change with key events; the others are taken from them once a tick.
     */
    int keyBuffer;
    int keyLatched;
    int keyPressed;
    int keyReleased;
    int keyState;
    int keyHeld;
    int menuState = 2 | 4 | 8 | 16;
    int holdTicks;

    LoadingBar loadingBar;
    int loadCount;
    int loadTotal;

    /**
     * Settings items keep their value at id & 0xFF: 0 the volume (0..10), 2 vibration (0 on).
     */
    int[] settings = new int[] {5, 0, 0, 0, 0};

    XmlNode currentMenu;
    MenuItem[] menuItems = new MenuItem[0];
    String[] menuTitle;
    Vector textLines;
    Vector dialogLines;
    int menuCursor;
    int menuTop;
    int command = -1;
    int layoutLeft = 8;
    int layoutTop = 8;
    int menuWidth;
    int menuHeight;
    int softkeyHeight;
    int valueX;
    /**
     * Slider frame, slider track, slider fill, dialog frame, dialog background and focused value,
     * value text, page and dialog text, page background.
     */
    int[] menuColors = new int[8];

    GameCanvas(MIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        width = getWidth();
        height = getHeight();
        screenWidth = width;
        screenHeight = height - SoftKeys.barHeight;
        SoftKeys.setCanvas(this);
        MenuItem.setScreen(this);
        SoundPlayer.setCanvas(this);
    }

    abstract void prepare() throws Exception;

    abstract void handleEvent(int scene) throws Exception;

    abstract void onCommand(int scene) throws Exception;

    abstract void initScene(int scene) throws Exception;

    abstract void onLoad();

    abstract void onHide();

    abstract void readState(DataInputStream stream);

    abstract void writeState(DataOutputStream stream);

    abstract void setupItem(MenuItem item) throws Exception;

    abstract void onAction(MenuItem item, int code) throws Exception;

    abstract void paintBackdrop(Graphics g, int type, int x, int y) throws Exception;

    abstract void paintSoftkeyBar(Graphics g, String[] labels, int type, int x, int y) throws Exception;

    abstract void paintItem(Graphics g, MenuItem item, int x, int y, boolean focused) throws Exception;

    abstract void paintCursor(Graphics g, int frame, int x, int y) throws Exception;

    abstract void paintScreen(Graphics g, int scene, boolean focused) throws Exception;

    /**
     * One tick about every 100 ms while running, the first after a wait, once the MIDlet has
     * started. An exception ends the loop and stays on the screen; a normal end closes the MIDlet.
     */
    public void run() {
        try {
            loadRecords();
            prepare();
            setScene(-1);
            while (running) {
                Thread.sleep(100);
                readKeys();
                onCommand(currentScene);
                if (!paused) {
                    handleEvent(currentScene);
                } else if (keyPressed != 0) {
                    // The key that ends a pause only resumes.
                    paused = false;
                    clearKeys();
                }
                if (SoftKeys.vibrationTime > 0) {
                    Display.getDisplay(midlet).vibrate(SoftKeys.vibrationTime * 100);
                    SoftKeys.clearVibrationTime();
                }
                frameCount++;
                repaint();
                serviceRepaints();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = ex.toString();
            running = false;
            Audio.stopAll();
            repaint();
            return;
        }
        Audio.stopAll();
        midlet.notifyDestroyed();
    }

    /**
     * The scene already shown is kept as it is: play goes on under the game over screen and asks
     * for it again each tick. checkGameOver calls this where no exception may pass, so a failing
     * set-up comes back unchecked.
     */
    void setScene(int scene) {
        if (scene == currentScene) {
            return;
        }
        prevScene = currentScene;
        currentScene = scene;
        keyFlags = defaultFlags;
        clearKeys();
        paused = false;
        try {
            initScene(scene);
        } catch (Exception ex) {
            throw new RuntimeException(ex.toString());
        }
    }

    void openPauseMenu() {
        paused = true;
    }

    public void hideNotify() {
        onHide();
        Audio.stopAll();
        if (currentScene == 10) {
            openPauseMenu();
        }
    }

    public void showNotify() {
        repaint();
    }

    void onDestroy() {
        running = false;
        Audio.stopAll();
    }

    void beginLoading(int total) throws Exception {
        loadingBar = new LoadingBar(width, height, midlet);
        loadTotal = total;
        loadCount = 0;
    }

    /**
     * Counts one loading step done and shows it at once.
     */
    boolean isLoadCancelled() {
        loadCount++;
        repaint();
        serviceRepaints();
        return !running;
    }

    void endLoading() {
        loadingBar = null;
    }

    protected synchronized void keyPressed(int keyCode) {
        int bits = toBits(keyCode);
        keyBuffer |= bits;
        keyLatched |= bits;
    }

    protected synchronized void keyReleased(int keyCode) {
        keyBuffer &= ~toBits(keyCode);
    }

    int toBits(int keyCode) {
        int flag = SoftKeys.keyToFlag(keyCode);
        int bits = 0;
        for (int i = 0; i < keyFlags.length; i++) {
            if ((keyFlags[i] & flag) != 0) {
                bits |= 1 << i;
            }
        }
        return bits;
    }

    /**
     * keyState still holds the last tick's bits when keyReleased and keyHeld are taken from it.
     */
    synchronized void readKeys() {
        keyPressed = keyLatched;
        keyReleased = keyState & ~keyBuffer;
        keyHeld = keyState & keyBuffer;
        keyState = keyBuffer;
        keyLatched = 0;
    }

    synchronized void clearKeys() {
        keyBuffer = 0;
        keyLatched = 0;
        keyPressed = 0;
        keyReleased = 0;
        keyState = 0;
        keyHeld = 0;
    }

    void setItemFlags(int state, int[] flags) {
        menuState = state;
        keyFlags = flags;
    }

    void setSoftkeyLabel(String labels) {
        SoftKeys.setLabels(labels);
    }

    void setBackColor(int color) {
        backColor = color;
    }

    void setMenuColors(int c0, int c1, int c2, int c3, int c4, int c5, int c6, int c7) {
        menuColors = new int[] {c0, c1, c2, c3, c4, c5, c6, c7};
    }

    public void paint(Graphics g) {
        try {
            g.setFont(SoftKeys.font);
            if (errorMessage != null) {
                g.setClip(0, 0, width, height);
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                g.setColor(0xFFFFFF);
                Vector lines = new Vector();
                wrap(lines, errorMessage, width - 4);
                for (int i = 0; i < lines.size(); i++) {
                    g.drawString((String) lines.elementAt(i), 2, i * SoftKeys.lineHeight, Graphics.TOP | Graphics.LEFT);
                }
                return;
            }
            if (loadingBar != null) {
                loadingBar.paint(g, loadCount, loadTotal, true);
                return;
            }
            resetClip(g);
            g.setColor(backColor);
            g.fillRect(0, 0, screenWidth, screenHeight);
            paintScreen(g, currentScene, dialogLines == null);
            if (dialogLines != null) {
                paintDialog(g);
            }
            SoftKeys.paintBar(g, true);
        } catch (Exception ex) {
            ex.printStackTrace();
            errorMessage = ex.toString();
        }
    }

    /**
     * Clips to the part of the rectangle inside the scene area; false when none of it shows.
     */
    boolean clipRect(Graphics g, int x, int y, int w, int h) {
        int right = Math.min(x + w, screenWidth);
        int bottom = Math.min(y + h, screenHeight);
        x = Math.max(x, 0);
        y = Math.max(y, 0);
        g.setClip(x, y, Math.max(right - x, 0), Math.max(bottom - y, 0));
        return right > x && bottom > y;
    }

    void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Every part is kept, empty ones too; no separator gives one part and null gives null.
     */
    static String[] split(String text, String separator) {
        if (text == null) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) >= 0) {
            parts.addElement(text.substring(start, end));
            start = end + separator.length();
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * Adds the "@"-separated lines of text, each broken between words to fit w pixels.
     */
    static void wrap(Vector lines, String text, int w) {
        String[] parts = split(text, "@");
        for (int i = 0; i < parts.length; i++) {
            String[] words = split(parts[i], " ");
            String line = words[0];
            for (int j = 1; j < words.length; j++) {
                if (SoftKeys.font.stringWidth(line + " " + words[j]) > w) {
                    lines.addElement(line);
                    line = words[j];
                } else {
                    line = line + " " + words[j];
                }
            }
            lines.addElement(line);
        }
    }

    /**
     * The record holds the settings, then what writeState writes.
     */
    void loadRecords() {
        onLoad();
        try {
            RecordStore store = RecordStore.openRecordStore(storeName, false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            for (int i = 0; i < settings.length; i++) {
                settings[i] = in.readInt();
            }
            readState(in);
        } catch (Exception ex) {
            // No record yet: the defaults stay.
        }
        applySettings();
    }

    void saveRecords() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < settings.length; i++) {
            out.writeInt(settings[i]);
        }
        writeState(out);
        byte[] data = bytes.toByteArray();
        RecordStore store = RecordStore.openRecordStore(storeName, true);
        if (store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
        } else {
            store.setRecord(1, data, 0, data.length);
        }
        store.closeRecordStore();
    }

    void applySettings() {
        Audio.volume = settings[0] * 10;
        SoftKeys.setVibrationEnabled(settings[2] == 0);
    }

    void openMenu(XmlNode node) throws Exception {
        openMenuAt(node, null);
    }

    /**
     * Items whose class hides them in this scene (disabled 2) are left out. The cursor goes to
     * focus's item, else to the first item that takes input.
     */
    void openMenuAt(XmlNode node, XmlNode focus) throws Exception {
        currentMenu = node;
        menuTitle = split(node.getAttribute("title"), "@");
        textLines = node.isTag("text") ? new Vector() : null;
        Vector items = new Vector();
        for (int i = 0; node.children != null && i < node.children.length; i++) {
            XmlNode child = node.children[i];
            if (textLines != null) {
                if (child.type == 2) {
                    wrap(textLines, child.getText(), screenWidth - layoutLeft * 2 - 8);
                }
            } else if (child.type == 1) {
                MenuItem item = new MenuItem(child);
                bindItem(item);
                item.computeRows();
                if (item.disabled != 2) {
                    items.addElement(item);
                }
            }
        }
        menuItems = new MenuItem[items.size()];
        items.copyInto(menuItems);
        menuCursor = -1;
        for (int i = 0; i < menuItems.length; i++) {
            if (menuItems[i].tag == focus || menuCursor < 0 && takesInput(menuItems[i])) {
                menuCursor = i;
            }
        }
        if (menuCursor < 0) {
            menuCursor = 0;
        }
        menuTop = 0;
        layoutMenu();
    }

    boolean takesInput(MenuItem item) {
        return item.type != 9 && item.disabled == 0;
    }

    boolean goBack(XmlNode target, XmlNode focus) throws Exception {
        if (target == null) {
            return false;
        }
        openMenuAt(target, focus);
        return true;
    }

    void resetLayout(int left, int top) {
        layoutLeft = left;
        layoutTop = top;
    }

    /**
     * Scrolls the list so the cursor's item shows above the footer.
     */
    void layoutMenu() {
        menuWidth = screenWidth - layoutLeft * 2;
        menuHeight = screenHeight - layoutTop * 2;
        softkeyHeight = menuTitle.length * SoftKeys.lineHeight + 4;
        valueX = layoutLeft + menuWidth;
        if (menuCursor < menuTop) {
            menuTop = menuCursor;
        }
        while (menuTop < menuCursor) {
            int h = 0;
            for (int i = menuTop; i <= menuCursor; i++) {
                h += menuItems[i].visibleRows * SoftKeys.lineHeight;
            }
            if (h <= menuHeight - softkeyHeight) {
                break;
            }
            menuTop++;
        }
    }

    /**
     * Held keys in menuState repeat from the fourth tick held. The right soft key goes back, giving
     * command 1, or 0 at the root.
     */
    void updateMenu() throws Exception {
        holdTicks = (keyHeld & menuState) != 0 ? holdTicks + 1 : 0;
        int actions = keyPressed | (holdTicks > 3 ? keyHeld & menuState : 0);
        command = -1;
        if ((keyPressed & 64) != 0) {
            command = goBack(currentMenu.parent, currentMenu) ? 1 : 0;
        } else if ((actions & 8) != 0) {
            moveCursor(-1);
        } else if ((actions & 16) != 0) {
            moveCursor(1);
        } else if (actions != 0 && menuCursor < menuItems.length) {
            command = menuItems[menuCursor].handleInput(keyPressed, actions);
        }
    }

    void moveCursor(int step) {
        if (textLines != null) {
            int rows = (menuHeight - softkeyHeight) / SoftKeys.lineHeight;
            menuTop = Math.max(Math.min(menuTop + step, textLines.size() - rows), 0);
            return;
        }
        for (int i = menuCursor + step; i >= 0 && i < menuItems.length; i += step) {
            if (takesInput(menuItems[i])) {
                menuCursor = i;
                break;
            }
        }
        layoutMenu();
    }

    int pollCommand() {
        int result = command;
        command = -1;
        return result;
    }

    void beginAction(MenuItem item, int code) throws Exception {
        bindItem(item);
    }

    void handleAction(MenuItem item, int code) throws Exception {
        if ((item.itemId & 0x40000000) != 0) {
            settings[item.itemId & 0xFF] = stepValue(settings[item.itemId & 0xFF], item, code, 1);
            applySettings();
        } else {
            onAction(item, code);
        }
    }

    void refresh() throws Exception {
        for (int i = 0; i < menuItems.length; i++) {
            bindItem(menuItems[i]);
        }
        repaint();
    }

    /**
     * A settings item takes its value from the settings; then GameScene sets the item up.
     */
    void bindItem(MenuItem item) throws Exception {
        if ((item.itemId & 0x40000000) != 0) {
            item.selected = settings[item.itemId & 0xFF];
        }
        setupItem(item);
    }

    /**
     * 210 adds step and 211 takes it away. A slider stays within its range; a switch wraps, over
     * its items when it has no range.
     */
    int stepValue(int value, MenuItem item, int code, int step) {
        if (code == 210) {
            value += step;
        } else if (code == 211) {
            value -= step;
        }
        int min = item.rangeMin;
        int max = item.rangeMax;
        if (item.type == 5 && max < 0) {
            min = 0;
            max = item.items.length - 1;
        }
        if (item.type == 4) {
            value = Math.max(Math.min(value, max), min);
        } else if (item.type == 5 || item.type == 6) {
            if (value > max) {
                value = min;
            } else if (value < min) {
                value = max;
            }
        }
        return value;
    }

    void paintMenu(Graphics g, int x, int y) throws Exception {
        x += layoutLeft;
        y += layoutTop;
        int bottom = y + menuHeight - softkeyHeight;
        int rowY = y;
        int i = menuTop;
        int count;
        resetClip(g);
        paintBackdrop(g, 0, x, y);
        if (textLines != null) {
            count = textLines.size();
            resetClip(g);
            g.setColor(menuColors[7]);
            g.fillRect(x, y, menuWidth, bottom - y);
            g.setColor(menuColors[6]);
            for (; i < count && rowY + SoftKeys.lineHeight <= bottom; i++) {
                g.drawString((String) textLines.elementAt(i), x + 4, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += SoftKeys.lineHeight;
            }
        } else {
            count = menuItems.length;
            for (; i < count && rowY + menuItems[i].visibleRows * SoftKeys.lineHeight <= bottom; i++) {
                resetClip(g);
                paintItem(g, menuItems[i], x, rowY, i == menuCursor);
                rowY += menuItems[i].visibleRows * SoftKeys.lineHeight;
            }
        }
        if (menuTop > 0) {
            paintCursor(g, 0, x + menuWidth - 20, y);
        }
        if (i < count) {
            paintCursor(g, 1, x + menuWidth - 20, bottom - SoftKeys.lineHeight * 2);
        }
        resetClip(g);
        paintSoftkeyBar(g, menuTitle, 0, x, bottom);
    }

    /**
     * Draws a slider's bar or a switch's value so that it ends at x.
     */
    void paintItemValue(Graphics g, MenuItem item, int x, int y, boolean focused) throws Exception {
        if (item.type == 4) {
            int w = 48;
            int h = SoftKeys.lineHeight - 4;
            g.setColor(focused ? menuColors[4] : menuColors[1]);
            g.fillRect(x - w, y + 2, w, h);
            g.setColor(focused ? menuColors[4] : menuColors[0]);
            g.drawRect(x - w, y + 2, w - 1, h - 1);
            g.setColor(focused ? menuColors[5] : menuColors[2]);
            g.fillRect(x - w + 2, y + 4, (w - 4) * (item.selected - item.rangeMin) / (item.rangeMax - item.rangeMin), h - 4);
        } else {
            g.setColor(focused ? menuColors[4] : menuColors[5]);
            g.drawString(item.getSwitchString(), x, y, Graphics.TOP | Graphics.RIGHT);
        }
    }

    int showConfirm(int id) throws Exception {
        return showDialog(id);
    }

    /**
     * Runs string.xml's dialog id modally in the game thread: select or the left soft key
     * answers its ok code, the right soft key 400.
     */
    int showDialog(int id) throws Exception {
        XmlNode doc = new XmlNode(getClass(), "/string.xml");
        XmlNode node = null;
        for (int i = 0; i < doc.children.length; i++) {
            if (doc.children[i].isTag("dialog") && doc.children[i].getIntAttribute("id") == id) {
                node = doc.children[i];
            }
        }
        String labels = SoftKeys.leftLabel + "," + SoftKeys.rightLabel;
        int answer = 400;
        dialogLines = new Vector();
        wrap(dialogLines, node.getAttribute("msg"), screenWidth - 24);
        setSoftkeyLabel(node.getAttribute("softkey"));
        clearKeys();
        while (running) {
            repaint();
            serviceRepaints();
            Thread.sleep(100);
            frameCount++;
            readKeys();
            if ((keyPressed & 0x21) != 0) {
                answer = node.getIntAttribute("ok");
                break;
            }
            if ((keyPressed & 64) != 0) {
                break;
            }
        }
        dialogLines = null;
        clearKeys();
        setSoftkeyLabel(labels);
        return answer;
    }

    void paintDialog(Graphics g) {
        int h = dialogLines.size() * SoftKeys.lineHeight + 8;
        int y = (screenHeight - h) / 2;
        resetClip(g);
        g.setColor(menuColors[4]);
        g.fillRect(8, y, screenWidth - 16, h);
        g.setColor(menuColors[3]);
        g.drawRect(8, y, screenWidth - 17, h - 1);
        g.setColor(menuColors[6]);
        for (int i = 0; i < dialogLines.size(); i++) {
            g.drawString((String) dialogLines.elementAt(i), screenWidth / 2, y + 4 + i * SoftKeys.lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
