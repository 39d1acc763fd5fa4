/*
 * Runs a game on GameCanvas. handleEvent, initScene and paintScreen each switch on the same scene
 * numbers: -1 loading, 1 title, 100 and 101 menus, 10 play, 11 game over, 12 result and 13
 * records, so a new scene needs a case in each. loadResources fills the static images, sounds and
 * strings, which later code indexes by position. Play state lives in static arrays indexed by cell
 * (110) and tile (30). Each updateGame tick spawns units, lets them drain adjacent towers and
 * spread, and applies the player's match or repair at the centred cell; paintGame then draws those
 * same arrays. Best results persist through readState and writeState.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

class GameScene extends GameCanvas
        implements FrameTables, Tuning {
    /**
     * Parsed from /menu.xml in loadResources; the title screen, the in-game menu key and settings
     * command 403 all open menus from this tree.
     */
    static XmlNode menuData;
    static XmlNode recordsNode;

    /**
     * Ticks since scene 11 or 12 began; initScene resets it to 0 for both, and updateOver and
     * updateResult accept keys only once it exceeds 3.
     */
    static int idleCount;

    /**
     * Filled from attributes of the string.xml children; a tag missing from that file leaves its
     * field null. titleSoftkey and webUrl are alternative title softkey labels, chosen in
     * initScene by whether touch is supported.
     */
    static String titleMsg;
    static String titleSoftkey;
    static String webUrl;
    static String overSoftkey;
    static String resultSoftkey;
    static String recordSoftkey;
    static String gameMain;

    /**
     * Sized to match imagePaths; loadResources fills it in the same order.
     */
    static Image[] images = new Image[19];

    /**
     * Order is significant: the paint code refers to images[0] through images[18] by position. For
     * example, drawNumber cuts images[6] into 9-px digit cells, and paintAttackMark cuts images[4]
     * into 20-px cells by unit type. Inserting a path in the middle shifts every later index, and
     * adding one also means growing images.
     */
    static final String[] imagePaths = new String[] {
        "/copyright.png",
        "/menucursor.png",
        "/cube.png",
        "/cursor.png",
        "/virus.png",
        "/walk.png",
        "/number.png",
        "/Repair.png",
        "/wave.png",
        "/rotate.png",
        "/info.png",
        "/bg.png",
        "/bg_menu.png",
        "/title_logo.png",
        "/small_logo.png",
        "/over.png",
        "/waku.png",
        "/f_menu.png",
        "/newrec.png"
    };

    /**
     * Best results kept across games. initScene raises each one on entering scene 11, writeState
     * and readState store them as three ints, and onLoad zeroes them. bestLevel is compared with
     * towerCount, not levelNo.
     */
    static int bestScore;
    static int bestVirus;
    static int bestLevel;

    /**
     * Set on entering scene 11 when the finished game strictly beats the stored best. paintResult
     * reads them to place the new-record badge on the matching row, and a tie sets no flag.
     */
    static boolean newScoreFlag;
    static boolean newVirusFlag;
    static boolean newLevelFlag;

    /**
     * Filled from the first eight children of resSound.xml, in order; fewer children make
     * loadResources throw a MenuException naming the index. By use: 0 is the loading jingle, 1 the
     * title jingle, 2 menu and result music, 3 the jingle on entering play, 4 play music, 5 the
     * hit and menu effect, 6 the effect when a tower first drops below zero, 7 the game-over
     * jingle.
     */
    static SoundPlayer[] sounds = new SoundPlayer[8];
    /**
     * Handed unchanged, together with menuState, to setItemFlags whenever scene 100 or 101 starts.
     */
    static int[] menuFlags = new int[] {
        589857,
        16400,
        32832,
        4100,
        8448,
        131072,
        264192
    };

    /**
     * Set by computeCursorY and added by paintCursor to the y of every cursor icon it draws.
     */
    static int bottomY;

    GameScene(MIDlet midlet) {
        super(midlet);
    }

    void prepare() throws Exception {
    }

    /**
     * Per-tick work for the current scene. Scene -1 loads everything and then moves to the title,
     * while menu scenes 100 and 101 go to onCommandKey. Unlisted scenes do nothing here.
     */
    void handleEvent(int scene) throws Exception {
        switch (scene) {
        case 1:
            updateTitle();
            break;
        case -1:
            loadResources();
            setScene(1);
            break;
        case 100:
        case 101:
            onCommandKey();
            break;
        case 10:
            updateGame();
            break;
        case 13:
            updateRecord();
            break;
        case 11:
            updateOver();
            break;
        case 12:
            updateResult();
            break;
        default:
            break;
        }
    }

    /**
     * Loads in a fixed order and returns as soon as isLoadCancelled reports true. In that case
     * later resources stay unloaded and endLoading is not reached.
     */
    void loadResources() throws Exception {
        int i;
        // 31 equals the number of isLoadCancelled checkpoints below: one after this call, one
        // after menu.xml, 19 for images, one after string.xml, one after opening resSound.xml and
        // eight for sounds.
        beginLoading(31);
        if (isLoadCancelled()) {
            return;
        }
        menuData = new XmlNode(getClass(), "/menu.xml");
        if (isLoadCancelled()) {
            return;
        }
        // The loop runs to images.length and reads imagePaths[i], so imagePaths needs at least as
        // many entries as images.
        for (i = 0; i < images.length; i++) {
            images[i] = Image.createImage(imagePaths[i]);
            if (isLoadCancelled()) {
                return;
            }
        }
        // Each child of string.xml is tested against all five tags. If a tag appears twice, the
        // later one wins. Any failure is rethrown as a MenuException marked loadString.
        try {
            XmlNode doc = new XmlNode(getClass(), "string.xml");
            if (doc != null) {
                for (i = 0; i < doc.children.length; i++) {
                    XmlNode node = doc.children[i];
                    if (node.isTag("title")) {
                        titleMsg = node.getAttribute("msg");
                        titleSoftkey = node.getAttribute("softkey");
                        webUrl = node.getAttribute("web");
                    }
                    if (node.isTag("game")) {
                        gameMain = node.getAttribute("main");
                    }
                    if (node.isTag("over")) {
                        overSoftkey = node.getAttribute("softkey");
                    }
                    if (node.isTag("result")) {
                        resultSoftkey = node.getAttribute("softkey");
                    }
                    if (node.isTag("record")) {
                        recordSoftkey = node.getAttribute("softkey");
                    }
                }
            }
        } catch (Exception ex) {
            throw new MenuException(ex, "loadString");
        }
        if (isLoadCancelled()) {
            return;
        }
        try {
            XmlNode doc = new XmlNode(getClass(), "resSound.xml");
            if (isLoadCancelled()) {
                return;
            }
            // i is shared with the catch message, so a failure reports the sound index that was
            // being built.
            for (i = 0; i < sounds.length; i++) {
                sounds[i] = new SoundPlayer(doc.children[i]);
                if (isLoadCancelled()) {
                    return;
                }
            }
        } catch (Exception ex) {
            throw new MenuException(ex, "loadSound:" + i);
        }
        setBackColor(0x20E925);
        setMenuColors(0x006600, 0x006600, 0x009900, 0x006600, 0, 0x20E925, 0x20E925, 0x003300);
        // sounds[0] becomes the jingle and Audio starts before the 1.5 s pause; an interrupted
        // sleep is ignored.
        Audio.setJingle(sounds[0]);
        Audio.start();
        try {
            Thread.sleep(1500L);
        } catch (Exception ex) {
        }
        // computeCursorY reads SoftKeys.lineHeight. Both table set-ups run after the resources are
        // in and before endLoading ends the loading scene.
        initTables();
        computeCursorY();
        endLoading();
    }

    /**
     * Key bit 64 leaves the title. On touch devices it only calls Platform.releaseResources;
     * otherwise the run ends unless showConfirm(0) returns 400. Any other key stops audio and
     * opens the main menu in scene 100.
     */
    void updateTitle() throws Exception {
        if ((keyPressed & 64) != 0) {
            if (Platform.isTouchSupported()) {
                Platform.releaseResources();
            } else if (showConfirm(0) != 400) {
                running = false;
                return;
            }
        } else if (keyPressed != 0) {
            Audio.stopAll();
            openMenu(menuData);
            setScene(100);
        }
    }

    /**
     * Routes the menu scenes to updateMenu, while handleEvent sends the same scenes to
     * onCommandKey.
     */
    void onCommand(int scene) throws Exception {
        switch (scene) {
        case 100:
        case 101:
            updateMenu();
            break;
        default:
            break;
        }
    }

    /**
     * Runs on each scene change. The branches set the softkey label and the three Audio slots
     * (menu music, game music, jingle) for the new scene.
     */
    void initScene(int scene) throws Exception {
        switch (scene) {
        case -1:
            Audio.stopAll();
            break;
        case 100:
        case 101:
            // Coming back from the record screen (13) keeps the current menu music instead of
            // restarting it.
            if (prevScene != 13) {
                Audio.stopAll();
                Audio.setMenuMusic(sounds[2]);
                Audio.setGameMusic(null);
            }
            resetLayout(layoutLeft, layoutTop);
            layoutMenu();
            setItemFlags(menuState, menuFlags);
            break;
        case 1:
            Audio.stopAll();
            resetLayout(layoutLeft, layoutTop);
            if (Platform.isTouchSupported()) {
                setSoftkeyLabel(webUrl);
            } else {
                setSoftkeyLabel(titleSoftkey);
            }
            Audio.setMenuMusic(null);
            Audio.setGameMusic(null);
            Audio.setJingle(sounds[1]);
            break;
        case 10:
            Audio.stopAll();
            resetLayout(layoutLeft, layoutTop);
            setSoftkeyLabel(gameMain);
            // Returning from the in-game menu (101) reopens the pause menu and sets no jingle. Any
            // other entry, such as a new game, sets sounds[3] as the jingle.
            if (prevScene == 101) {
                openPauseMenu();
                Audio.setMenuMusic(null);
                Audio.setGameMusic(sounds[4]);
                Audio.setJingle(null);
            } else {
                Audio.setMenuMusic(null);
                Audio.setGameMusic(sounds[4]);
                Audio.setJingle(sounds[3]);
            }
            break;
        case 11:
            Audio.stopAll();
            // Score and kills are clamped to eight digits before the comparison, so the stored
            // bests stay within 99999999.
            if (scoreValue > 99999999) {
                scoreValue = 99999999;
            }
            if (killCount > 99999999) {
                killCount = 99999999;
            }
            // The flags use strict greater-than, so equalling a best is not a new record. They
            // must be computed before the bests are overwritten below.
            newScoreFlag = bestScore < scoreValue;
            newVirusFlag = bestVirus < killCount;
            newLevelFlag = bestLevel < towerCount;
            if (newScoreFlag) {
                bestScore = scoreValue;
            }
            if (newVirusFlag) {
                bestVirus = killCount;
            }
            if (newLevelFlag) {
                bestLevel = towerCount;
            }
            saveRecords();
            resetLayout(layoutLeft, layoutTop);
            setSoftkeyLabel(overSoftkey);
            Audio.setMenuMusic(null);
            Audio.setGameMusic(null);
            Audio.setJingle(sounds[7]);
            idleCount = 0;
            break;
        case 12:
            Audio.stopAll();
            resetLayout(layoutLeft, layoutTop);
            setSoftkeyLabel(resultSoftkey);
            Audio.setMenuMusic(sounds[2]);
            Audio.setGameMusic(null);
            idleCount = 0;
            break;
        case 13:
            resetLayout(layoutLeft, layoutTop);
            setSoftkeyLabel(recordSoftkey);
            break;
        default:
            break;
        }
    }

    /**
     * Resets all three bests to 0. Command 402 in onCommandKey calls it before saveRecords to wipe
     * the stored records.
     */
    void onLoad() {
        bestScore = 0;
        bestVirus = 0;
        bestLevel = 0;
    }

    void onHide() {
    }

    /**
     * Reads the three ints in the order writeState writes them. If the stream fails part-way, the
     * exception is swallowed and any field not yet read keeps its previous value.
     */
    void readState(DataInputStream stream) {
        try {
            bestScore = stream.readInt();
            bestVirus = stream.readInt();
            bestLevel = stream.readInt();
        } catch (Exception ex) {
        }
    }

    /**
     * The order must match readState: score, kills, towers. Write errors are swallowed.
     */
    void writeState(DataOutputStream stream) {
        try {
            stream.writeInt(bestScore);
            stream.writeInt(bestVirus);
            stream.writeInt(bestLevel);
        } catch (Exception ex) {
        }
    }

    /**
     * Disables items by scene. Bit 0x20000000 of cssClass sets disabled = 2 in scenes 1, 13 and
     * 100, and bit 0x10000000 does so in scenes 10 and 101. A cssClass of -1 skips both tests.
     * Item id 100 then shows levelNo as its selection.
     */
    void setupItem(MenuItem item) throws Exception {
        if (item.cssClass != -1) {
            switch (currentScene) {
            case 1:
            case 13:
            case 100:
                if ((item.cssClass & 0x20000000) != 0) {
                    item.disabled = 2;
                }
                break;
            case 10:
            case 101:
                if ((item.cssClass & 0x10000000) != 0) {
                    item.disabled = 2;
                }
                break;
            default:
                break;
            }
        }
        switch (item.itemId) {
        case 100:
            item.selected = levelNo;
            break;
        default:
            break;
        }
    }

    /**
     * For item 100, stepValue gets levelNo, the item, the direction and 10. Its result goes
     * through setLevel, so the per-level tables reload at once.
     */
    void onAction(MenuItem item, int direction) throws Exception {
        switch (item.itemId) {
        case 100:
            setLevel(stepValue(levelNo, item, direction, 10));
            break;
        default:
            break;
        }
    }

    /**
     * Takes one command from pollCommand and handles it in three passes. First, codes 210 or 211
     * with the cursor on one of three item ids play a sound. Second, code 0 backs out. Third,
     * action codes 401 to 404 and selection code 2 are handled.
     */
    void onCommandKey() throws Exception {
        int key = pollCommand();
        switch (key) {
        case 210:
        case 211:
            if (menuItems[menuCursor].itemId == 0x40000000 || menuItems[menuCursor].itemId == 0x40000002
                    || menuItems[menuCursor].itemId == 0x40000004) {
                Audio.playEffect(sounds[5]);
            }
            break;
        default:
            break;
        }
        // Code 0 backs out from the main menu to the title, and from the in-game menu back to
        // play. The returns stop the later switch from running.
        if (key == 0) {
            if (currentScene == 100) {
                setScene(1);
                return;
            }
            if (currentScene == 101) {
                setScene(10);
                return;
            }
        }
        switch (key) {
        // Code 401 clears both music slots and ends the run loop by setting running to false.
        case 401:
            Audio.setMenuMusic(null);
            Audio.setGameMusic(null);
            running = false;
            break;
        // Code 402 wipes the records: onLoad zeroes the bests, which are then saved before the
        // title returns.
        case 402:
            onLoad();
            Audio.stopAll();
            Audio.setMenuMusic(null);
            Audio.setGameMusic(null);
            saveRecords();
            setScene(1);
            break;
        // Code 403 applies settings, re-activates the current soft keys, saves, and reopens the
        // menu tree from its root.
        case 403:
            applySettings();
            Audio.stopAll();
            SoftKeys.setActive(SoftKeys.active);
            saveRecords();
            openMenu(menuData);
            break;
        case 404:
            Audio.setMenuMusic(null);
            Audio.setGameMusic(null);
            setScene(1);
            break;
        default:
            break;
        }
        // Item 100 opens the record screen and stores its node in recordsNode, so updateRecord can
        // reopen the menu at the same place. Any other item id is passed to startLevel as the game
        // type.
        if (key == 2) {
            if (menuItems[menuCursor].itemId == 100) {
                recordsNode = menuItems[menuCursor].tag;
                setScene(13);
            } else {
                // startLevel resets the whole board before setScene(10), whose initScene sets the
                // play music.
                startLevel(menuItems[menuCursor].itemId);
                setScene(10);
            }
        }
    }

    void paintBackdrop(Graphics g, int type, int x, int y) throws Exception {
        g.setColor(0);
        g.fillRect(x, y, menuWidth, menuHeight);
        paintMenuBg(g);
    }

    /**
     * The menu whose id attribute is 10000 gets images[14] centred in the bar instead of labels.
     * Other menus get a black bar with two 1-px green rules, inset 12 px from opposite ends, and
     * one label per line, each SoftKeys.lineHeight below the last.
     */
    void paintSoftkeyBar(Graphics g, String[] labels, int type, int x, int y)
            throws Exception {
        if (currentMenu.getIntAttribute("id") == 10000) {
            int dx = (menuWidth - images[14].getWidth()) / 2;
            int dy = (softkeyHeight - images[14].getHeight()) / 2;
            g.drawImage(images[14], x + dx, y + dy, Graphics.LEFT | Graphics.TOP);
        } else {
            g.setColor(0);
            g.fillRect(x, y, menuWidth, softkeyHeight);
            g.setColor(0x009900);
            g.fillRect(x, y + 1, menuWidth - 12, 1);
            g.fillRect(x + 12, y + softkeyHeight - 2, menuWidth - 12, 1);
            if (labels != null) {
                g.setColor(0x20E925);
                for (int i = 0; i < labels.length; i++) {
                    g.drawString(labels[i], x + 2, y + 2, Graphics.LEFT | Graphics.TOP);
                    y += SoftKeys.lineHeight;
                }
            }
        }
    }

    void paintItem(Graphics g, MenuItem item, int x, int y, boolean focused)
            throws Exception {
        // Item type 9 draws its title lines with a rule to the right, starting 4 px past the
        // widest line, and returns before any cursor or value is drawn.
        if (item.type == 9) {
            int width = 0;
            g.setColor(0x33CCCC);
            for (int i = 0; i < item.titleParts.length; i++) {
                g.drawString(item.titleParts[i], x + 2, y
                        + i * SoftKeys.lineHeight, Graphics.LEFT | Graphics.TOP);
                if (width < SoftKeys.font.stringWidth(item.titleParts[i])) {
                    width = SoftKeys.font.stringWidth(item.titleParts[i]);
                }
            }
            g.fillRect(x + width + 4, y + item.visibleRows
                    * SoftKeys.lineHeight / 2, menuWidth - (width + 4), 1);
            return;
        }
        int dx;
        // A focused item gets a green bar over its full height and the images[1] marker, centred
        // in its first line, with black text on top.
        if (focused) {
            g.setColor(0x009900);
            g.fillRect(x, y, menuWidth, item.visibleRows * SoftKeys.lineHeight);
            // frameCount % 8 / 7 is 1 only on every eighth frame, so the marker sits 3 px in and
            // jumps to 6 px once per cycle. For example, frame 15 gives 15 % 8 = 7, 7 / 7 = 1, so
            // the offset is 6.
            dx = x + (frameCount % 8 / 7 + 1) * 3;
            int dy = y + (SoftKeys.lineHeight - images[1].getHeight()) / 2;
            g.drawImage(images[1], dx, dy, Graphics.LEFT | Graphics.TOP);
            g.setColor(0);
        } else {
            g.setColor(0x20E925);
        }
        // Only disabled == 1 changes the text colour here.
        if (item.disabled == 1) {
            g.setColor(0x009900);
        }
        for (int i = 0; i < item.titleParts.length; i++) {
            g.drawString(item.titleParts[i], x + 6 + images[1].getWidth(), y
                    + i * SoftKeys.lineHeight, Graphics.LEFT | Graphics.TOP);
        }
        // The value is drawn on the item's last visible row, 2 px left of valueX.
        paintItemValue(g, item, valueX - 2, y + (item.visibleRows - 1) * SoftKeys.lineHeight, focused);
    }

    /**
     * Draws one 20x20 cell of images[4], chosen by frame, at y shifted down by bottomY. The clip
     * exposes only that cell of the strip.
     */
    void paintCursor(Graphics g, int frame, int x, int y) throws Exception {
        if (clipRect(g, x, y + bottomY, 20, 20)) {
            g.drawImage(images[4], x - frame * 20, y + bottomY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Rounds 24 up to a whole number of text lines and subtracts the 20-px icon height, so the
     * icon's bottom lands on that line boundary. For example, lineHeight 16 gives (23 / 16 + 1) *
     * 16 - 20 = 32 - 20 = 12.
     */
    void computeCursorY() {
        bottomY = ((24 - 1) / SoftKeys.lineHeight + 1) * SoftKeys.lineHeight
                - 20;
    }

    /**
     * Switches over the same scene numbers as handleEvent; scene -1 paints nothing here.
     */
    public void paintScreen(Graphics g, int scene, boolean focused)
            throws Exception {
        switch (scene) {
        case 1:
            paintTitle(g, focused);
            break;
        case 13:
            paintRecord(g, focused);
            break;
        case 100:
        case 101:
            paintMenu(g, 0, 0);
            break;
        case 10:
            paintGame(g, focused);
            break;
        case 11:
            paintOver(g, focused);
            break;
        case 12:
            paintResult(g, focused);
            break;
        default:
            break;
        }
    }

    /**
     * The spinner is a 64x64 cell of images[9] taken from a 3-by-2 grid. frame % 3 gives the
     * column and frame / 3 the row, so it cycles every six frames.
     */
    void paintTitle(Graphics g, boolean focused) throws Exception {
        paintTitleBg(g);
        int dx = screenWidth / 2 - 32;
        int dy = screenHeight / 2 - 32 + 8;
        int frame = frameCount % 6;
        if (clipRect(g, dx, dy, 64, 64)) {
            g.drawImage(images[9], dx - frame % 3 * 64, dy - frame / 3 % 2
                    * 64, Graphics.LEFT | Graphics.TOP);
        }
        resetClip(g);
        dy = screenHeight - images[0].getHeight() - 4;
        // frameCount & 2 flips every two frames, so the message blinks between black and white.
        if ((frameCount & 2) == 0) {
            g.setColor(0);
        } else {
            g.setColor(0xFFFFFF);
        }
        g.drawString(titleMsg, screenWidth / 2, dy - SoftKeys.lineHeight, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(images[0], screenWidth / 2, dy, Graphics.TOP | Graphics.HCENTER);
        g.drawImage(images[13], screenWidth / 2, 16, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Clears to black, then tiles images[11] downward from a scroll offset of 0 to 166 px above
     * the top (40 + 3 * 42) until the screen bottom is covered. The do-while draws it at least
     * once.
     */
    void paintTitleBg(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = -(frameCount % 41 + frameCount % 4 * 42);
        do {
            g.drawImage(images[11], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += images[11].getHeight();
        } while (y < screenHeight);
    }

    /**
     * Same scroll as paintTitleBg, with images[12]. paintBackdrop, paintGame, paintOver and
     * drawScoreBoard all start with it, so it also clears the whole screen.
     */
    void paintMenuBg(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int y = -(frameCount % 41 + frameCount % 4 * 42);
        do {
            g.drawImage(images[12], screenWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += images[12].getHeight();
        } while (y < screenHeight);
    }

    static Random random = new Random();

    /**
     * Returns a value from 0 to bound - 1. Bounds of 1 or less give 0 without a modulus, which
     * covers updateSpawns when cellCount is small and paintSpawnMark when its disc width is 0.
     */
    static int randomInt(int bound) {
        if (bound <= 1) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Pixel offsets from a cell to its neighbour in each direction used by neighbors: 0 up, 1
     * up-right, 2 down-right, 3 down, 4 down-left, 5 up-left. They agree with worldX and worldY,
     * where one grid row is 16 px and half a column is 32 px.
     */
    static final int[] dirDx = new int[] {
        0,
        32,
        32,
        0,
        -32,
        -32
    };

    static final int[] dirDy = new int[] {
        -32,
        -16,
        16,
        32,
        16,
        -16
    };
    
    /**
     * Grid column and row of tile i, the inverse of neighborTable. For example, tile 0 is at
     * column 2, row 3, and neighborTable[3][2] is 0. buildMap adds tiles in this index order.
     */
    static final byte[] tileCol = new byte[] {
        2,
        3,
        3,
        3,
        2,
        1,
        2,
        2,
        3,
        4,
        4,
        4,
        3,
        2,
        1,
        1,
        0,
        1,
        1,
        2,
        3,
        4,
        4,
        5,
        5,
        5,
        4,
        4,
        3,
        2
    };
    
    static final byte[] tileRow = new byte[] {
        3,
        2,
        3,
        4,
        4,
        3,
        2,
        1,
        1,
        2,
        3,
        4,
        5,
        5,
        5,
        4,
        3,
        2,
        1,
        0,
        0,
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        6,
        6
    };

    /**
     * Tile index for each [row][col] slot of the 7-row, 6-column tile grid; 99 marks a slot with
     * no tile.
     */
    static final byte[][] neighborTable = new byte[][] {
        {
            99,
            99,
            19,
            20,
            21,
            99
        },
        {
            99,
            18,
            7,
            8,
            22,
            99
        },
        {
            99,
            17,
            6,
            1,
            9,
            23
        },
        {
            16,
            5,
            0,
            2,
            10,
            24
        },
        {
            99,
            15,
            4,
            3,
            11,
            25
        },
        {
            99,
            14,
            13,
            12,
            26,
            99
        },
        {
            99,
            99,
            29,
            28,
            27,
            99
        }
    };
    
    /**
     * Grid column and row of cell i, the inverse of cellIndex. For example, cell 0 is at column 3,
     * row 11, and cellIndex[11][3] is 0. Cells are numbered so that the first cellCount entries
     * are the cells of the tiles built so far.
     */
    static final byte[] cellCol = new byte[] {
        3,
        3,
        3,
        3,
        2,
        2,
        3,
        3,
        3,
        3,
        4,
        4,
        4,
        4,
        4,
        4,
        3,
        4,
        3,
        3,
        2,
        2,
        2,
        2,
        2,
        1,
        1,
        2,
        2,
        2,
        2,
        3,
        2,
        3,
        3,
        4,
        4,
        4,
        4,
        4,
        5,
        5,
        5,
        5,
        5,
        5,
        4,
        5,
        4,
        4,
        4,
        4,
        3,
        3,
        3,
        2,
        2,
        2,
        1,
        1,
        1,
        1,
        1,
        1,
        0,
        0,
        1,
        1,
        1,
        1,
        2,
        1,
        2,
        2,
        2,
        2,
        3,
        3,
        3,
        4,
        4,
        4,
        5,
        5,
        5,
        5,
        5,
        5,
        6,
        6,
        6,
        6,
        6,
        6,
        5,
        6,
        5,
        5,
        5,
        5,
        4,
        5,
        4,
        4,
        3,
        3,
        3,
        2,
        2,
        2
    };
    
    static final byte[] cellRow = new byte[] {
        11,
        10,
        12,
        13,
        12,
        10,
        9,
        8,
        7,
        6,
        7,
        9,
        11,
        10,
        12,
        13,
        14,
        15,
        16,
        15,
        14,
        16,
        15,
        13,
        11,
        12,
        10,
        9,
        8,
        7,
        6,
        5,
        4,
        3,
        4,
        5,
        3,
        4,
        6,
        8,
        7,
        9,
        11,
        10,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        18,
        17,
        19,
        18,
        17,
        19,
        18,
        16,
        14,
        15,
        13,
        11,
        12,
        10,
        9,
        8,
        7,
        6,
        5,
        4,
        3,
        2,
        1,
        0,
        1,
        2,
        0,
        1,
        2,
        0,
        1,
        3,
        5,
        4,
        6,
        8,
        7,
        9,
        11,
        10,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        20,
        21,
        22,
        21,
        20,
        22,
        21,
        20,
        22,
        21
    };
    
    /**
     * Cells added by each tile. The 30 entries sum to 110, the size of the cell arrays, and the
     * first three sum to 16, the cells live at the start of a game.
     */
    static final byte[] tileCount = new byte[] {
        7,
        5,
        4,
        4,
        4,
        4,
        3,
        4,
        4,
        3,
        4,
        3,
        4,
        3,
        4,
        3,
        4,
        3,
        3,
        4,
        3,
        4,
        3,
        3,
        4,
        3,
        3,
        4,
        3,
        3
    };
    
    /**
     * Cell index for each [row][col] of the 23-row, 7-column cell grid; -25 marks a slot with no
     * cell.
     */
    static final byte[][] cellIndex = new byte[][] {
        {
            -25,
            -25,
            75,
            78,
            81,
            -25,
            -25
        },
        {
            -25,
            -25,
            74,
            76,
            79,
            82,
            -25
        },
        {
            -25,
            -25,
            73,
            77,
            80,
            -25,
            -25
        },
        {
            -25,
            -25,
            72,
            33,
            36,
            83,
            -25
        },
        {
            -25,
            71,
            32,
            34,
            37,
            85,
            -25
        },
        {
            -25,
            -25,
            70,
            31,
            35,
            84,
            -25
        },
        {
            -25,
            69,
            30,
            9,
            38,
            86,
            -25
        },
        {
            -25,
            68,
            29,
            8,
            10,
            40,
            88
        },
        {
            -25,
            67,
            28,
            7,
            39,
            87,
            -25
        },
        {
            -25,
            66,
            27,
            6,
            11,
            41,
            89
        },
        {
            65,
            26,
            5,
            1,
            13,
            43,
            91
        },
        {
            -25,
            63,
            24,
            0,
            12,
            42,
            90
        },
        {
            64,
            25,
            4,
            2,
            14,
            44,
            92
        },
        {
            -25,
            62,
            23,
            3,
            15,
            45,
            93
        },
        {
            -25,
            60,
            20,
            16,
            46,
            94,
            -25
        },
        {
            -25,
            61,
            22,
            19,
            17,
            47,
            95
        },
        {
            -25,
            59,
            21,
            18,
            48,
            96,
            -25
        },
        {
            -25,
            -25,
            56,
            53,
            49,
            97,
            -25
        },
        {
            -25,
            58,
            55,
            52,
            50,
            98,
            -25
        },
        {
            -25,
            -25,
            57,
            54,
            51,
            99,
            -25
        },
        {
            -25,
            -25,
            107,
            104,
            100,
            -25,
            -25
        },
        {
            -25,
            -25,
            109,
            106,
            103,
            101,
            -25
        },
        {
            -25,
            -25,
            108,
            105,
            102,
            -25,
            -25
        }
    };

    /**
     * Pixel positions filled by initTables: tile origins for drawTileSprite, and cell centres for
     * units, cursor and pan bounds.
     */
    static int[] tileWorldX = new int[30];
    static int[] tileWorldY = new int[30];
    static int[] worldX = new int[110];
    static int[] worldY = new int[110];
    /**
     * Per-level values filled by setLevel for each of the six unit types: move and copy chances
     * out of 10000, drain per tick and score per kill.
     */
    static int[] moveChance = new int[6];
    static int[] copyChance = new int[6];
    static int[] drainRate = new int[6];
    static int[] scoreReward = new int[6];
    /**
     * Counts the 28 steps of the opening animation; updateGame runs no simulation until it reaches
     * 28.
     */
    static int introStep;
    /**
     * Newest tower. updateGame refills it by 512 health per tick and updateUnit spares it from
     * drain until it reaches 4096, after which this is -1.
     */
    static int focusIndex;
    /**
     * Top-left of the visible area in world pixels, clamped by updateCursor to minX..maxX and
     * minY..maxY.
     */
    static int viewX;
    static int viewY;
    static int maxX;
    static int maxY;
    static int minX;
    static int minY;
    /**
     * Cell under the screen centre, recomputed each tick by updateCursor; negative when the centre
     * is over no live cell.
     */
    static int selectedCell;
    /**
     * Snapped world position of the cursor sprite, set by setCursor even over gaps.
     */
    static int cursorX;
    static int cursorY;
    /**
     * Current key direction code and how many ticks it has been held; updateCursor uses them to
     * pause on the second tick of a hold.
     */
    static int moveDir;
    static int moveTicks;
    /**
     * Per-tile health from -1024 to 4096. Below 0, a tower counts as fallen for links, for its
     * sprite row and for game over.
     */
    static int[] towerHealth = new int[30];
    static int[] unitType = new int[110];
    /**
     * unitState: 0 idle, 3 leaving, 4 copying, 5 arriving; unitTimer counts ticks in that state.
     * unitTarget holds a direction 0..5 into neighbors, not a cell index, or -1.
     */
    static int[] unitState = new int[110];
    static int[] unitTimer = new int[110];
    static int[] unitTarget = new int[110];
    /**
     * flashTimer is 0 when idle and counts up from 1 after a cell is destroyed. chainDepth is -1
     * unless the destroyed unit spreads a chain, in which case it holds the depth to pass on.
     */
    static int[] flashTimer = new int[110];
    static int[] chainDepth = new int[110];
    /**
     * neighbors holds the adjacent cell in each direction and neighborTiles the tile touching each
     * side, both negative for none. buildMap rebuilds them whenever the map grows.
     */
    static byte[][] neighbors = new byte[110][6];
    static byte[][] neighborTiles = new byte[110][6];
    /**
     * Match state handed from resolveMatch to applyMatch on the next tick. attackIndex is the
     * chosen cell or -1, hitTargets holds the unit type to deliver on each side or -2, and
     * linkedSides is filled by computeLinks.
     */
    static int attackIndex;
    static int[] hitTargets = new int[6];
    static boolean[] linkedSides = new boolean[6];
    /**
     * True when the centre's own unit was lifted, so applyMatch delivers outward to the sides
     * instead of into the centre.
     */
    static boolean attackerIsUnit;
    /**
     * Centre of the previous match and the reward divisor; comboCount starts at 1 and grows while
     * matches keep touching lastCell.
     */
    static int lastCell;
    static int comboCount;
    static int chainCount;
    /**
     * Repair energy from 0 to 40960, shown by paintEnergyBar as nine 4096-unit segments plus a
     * gauge for the remainder.
     */
    static int energy;
    static boolean repairApplied;
    /**
     * towerCount tiles are built, and they own the first cellCount cells; buildMap sets both.
     */
    static int towerCount;
    static int cellCount;
    static int levelNo;
    static int scoreValue;
    static int killCount;
    /**
     * Deepest chain and longest run of consecutive hitting matches in this game.
     */
    static int maxDepth;
    static int maxChain;
    static boolean gameOverFlag;
    /**
     * spawnCounter cycles 0..24 and picks a cell at 0. spawnIndex is the pending spawn cell or -1,
     * and spawnTimer counts its ticks.
     */
    static int spawnCounter;
    static int spawnIndex;
    static int spawnTimer;
    /**
     * Reset at the start of each play tick and read at its end to choose vibration and effect
     * sounds.
     */
    static boolean hitFlag;
    static boolean towerDrainedFlag;
    /**
     * spawnTypes are used for the 5% random spawn, and spawnIndices maps the kind chosen from
     * Tuning.spawnThresholds to a type.
     */
    int[]  spawnTypes   = new int[] {
                    1,
                    2,
                    4
            };

    int []  spawnIndices = new int[] {
                    0,
                    3,
                    5
            };

    /**
     * Must run before buildMap, because updateBounds reads worldX and worldY.
     */
    void initTables() {
        for (int i = 0; i < 30; i++) {
            // Tiles use the same staggered layout at a larger scale: 64 px per tileCol step, 32 px
            // extra for an odd tileRow, and 48 px per tileRow.
            tileWorldX[i] = (tileCol[i] * 2 + tileRow[i] % 2) * 32;
            tileWorldY[i] = tileRow[i] * 48;
        }
        for (int i = 0; i < 110; i++) {
            // Odd grid rows sit 32 px to the left and rows are 16 px apart, so row + 2 is the cell
            // straight below, 32 px lower. Example: cellCol 1 with cellRow 1 gives (32, 16).
            worldX[i] = cellCol[i] * 64 - cellRow[i] % 2 * 64 / 2;
            worldY[i] = cellRow[i] * 16;
        }
    }

    /**
     * Resets all per-game state. levelNo is set to -1 first so that updateLevel always sees a
     * change and loads the level 1 tables.
     */
    void startLevel(int gameType) {
        moveDir = 0;
        moveTicks = 0;
        scoreValue = 0;
        maxChain = 0;
        maxDepth = 0;
        introStep = 0;
        gameOverFlag = false;
        levelNo = -1;
        killCount = 0;
        updateLevel();
        buildMap(3);
        // The opening view centres on world point (192, 168). setCursor maps that point to grid
        // column 3, row 10, which is cell 1 at (192, 160), so selectedCell starts at 1.
        viewX = 192 - screenWidth / 2;
        viewY = 168 - screenHeight / 2;
        selectedCell = 1;
        setCursor(viewX + screenWidth / 2, viewY + screenHeight / 2);
        attackIndex = -1;
        lastCell = -1;
        comboCount = 1;
        energy = 40960;
        // Tiles 3 and up start fallen at -1024. When buildMap later adds one as focusIndex, it
        // refills from there in (4096 + 1024) / 512 = 10 ticks.
        for (int i = 3; i < 30; i++) {
            towerHealth[i] = -1024;
        }
        for (int i = 0; i < 3; i++) {
            towerHealth[i] = 4096;
        }
        for (int i = 0; i < 110; i++) {
            setUnit(i, -2); // -2 empty, -1 spawning, others unit type
            flashTimer[i] = 0;
            chainDepth[i] = -1;
        }
        // Cell 1 is pending with timer 0, so the first unit appears there after eight ticks,
        // without the -1 reservation.
        spawnIndex = 1;
        spawnTimer = 0;
    }

    /**
     * The level rises every 20 kills: 0 to 19 kills is level 1 and 20 is level 2. The wanted tower
     * count is level / 5 + 3, so level 5 asks for 4. buildMap is only called to grow the map.
     */
    void updateLevel() {
        int level = killCount / 20 + 1;
        if (level == levelNo) {
            return;
        }
        setLevel(level);
        if (towerCount < level / 5 + 3) {
            buildMap(level / 5 + 3);
        }
    }

    /**
     * drainRate is divided by 100 after interpolation, so Tuning.drainRates holds 100 times the
     * per-tick drain.
     */
    void setLevel(int newLevel) {
        levelNo = newLevel;
        loadLevelTable(moveChance, Tuning.moveChances, levelNo);
        loadLevelTable(copyChance, Tuning.copyChances, levelNo);
        loadLevelTable(drainRate, Tuning.drainRates, levelNo);
        loadLevelTable(scoreReward, Tuning.scoreRewards, levelNo);
        for (int i = 0; i < 6; i++) {
            drainRate[i] /= 100;
        }
    }

    /**
     * Interpolates linearly: column 0 is the level-0 value and column 1 the amount added by level
     * 100, with higher levels capped at 100. For example, row {200, 1000} at level 10 gives 1000 *
     * 10 / 100 + 200 = 300.
     */
    void loadLevelTable(int[] values, int[][] table, int level) {
        if (level > 100) {
            level = 100;
        }
        for (int i = 0; i < 6; i++) {
            values[i] = table[i][1] * level / 100 + table[i][0];
        }
    }

    /**
     * Uses the first count tiles; cellCount, the sum of their tileCount entries, is the number of
     * live cells. The newest tower becomes focusIndex and is rebuilt. Pan bounds start at the
     * opening view and are widened so every live cell can be centered.
     */
    void buildMap(int count) {
        // Keeping count below 30 also keeps neighborIndex's 99 entries out of range. Larger
        // requests leave the map unchanged, so at most 29 tiles and 107 cells are live.
        if (count >= 30) {
            return;
        }
        towerCount = count;
        focusIndex = towerCount - 1;
        cellCount = 0;
        for (int i = 0; i < towerCount; i++) {
            cellCount += tileCount[i];
        }
        maxX = 192 - screenWidth / 2;
        maxY = 168 - screenHeight / 2;
        minX = 192 - screenWidth / 2;
        minY = 168 - screenHeight / 2;
        // Neighbours are rebuilt for every live cell, not just the new ones. Cells on the old edge
        // gain neighbours and tiles once cellCount and towerCount rise.
        for (int i = 0; i < cellCount; i++) {
            buildNeighbors(i);
            updateBounds(i);
        }
    }

    /**
     * A pending spawn counts spawnTimer up and places its unit when the timer reaches 8.
     * Separately, every 25th tick picks a random live cell; if it is empty, the cell is reserved
     * with -1 and the timer starts at 1, so the unit appears seven ticks later. An occupied or
     * reserved pick skips that round. Since 25 exceeds 8, a pending spawn finishes before the next
     * pick.
     */
    void updateSpawns() {
        if (spawnIndex >= 0) {
            spawnTimer++;
            if (spawnTimer >= 8) {
                setUnit(spawnIndex, pickSpawnType());
                spawnTimer = 0;
                spawnIndex = -1;
            }
        }
        spawnCounter = (spawnCounter + 1) % 25;
        if (spawnCounter == 0) {
            // When cellCount is 0 or 1, randomInt returns 0 instead of dividing by zero.
            int target = randomInt(cellCount);
            if (unitType[target] != -2) {
                return;
            }
            spawnIndex = target;
            setUnit(spawnIndex, -1);
            spawnTimer = 1;
        }
    }

    /**
     * Rolls are out of 10000. A roll under 500 (5%) picks from spawnTypes by randomInt(10000) % 3.
     * Otherwise the thresholds in the level's Tuning.spawnThresholds row are tried in turn with
     * fresh rolls, advancing kind on each miss up to 2, and kind maps through spawnIndices. The row
     * is levelNo / 10 clamped to the last row, so levels 0–9 share row 0.
     */
    int pickSpawnType() {
        if (randomInt(10000) < 500) {
            return spawnTypes[randomInt(10000) % 3];
        }
        int level = levelNo / 10;
        if (level >= Tuning.spawnThresholds.length) {
            level = Tuning.spawnThresholds.length - 1;
        }
        int kind = 0;
        while (kind < 2 && randomInt(10000) >= Tuning.spawnThresholds[level][kind]) {
            kind++;
        }
        return spawnIndices[kind];
    }

    void setUnit(int unit, int type) {
        unitType[unit] = type;
        unitState[unit] = 0;
        unitTimer[unit] = 0;
        unitTarget[unit] = -1;
    }

    /**
     * Updates one cell for one tick. A flash older than 4 ticks first pushes its chain into each
     * neighbor with type -2, which empties occupied cells and releases reservations but never
     * places a unit. The occupant then drains drainRate[type] from every adjacent tower except the
     * one at focusIndex, with health floored at -1024.
     */
    void updateUnit(int unit) {
        if (flashTimer[unit] > 4) {
            if (chainDepth[unit] >= 0) {
                for (int i = 0; i < 6; i++) {
                    if (neighbors[unit][i] >= 0) {
                        attackChain(neighbors[unit][i], -2, chainDepth[unit]);
                    }
                }
            }
            flashTimer[unit] = 0;
            chainDepth[unit] = -1;
        }
        if (unitType[unit] == -2) {
            return;
        }
        if (unitType[unit] == -1) {
            return;
        }
        int type = unitType[unit];
        for (int i = 0; i < 6; i++) {
            if (neighborTiles[unit][i] < 0) {
                continue;
            }
            if (focusIndex == neighborTiles[unit][i]) {
                continue;
            }
            int before = towerHealth[neighborTiles[unit][i]];
            towerHealth[neighborTiles[unit][i]] -= drainRate[type];
            // towerDrainedFlag marks the tick on which a tower first drops below zero; updateGame
            // uses it to pick the warning sound.
            if (before >= 0 && towerHealth[neighborTiles[unit][i]] < 0) {
                towerDrainedFlag = true;
            }
            if (towerHealth[neighborTiles[unit][i]] < -1024) {
                towerHealth[neighborTiles[unit][i]] = -1024;
            }
        }
        // State 0 waits until a moveChance[type] / 10000 roll succeeds, then reserves a free neighbor
        // (-1). A copyChance[type] roll then chooses state 4, otherwise state 3. After three ticks
        // (unitTimer > 2), state 3 empties its own cell while state 4 stays, so state 4 adds a
        // copy. If the target was still free it takes the type and enters state 5 with the same
        // direction, which paintUnit draws as the arrival.
        switch (unitState[unit]) {
        case 0:
            if (chance(moveChance[type])) {
                unitTarget[unit] = pickFreeNeighbor(unit);
                unitTimer[unit] = 0;
                if (unitTarget[unit] != -1) {
                    setUnit(neighbors[unit][unitTarget[unit]], -1);
                    if (chance(copyChance[type])) {
                        unitState[unit] = 4;
                    } else {
                        unitState[unit] = 3;
                    }
                }
            }
            break;

        case 3:
            if (unitTimer[unit] > 2) {
                int target = neighbors[unit][unitTarget[unit]];
                if (!tryAttack(target, type)) {
                    // The arrival keeps the leaver's direction, so paintUnit can draw the rest of
                    // the walk offset back toward the source cell.
                    unitState[target] = 5;
                    unitTarget[target] = unitTarget[unit];
                }
                setUnit(unit, -2);
            }
            break;

        case 4:
            if (unitTimer[unit] > 2) {
                int target = neighbors[unit][unitTarget[unit]];
                if (!tryAttack(target, type)) {
                    unitState[target] = 5;
                    unitTarget[target] = unitTarget[unit];
                }
                unitState[unit] = 0;
                unitTimer[unit] = 0;
            }
            break;

        case 5:
            if (unitTimer[unit] > 2) {
                unitState[unit] = 0;
                unitTimer[unit] = 0;
            }
            break;
        }
    }

    /**
     * Arrival at chain depth 0. Returns true only when the target was occupied and was destroyed.
     */
    boolean tryAttack(int unit, int type) {
        return attackChain(unit, type, 0);
    }

    /**
     * Resolves an arrival at a cell. An empty or reserved cell just receives type and returns
     * false. An occupied cell is destroyed instead. Its occupant, and the arriving type when type
     * >= 0, each add Tuning.energyRewards to energy and scoreReward to score, both divided by
     * comboCount, and each counts as a kill. Example: a reward of 300 at comboCount 3 adds 100. A
     * type with Tuning.chaining sets chainDepth, so updateUnit spreads the chain to the neighbors
     * once the flash passes 4 ticks.
     */
    boolean attackChain(int unit, int type, int depth) {
        if (unitType[unit] == -2 || unitType[unit] == -1) {
            setUnit(unit, type);
            return false;
        }
        // Dropping the victim's reservation first keeps a half-finished move from leaving a -1
        // cell that nothing will fill.
        clearUnitTarget(unit);
        chainDepth[unit] = -1;
        if (unitType[unit] >= 0) {
            energy += Tuning.energyRewards[unitType[unit]] / comboCount;
            scoreValue += scoreReward[unitType[unit]] / comboCount;
            if (scoreValue > 99999999) {
                scoreValue = 99999999;
            }
            if (maxDepth < depth + 1) {
                maxDepth = depth + 1;
            }
            if (Tuning.chaining[unitType[unit]]) {
                chainDepth[unit] = depth + 1;
            }
            killCount++;
        }
        if (type >= 0) {
            energy += Tuning.energyRewards[type] / comboCount;
            scoreValue += scoreReward[type] / comboCount;
            if (scoreValue > 99999999) {
                scoreValue = 99999999;
            }
            if (maxDepth < depth + 1) {
                maxDepth = depth + 1;
            }
            if (Tuning.chaining[type]) {
                chainDepth[unit] = depth + 1;
            }
            killCount++;
        }
        // Energy is capped once, after both rewards, at the same 40960 used by startLevel.
        if (energy > 40960) {
            energy = 40960;
        }
        setUnit(unit, -2);
        // flashTimer 1 starts the effect drawn by paintFx. Once the timer passes 4, updateUnit
        // runs the chain step.
        flashTimer[unit] = 1;
        hitFlag = true;
        return true;
    }

    /**
     * If the unit was mid-move, frees the neighbour it had reserved. A target that has already
     * received a type is left alone.
     */
    void clearUnitTarget(int unit) {
        if (unitTarget[unit] == -1) {
            return;
        }
        int target = neighbors[unit][unitTarget[unit]];
        if (target < 0) {
            return;
        }
        if (unitType[target] == -1) {
            setUnit(target, -2);
        }
    }

    /**
     * Returns a random direction, not a cell, whose neighbour exists and is empty; reserved cells
     * (-1) fail the <= -2 test. Returns -1 when all six directions are blocked.
     */
    int pickFreeNeighbor(int unit) {
        int[] free = new int[6];
        int count = 0;
        for (int i = 0; i < 6; i++) {
            if (neighbors[unit][i] >= 0 && unitType[neighbors[unit][i]] <= -2) {
                free[count] = i;
                count++;
            }
        }
        if (count == 0) {
            return -1;
        }
        return free[randomInt(count)];
    }

    /**
     * True with probability threshold / 10000: 0 never succeeds, and 10000 or more always does,
     * since the roll is at most 9999.
     */
    boolean chance(int threshold) {
        if (randomInt(10000) < threshold) {
            return true;
        }
        return false;
    }

    /**
     * Tile at a tile-grid position, or -1 when off the 6-column, 7-row grid.
     */
    int neighborIndex(int col, int row) {
        if (col < 0) {
            return -1;
        }
        if (col > 5) {
            return -1;
        }
        if (row < 0) {
            return -1;
        }
        if (row > 6) {
            return -1;
        }
        // Entries at or above towerCount belong to tiles not built yet. Since buildMap keeps
        // towerCount below 30, the 99 entries are always rejected.
        if (neighborTable[row][col] >= towerCount) {
            return -1;
        }
        return neighborTable[row][col];
    }

    /**
     * Maps a grid position to a cell index. Anything outside 7 columns by 23 rows, or at or above
     * cellCount, counts as no cell. Only indices below cellCount are live, so raising cellCount
     * adds cells without renumbering the existing ones.
     */
    int cellAt(int col, int row) {
        if (col < 0) {
            return -1;
        }
        if (col > 6) {
            return -1;
        }
        if (row < 0) {
            return -1;
        }
        if (row > 22) {
            return -1;
        }
        // The -25 entries are below any cellCount and pass through unchanged, so callers treat any
        // negative result as no cell.
        if (cellIndex[row][col] >= cellCount) {
            return -1;
        }
        return cellIndex[row][col];
    }

    /**
     * Converts a world pixel point to a grid cell. The +64 and +96 shifts, undone by col - 1 and
     * row - 6, keep the divisions on non-negative numbers, where integer division rounds down. For
     * example, (192, 168) becomes (256, 264): col = 304 / 64 = 4, odd = 272 / 32 % 2 = 0, row =
     * 280 / 32 * 2 = 16, giving cellAt(3, 10), which is cell 1.
     */
    int cellAtScreen(int x, int y) {
        x += 64;
        y += 96;
        int col = (x + 48) / 64;
        int odd = (x + 16) / 32 % 2;
        return cellAt(col - 1, (y + 16 * (1 - odd)) / 32 * 2 + odd - 6);
    }

    /**
     * Uses the same grid snap as cellAtScreen but stores the snapped point's pixel position with
     * the worldX and worldY formula, even where no cell exists.
     */
    void setCursor(int x, int y) {
        x += 64;
        y += 96;
        int col = (x + 48) / 64;
        int odd = (x + 16) / 32 % 2;
        int row = (y + 16 * (1 - odd)) / 32 * 2 + odd;
        cursorX = (col - 1) * 64 - (row - 6) % 2 * 64 / 2;
        cursorY = (row - 6) * 16;
    }

    /**
     * For the cell passed in, a side is linked when the tower on it, or on the side just before
     * it, is standing (health >= 0). buildNeighbors gives a tile two adjacent sides, so a standing
     * tile on sides 0 and 1 links sides 0, 1 and 2.
     */
    void computeLinks(int tile) {
        for (int i = 0; i < 6; i++) {
            linkedSides[i] = false;
        }
        for (int i = 0; i < 6; i++) {
            if (neighborTiles[tile][i] < 0) {
                continue;
            }
            if (towerHealth[neighborTiles[tile][i]] >= 0) {
                linkedSides[i] = true;
                linkedSides[(i + 1) % 6] = true;
            }
        }
    }

    /**
     * Widens the pan limits so the view can centre on this cell.
     */
    void updateBounds(int index) {
        int x = worldX[index] - screenWidth / 2;
        int y = worldY[index] - screenHeight / 2;
        if (x > maxX) {
            maxX = x;
        }
        if (y > maxY) {
            maxY = y;
        }
        if (x < minX) {
            minX = x;
        }
        if (y < minY) {
            minY = y;
        }
    }

    /**
     * Rows two apart are straight up and down, and rows one apart are diagonal, with the column
     * shifted by row % 2 because odd rows sit half a column left. Example: an even-row cell at
     * column c has its up-right neighbour at column c + 1 on row - 1, 32 px right and 16 px up.
     */
    void buildNeighbors(int index) {
        byte col = cellCol[index];
        byte row = cellRow[index];
        neighbors[index][0] = (byte) cellAt(col, row - 2);
        neighbors[index][1] = (byte) cellAt(col + 1 - row % 2, row - 1);
        neighbors[index][2] = (byte) cellAt(col + 1 - row % 2, row + 1);
        neighbors[index][3] = (byte) cellAt(col, row + 2);
        neighbors[index][4] = (byte) cellAt(col - row % 2, row + 1);
        neighbors[index][5] = (byte) cellAt(col - row % 2, row - 1);
        // Cells with row % 3 == 0 keep neighbours in directions 0, 2 and 4, cells with row % 3 ==
        // 2 keep 1, 3 and 5, and cells with row % 3 == 1 keep all six. Tiles are assigned per side
        // pair: (0,1), (2,3) and (4,5) for remainder 0; (1,2), (3,4) and (5,0) for remainder 1;
        // one tile on every side for remainder 2.
        switch (row % 3) {
        case 0:
            neighbors[index][1] = -1;
            neighbors[index][3] = -1;
            neighbors[index][5] = -1;
            neighborTiles[index][0] = (byte) neighborIndex(col, row / 3 - 1);
            neighborTiles[index][1] = (byte) neighborIndex(col, row / 3 - 1);
            neighborTiles[index][2] =
                    (byte) neighborIndex(col - row / 3 % 2, row / 3);
            neighborTiles[index][3] =
                    (byte) neighborIndex(col - row / 3 % 2, row / 3);
            neighborTiles[index][4] = (byte) neighborIndex(col - 1, row / 3 - 1);
            neighborTiles[index][5] = (byte) neighborIndex(col - 1, row / 3 - 1);
            break;

        case 1:
            neighborTiles[index][0] =
                    (byte) neighborIndex(col - 1 + row / 3 % 2,
                    (row - 1) / 3 - 1);
            neighborTiles[index][1] = (byte) neighborIndex(col, (row - 1) / 3);
            neighborTiles[index][2] = (byte) neighborIndex(col, (row - 1) / 3);
            neighborTiles[index][3] = (byte) neighborIndex(col - 1, (row - 1) / 3);
            neighborTiles[index][4] = (byte) neighborIndex(col - 1, (row - 1) / 3);
            neighborTiles[index][5] =
                    (byte) neighborIndex(col - 1 + row / 3 % 2,
                    (row - 1) / 3 - 1);
            break;

        case 2:
            neighbors[index][0] = -1;
            neighbors[index][2] = -1;
            neighbors[index][4] = -1;
            neighborTiles[index][0] =
                    (byte) neighborIndex(col - row / 3 % 2, (row - 2) / 3);
            neighborTiles[index][1] =
                    (byte) neighborIndex(col - row / 3 % 2, (row - 2) / 3);
            neighborTiles[index][2] =
                    (byte) neighborIndex(col - row / 3 % 2, (row - 2) / 3);
            neighborTiles[index][3] =
                    (byte) neighborIndex(col - row / 3 % 2, (row - 2) / 3);
            neighborTiles[index][4] =
                    (byte) neighborIndex(col - row / 3 % 2, (row - 2) / 3);
            neighborTiles[index][5] =
                    (byte) neighborIndex(col - row / 3 % 2, (row - 2) / 3);
            break;
        }
    }

    /**
     * The order of steps matters. applyMatch resolves the match chosen by resolveMatch on the
     * previous tick, so the hit marks painted in between show for one frame. checkGameOver runs
     * before input is read. Timers are raised before updateUnit, so its > 2 and > 4 tests count
     * whole ticks.
     */
    void updateGame() throws Exception {
        // During the 28 intro steps only the two menu keys and skipping work; bit 1 pressed or
        // released jumps to the end.
        if (introStep < 28) {
            introStep++;
            if ((keyPressed & 32) != 0) {
                openMenu(menuData);
                Audio.stopAll();
                setScene(101);
                return;
            }
            if ((keyPressed & 64) != 0) {
                openPauseMenu();
                return;
            }
            if ((keyPressed & 1) != 0 || (keyReleased & 1) != 0) {
                introStep = 28;
            }
            return;
        }
        hitFlag = false;
        towerDrainedFlag = false;
        if (focusIndex >= 0) {
            towerHealth[focusIndex] += 512;
            if (towerHealth[focusIndex] >= 4096) {
                towerHealth[focusIndex] = 4096;
                focusIndex = -1;
            }
        }
        if ((keyPressed & 32) != 0) {
            openMenu(menuData);
            Audio.stopAll();
            setScene(101);
            return;
        }
        if ((keyPressed & 64) != 0) {
            openPauseMenu();
            return;
        }
        updateLevel();
        updateSpawns();
        applyMatch();
        repairApplied = false;
        // Repair is driven by keyState bit 0x800. Clearing every key field afterwards stops this
        // tick's movement and match from acting.
        if ((keyState & 0x800) != 0) {
            applyRepair();
            keyPressed = 0;
            keyHeld = 0;
            keyReleased = 0;
            keyState = 0;
        }
        checkGameOver();
        if (!gameOverFlag) {
            updateCursor();
            if ((keyPressed & 1) != 0 || (keyReleased & 1) != 0) {
                resolveMatch();
            }
        }
        for (int i = 0; i < cellCount; i++) {
            if (flashTimer[i] != 0) {
                flashTimer[i]++;
            }
            if (unitType[i] != -2 && unitType[i] != -1) {
                unitTimer[i]++;
            }
        }
        for (int i = 0; i < cellCount; i++) {
            updateUnit(i);
        }
        // The hit vibration and sound take priority over the drain warning, and neither plays
        // after game over.
        if (!gameOverFlag) {
            if (hitFlag) {
                SoftKeys.setVibrationTime(2);
                Audio.playEffect(sounds[5]);
            } else if (towerDrainedFlag) {
                Audio.playEffect(sounds[6]);
            }
        }
    }

    /**
     * The game is over when no built tower has health >= 0; a tower at exactly 0 still counts as
     * standing.
     */
    void checkGameOver() {
        for (int i = 0; i < towerCount; i++) {
            if (towerHealth[i] >= 0) {
                return;
            }
        }
        gameOverFlag = true;
        setScene(11);
    }

    /**
     * Moves 40 energy into each adjacent tower per tick while energy lasts, and refunds anything
     * above 4096 back to energy. repairApplied drives the repair sprite in paintCursorSprite.
     */
    void applyRepair() {
        boolean applied = false;
        if (selectedCell < 0) {
            return;
        }
        if (selectedCell >= cellCount) {
            return;
        }
        for (int i = 0; i < 6; i++) {
            if (neighborTiles[selectedCell][i] < 0) {
                continue;
            }
            if (neighborTiles[selectedCell][i] >= cellCount) {
                continue;
            }
            if (energy <= 0) {
                break;
            }
            applied = true;
            energy -= 40;
            if (energy < 0) {
                energy = 0;
            }
            // A tile on two sides of the selected cell is repaired twice per tick, 80 in all, for
            // 80 energy.
            towerHealth[neighborTiles[selectedCell][i]] += 40;
            if (towerHealth[neighborTiles[selectedCell][i]] > 4096) {
                energy += towerHealth[neighborTiles[selectedCell][i]] - 4096;
                towerHealth[neighborTiles[selectedCell][i]] = 4096;
            }
        }
        repairApplied = applied;
    }

    /**
     * Chooses the move at the selected cell. If the cell is empty, each unit on a linked side is
     * lifted out and queued to arrive in the centre. If it holds a unit, that unit is lifted and
     * queued to arrive on every linked side. applyMatch delivers the queued units on the next
     * tick.
     */
    void resolveMatch() {
        if (selectedCell < 0) {
            chainCount = 0;
            return;
        }
        computeLinks(selectedCell);
        int i;
        for (i = 0; i < 6 && !linkedSides[i]; i++) {
        }
        if (i == 6) {
            chainCount = 0;
            return;
        }
        attackIndex = selectedCell;
        for (int j = 0; j < 6; j++) {
            hitTargets[j] = -2;
        }
        if (unitType[attackIndex] < 0) {
            // The queued units arrive one after another, so they pair off in the centre. Two
            // lifted units give one landing and one collision that destroys both; a third would
            // then land alone.
            for (int j = 0; j < 6; j++) {
                if (neighbors[attackIndex][j] < 0) {
                    continue;
                }
                if (linkedSides[j] && unitType[neighbors[attackIndex][j]] >= 0) {
                    hitTargets[j] = unitType[neighbors[attackIndex][j]];
                    clearUnitTarget(neighbors[attackIndex][j]);
                    setUnit(neighbors[attackIndex][j], -2);
                }
            }
            attackerIsUnit = false;
        } else {
            for (int j = 0; j < 6; j++) {
                if (neighbors[attackIndex][j] < 0) {
                    continue;
                }
                if (linkedSides[j]) {
                    hitTargets[j] = unitType[attackIndex];
                }
            }
            clearUnitTarget(attackIndex);
            setUnit(attackIndex, -2);
            attackerIsUnit = true;
        }
        int j;
        for (j = 0; j < 6 && hitTargets[j] < 0; j++) {
        }
        if (j == 6) {
            chainCount = 0;
        } else {
            // comboCount grows when this match touches the previous match's cell, either as its
            // centre or as a linked neighbour. Because attackChain divides rewards by comboCount,
            // repeated matches in one spot pay less.
            int repeat = 0;
            for (int k = 0; k < 6; k++) {
                if (neighbors[attackIndex][k] < 0) {
                    continue;
                }
                if (linkedSides[k] && lastCell == neighbors[attackIndex][k]) {
                    repeat = 1;
                }
            }
            if (lastCell == attackIndex) {
                repeat = 1;
            }
            if (repeat != 0) {
                comboCount++;
            } else {
                comboCount = 1;
            }
        }
        // lastCell is updated whenever some side was linked, even when nothing was lifted.
        lastCell = attackIndex;
    }

    /**
     * Delivers the queued types with tryAttack: to each linked neighbour when the centre's unit
     * was lifted, otherwise one after another into the centre. chainCount counts consecutive
     * matches that destroyed something and drops to 0 on a miss.
     */
    void applyMatch() {
        if (attackIndex < 0) {
            return;
        }
        int hit = 0;
        if (attackerIsUnit) {
            for (int i = 0; i < 6; i++) {
                if (hitTargets[i] >= 0 && tryAttack(neighbors[attackIndex][i],
                        hitTargets[i])) {
                    hit = 1;
                }
            }
        } else {
            for (int i = 0; i < 6; i++) {
                if (hitTargets[i] >= 0 && tryAttack(attackIndex, hitTargets[i])) {
                    hit = 1;
                }
            }
        }
        if (hit != 0) {
            chainCount++;
            if (maxChain < chainCount) {
                maxChain = chainCount;
            }
        } else {
            chainCount = 0;
        }
        attackIndex = -1;
    }

    /**
     * Bits 2 and 4 move left and right, and bits 8 and 0x10 move up and down. Opposite keys cancel
     * and diagonals are dropped, so the view moves along one axis at 32 px (8 * 4) per tick. A new
     * direction moves at once, the second tick of a hold pauses (moveTicks == 1), and then
     * movement repeats every tick.
     */
    void updateCursor() {
        int dx = 0;
        int dy = 0;
        int dirCode = 0;
        if (((keyHeld | keyPressed) & 2) != 0) {
            if (((keyHeld | keyPressed) & 4) == 0) {
                dx = -8;
                dirCode = 1;
            }
        } else if (((keyHeld | keyPressed) & 4) != 0) {
            dx = 8;
            dirCode = 2;
        }
        if (((keyHeld | keyPressed) & 8) != 0) {
            if (((keyHeld | keyPressed) & 0x10) == 0) {
                dy = -8;
                dirCode = 3;
            }
        } else if (((keyHeld | keyPressed) & 0x10) != 0) {
            dy = 8;
            dirCode = 4;
        }
        if (dx != 0 && dy != 0) {
            dx = 0;
            dy = 0;
            dirCode = 0;
        }
        if (moveDir == dirCode) {
            moveTicks++;
        } else {
            moveDir = dirCode;
            moveTicks = 0;
        }
        if (moveTicks == 1) {
            dx = 0;
            dy = 0;
        }
        viewX += dx * 4;
        viewY += dy * 4;
        if (viewX > maxX) {
            viewX = maxX;
        }
        if (viewY > maxY) {
            viewY = maxY;
        }
        if (viewX < minX) {
            viewX = minX;
        }
        if (viewY < minY) {
            viewY = minY;
        }
        // The selection is recomputed after clamping, so it always matches the cell under the
        // cursor.
        selectedCell = cellAtScreen(viewX + screenWidth / 2, viewY + screenHeight / 2);
        setCursor(viewX + screenWidth / 2, viewY + screenHeight / 2);
    }

    /**
     * Layers from bottom to top: tiles, walking units, idle unit icons, queued hit marks, the
     * spawn flash, destruction effects, the cursor and the energy bar.
     */
    void paintGame(Graphics g, boolean focused) throws Exception {
        paintMenuBg(g);
        if (introStep < 28) {
            paintIntro(g);
            paintEnergyBar(g);
            return;
        }
        for (int i = 0; i < towerCount; i++) {
            paintTile(g, i);
        }
        for (int i = 0; i < cellCount; i++) {
            paintUnit(g, i);
        }
        for (int i = 0; i < cellCount; i++) {
            paintAttackMark(g, i);
        }
        paintHitMarks(g);
        paintSpawnMark(g);
        for (int i = 0; i < cellCount; i++) {
            paintFx(g, i);
        }
        paintCursorSprite(g);
        paintEnergyBar(g);
    }

    /**
     * The white disc grows with spawnTimer as 64 * t / 16 px, so 4 px at t = 1 and 32 px at t = 8.
     * Twelve random vertical streaks of up to 63 px rise from its centre line.
     */
    void paintSpawnMark(Graphics g) {
        if (spawnIndex < 0) {
            return;
        }
        resetClip(g);
        int x = worldX[spawnIndex] - viewX;
        int y = worldY[spawnIndex] - viewY;
        int w = 64 * spawnTimer / 16;
        int h = 64 * spawnTimer / 16;
        g.setColor(0xFFFFFF);
        g.fillArc(x - w / 2, y - h / 2, w, h, 0, 360);
        for (int i = 0; i < 12; i++) {
            int px = x - w / 2 + randomInt(w);
            int len = randomInt(64);
            g.fillRect(px, y - len, 1, len);
        }
    }

    /**
     * The first keyframeOffsets.length steps animate three sprites around cell 1. The remaining
     * steps draw the three starting tiles moving from state 3 to state 0, with the same link
     * frames (0, 0 and 3) that paintTile computes for tiles 0, 1 and 2.
     */
    void paintIntro(Graphics g) {
        if (introStep < keyframeOffsets.length) {
            for (int i = 0; i < 3; i++) {
                paintIntroUnit(g, i, introStep);
            }
        } else switch (introStep - keyframeOffsets.length) {
        case 0:
        case 1:
        case 2:
            drawTileSprite(g, 0, 0, 3);
            drawTileSprite(g, 1, 0, 3);
            drawTileSprite(g, 2, 3, 3);
            break;

        case 3:
        case 4:
            drawTileSprite(g, 0, 0, 2);
            drawTileSprite(g, 1, 0, 2);
            drawTileSprite(g, 2, 3, 2);
            break;

        case 5:
        case 6:
            drawTileSprite(g, 0, 0, 1);
            drawTileSprite(g, 1, 0, 1);
            drawTileSprite(g, 2, 3, 1);
            break;

        default:
            drawTileSprite(g, 0, 0, 0);
            drawTileSprite(g, 1, 0, 0);
            drawTileSprite(g, 2, 3, 0);
            break;
        }
    }

    /**
     * keyframeOffsets[step] holds an x, y pair per sprite relative to cell 1's centre; the sprite
     * cell is picked from images[9] the same way as the title spinner.
     */
    void paintIntroUnit(Graphics g, int unit, int step) {
        int x = worldX[1] + keyframeOffsets[step][unit * 2] - viewX - 32;
        int y = worldY[1] + keyframeOffsets[step][unit * 2 + 1] - viewY - 32;
        if (clipRect(g, x, y, 64, 64)) {
            g.drawImage(images[9], x - step % 3 * 64, y - step / 3 % 2 * 64, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Energy is shown in 4096-unit pieces. Segments 0 through filled are lit, where filled =
     * energy / 4096 - 1 capped at 8, and drawEnergyFill shows the remainder. For example, 10000
     * gives 2 - 1 = 1, lighting segments 0 and 1 with 1808 left for the gauge. Positions are
     * offsets added to screenWidth and screenHeight, so the display is anchored to the
     * bottom-right corner.
     */
    void paintEnergyBar(Graphics g) {
        resetClip(g);
        int filled = energy / 4096 - 1;
        if (filled >= 9) {
            filled = 8;
        }
        g.setColor(0x66FFFF);
        for (int i = 0; i <= filled; i++) {
            g.fillRect(screenWidth + partPairs[i][0], screenHeight + partPairs[i][1], 4, 8);
        }
        g.setColor(0x009999);
        for (int i = filled + 1; i <= 8; i++) {
            g.fillRect(screenWidth + partPairs[i][0], screenHeight + partPairs[i][1], 4, 8);
        }
        for (int i = 0; i < partBoxes.length; i++) {
            int x = screenWidth + partBoxes[i][4];
            int y = screenHeight + partBoxes[i][5];
            if (clipRect(g, x, y, partBoxes[i][2], partBoxes[i][3])) {
                g.drawImage(images[10], x - partBoxes[i][0], y
                        - partBoxes[i][1], Graphics.LEFT | Graphics.TOP);
            }
        }
        resetClip(g);
        for (int i = 0; i < partPlacements.length; i++) {
            g.setColor(partPlacements[i][4]);
            g.fillRect(screenWidth + partPlacements[i][0], screenHeight + partPlacements[i][1],
                    partPlacements[i][2], partPlacements[i][3]);
        }
        drawEnergyFill(g, screenWidth + partOffsets[0], screenHeight + partOffsets[1],
                partOffsets[2], partOffsets[3]);
        // drawNumber draws leftward from x, so the score's last digit ends 36 px from the right
        // edge.
        drawNumber(g, scoreValue, screenWidth - 36, screenHeight - 12);
    }

    /**
     * Fills from the bottom in proportion to energy % 4096. At the full 40960 the remainder is 0,
     * so the fill is forced to full height.
     */
    void drawEnergyFill(Graphics g, int x, int y, int w, int h) {
        g.setColor(0x009999);
        g.fillRect(x, y, w, h);
        int filled = energy % 4096 * h / 4096;
        if (energy == 40960) {
            filled = h;
        }
        g.setColor(0x33FFFF);
        g.fillRect(x, y + h - filled, w, filled);
    }

    /**
     * The sprite column depends on which earlier tiles exist: +1 for a built tile to the left and
     * +2 for one on the row above (column shifted by row % 2), giving 0..3. The sprite row shows
     * damage: 0 from 2730 up, 1 below 2730, 2 below 1365 (thirds of 4096) and 3 below 0.
     */
    void paintTile(Graphics g, int index) {
        int links = 0;
        int state = 0;
        if (neighborIndex(tileCol[index] - 1, tileRow[index]) >= 0) {
            links++;
        }
        if (neighborIndex(tileCol[index] - 1 + tileRow[index] % 2, tileRow[index]
                - 1) >= 0) {
            links += 2;
        }
        if (towerHealth[index] < 2730) {
            state = 1;
        }
        if (towerHealth[index] < 1365) {
            state = 2;
        }
        if (towerHealth[index] < 0) {
            state = 3;
        }
        drawTileSprite(g, index, links, state);
    }

    /**
     * frame picks a 64-px column and variant a 64-px row of images[2]. The tile's top edge is at
     * tileWorldY, centred on tileWorldX.
     */
    void drawTileSprite(Graphics g, int index, int frame, int variant) {
        int x = tileWorldX[index] - viewX - 32;
        int y = tileWorldY[index] - viewY;
        if (clipRect(g, x, y, 64, 64)) {
            g.drawImage(images[2], x - frame * 64, y - variant * 64, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Only moving units are drawn here. Leaving and copying units (states 3 and 4) use walk frames
     * 0..2 at their own cell. Arrivals (state 5) use frames 3..5 drawn from the source cell, found
     * by subtracting the direction offset, so the walk appears continuous.
     */
    void paintUnit(Graphics g, int index) {
        if (unitType[index] == -2) {
            return;
        }
        if (unitType[index] == -1) {
            return;
        }
        int x = worldX[index] - viewX;
        int y = worldY[index] - viewY;
        if (unitState[index] == 3 || unitState[index] == 4) {
            paintWalkFrame(g, x, y, unitTarget[index], unitTimer[index]);
        } else if (unitState[index] == 5) {
            paintWalkFrame(g, x - dirDx[unitTarget[index]],
                    y - dirDy[unitTarget[index]], unitTarget[index],
                    unitTimer[index] + 3);
        }
    }

    /**
     * frameBoxes[dir][frame] gives the source x, y, width and height and the draw offset from the
     * cell centre; the clip exposes just that box of images[5].
     */
    void paintWalkFrame(Graphics g, int x, int y, int dir, int frame) {
        int sx = frameBoxes[dir][frame][0];
        int sy = frameBoxes[dir][frame][1];
        int w = frameBoxes[dir][frame][2];
        int h = frameBoxes[dir][frame][3];
        int dx = x + frameBoxes[dir][frame][4];
        int dy = y + frameBoxes[dir][frame][5];
        if (clipRect(g, dx, dy, w, h)) {
            g.drawImage(images[5], dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws the 20-px icon in column unitType, centred on the cell, for idle and copying units.
     * Leaving and arriving units show only their walk frames.
     */
    void paintAttackMark(Graphics g, int index) {
        if (unitType[index] == -2) {
            return;
        }
        if (unitType[index] == -1) {
            return;
        }
        if (unitState[index] == 3) {
            return;
        }
        if (unitState[index] == 5) {
            return;
        }
        int x = worldX[index] - viewX - 10;
        int y = worldY[index] - viewY - 10;
        if (clipRect(g, x, y, 20, 20)) {
            g.drawImage(images[4], x - unitType[index] * 20, y, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Between resolveMatch and the next tick's applyMatch, shows each queued type halfway along
     * its side, at half of dirDx and dirDy.
     */
    void paintHitMarks(Graphics g) {
        if (attackIndex >= 0) {
            int x = worldX[attackIndex] - viewX - 10;
            int y = worldY[attackIndex] - viewY - 10;
            for (int i = 0; i < 6; i++) {
                int dx = dirDx[i] / 2;
                int dy = dirDy[i] / 2;
                int type = hitTargets[i];
                if (type >= 0 && clipRect(g, x + dx, y + dy, 20, 20)) {
                    g.drawImage(images[4], x + dx - type * 20, y + dy, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }

    /**
     * flashTimer - 1 selects the frame of images[8]. The frame's size and source origin come from
     * the frame tables, and the frame is centred on the cell.
     */
    void paintFx(Graphics g, int index) {
        if (flashTimer[index] != 0) {
            int w = frameWidths[flashTimer[index] - 1];
            int h = frameHeights[flashTimer[index] - 1];
            int x = worldX[index] - viewX - w / 2;
            int y = worldY[index] - viewY - h / 2;
            if (clipRect(g, x, y, w, h)) {
                g.drawImage(images[8], x - frameOriginX[flashTimer[index] - 1], y
                        - frameOriginY[flashTimer[index] - 1], Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * The repair sprite cycles through four 48-px frames on the selected cell, but only on ticks
     * where applyRepair spent energy. The cursor image is centred on the snapped cursor position
     * after the clip is reset.
     */
    void paintCursorSprite(Graphics g) {
        if (selectedCell >= 0) {
            int x = worldX[selectedCell] - viewX;
            int y = worldY[selectedCell] - viewY;
            if (repairApplied
                    && clipRect(g, x - 24, y - 24, 48, 48)) {
                g.drawImage(images[7], x - 24 - frameCount % 4 * 48, y - 24, Graphics.LEFT | Graphics.TOP);
            }
        }
        int x = cursorX - viewX;
        int y = cursorY - viewY;
        resetClip(g);
        g.drawImage(images[3], x - images[3].getWidth() / 2, y
                - images[3].getHeight() / 2, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Keys count only from the fourth tick, so input still held from play is ignored. On any tick
     * that does not leave, all key fields are cleared and updateGame runs with no input, so units
     * keep moving behind the overlay.
     */
    void updateOver() throws Exception {
        idleCount++;
        if (idleCount > 3
                && ((keyPressed & 32) != 0 || (keyPressed & 1) != 0 || (keyReleased & 1) != 0)) {
            setScene(12);
            return;
        }
        keyPressed = 0;
        keyHeld = 0;
        keyLatched = 0;
        keyReleased = 0;
        keyState = 0;
        keyBuffer = 0;
        updateGame();
    }

    /**
     * Same layers as paintGame without the cursor, with images[15] centred on top.
     */
    void paintOver(Graphics g, boolean focused) throws Exception {
        paintMenuBg(g);
        for (int i = 0; i < towerCount; i++) {
            paintTile(g, i);
        }
        for (int i = 0; i < cellCount; i++) {
            paintUnit(g, i);
        }
        for (int i = 0; i < cellCount; i++) {
            paintAttackMark(g, i);
        }
        paintHitMarks(g);
        paintSpawnMark(g);
        for (int i = 0; i < cellCount; i++) {
            paintFx(g, i);
        }
        paintEnergyBar(g);
        resetClip(g);
        g.drawImage(images[15], screenWidth / 2,
                (screenHeight - images[15].getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Same four-tick delay as updateOver; then key bit 32 or bit 1 returns to the title.
     */
    void updateResult() throws Exception {
        idleCount++;
        if (idleCount > 3
                && ((keyPressed & 32) != 0 || (keyPressed & 1) != 0 || (keyReleased & 1) != 0)) {
            setScene(1);
        }
    }

    /**
     * The badge rows (48, 76 and 104 below panelY) match the rows where drawScoreBoard draws
     * score, kills and towers.
     */
    void paintResult(Graphics g, boolean focused) throws Exception {
        drawScoreBoard(g, 1, scoreValue, killCount, towerCount);
        int panelW = 132;
        int panelH = 128;
        int panelX = (screenWidth - panelW) / 2;
        int panelY = (screenHeight - panelH) / 2;
        resetClip(g);
        if (newScoreFlag) {
            g.drawImage(images[18], panelX + 4, panelY + 48, Graphics.TOP | Graphics.LEFT);
        }
        if (newVirusFlag) {
            g.drawImage(images[18], panelX + 4, panelY + 76, Graphics.TOP | Graphics.LEFT);
        }
        if (newLevelFlag) {
            g.drawImage(images[18], panelX + 4, panelY + 104, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Leaves when key bit 64 is pressed or bit 2048 is released.
     */
    void updateRecord() throws Exception {
        if ((keyPressed & 64) != 0 || (keyReleased & 2048) != 0) {
            openMenuAt(menuData, recordsNode);
            setScene(100);
        }
    }

    void paintRecord(Graphics g, boolean focused) throws Exception {
        drawScoreBoard(g, 0, bestScore, bestVirus, bestLevel);
    }

    /**
     * Builds a 132x128 panel centred on screen from strips of images[16], then draws four 16-px
     * banners 28 px apart. frame picks the heading (0 on the record screen, 1 on the result
     * screen), and rows 2..4 label the three values. Each value is drawn right-aligned at panelX +
     * 128, 16 px below its banner.
     */
    void drawScoreBoard(Graphics g, int frame, int score, int virus, int level) {
        int panelW = 132;
        int panelH = 128;
        int panelX = (screenWidth - panelW) / 2;
        int panelY = (screenHeight - panelH) / 2;
        paintMenuBg(g);
        drawPanel(g, panelX, panelY, 0, 1, 0);
        drawPanel(g, panelX, panelY, 5, 1, 1);
        drawPanel(g, panelX, panelY, 31, 1, 2);
        drawPanel(g, panelX, panelY, 6, 2, 3);
        drawPanel(g, panelX, panelY, 12, 3, 3);
        drawPanel(g, panelX, panelY, 19, 3, 3);
        drawPanel(g, panelX, panelY, 26, 3, 3);
        drawPanel(g, panelX, panelY, 29, 2, 3);
        drawBanner(g, panelX, panelY + 4, frame);
        drawBanner(g, panelX, panelY + 32, 2);
        drawBanner(g, panelX, panelY + 60, 3);
        drawBanner(g, panelX, panelY + 88, 4);
        drawNumber(g, score, panelX + 128, panelY + 48);
        drawNumber(g, virus, panelX + 128, panelY + 76);
        drawNumber(g, level, panelX + 128, panelY + 104);
    }

    /**
     * Draws digits right to left, 9 px each, ending at x; the do-while makes 0 print one digit.
     * For example, 305 draws 5 at x - 9, 0 at x - 18 and 3 at x - 27.
     */
    void drawNumber(Graphics g, int value, int x, int y) {
        do {
            x -= 9;
            int digit = value % 10;
            if (clipRect(g, x, y, 9, 10)) {
                g.drawImage(images[6], x - digit * 9, y, Graphics.TOP | Graphics.LEFT);
            }
            value /= 10;
        } while (value != 0);
    }

    /**
     * Shows row index of the 16-px rows in images[17] through a 132x16 clip.
     */
    void drawBanner(Graphics g, int x, int y, int index) {
        if (clipRect(g, x, y, 132, 16)) {
            g.drawImage(images[17], x, y - 16 * index, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Cuts a 132-px-wide strip from the panel sheet. The source offset is 4 * band and the height
     * is 4 * rows, drawn 4 * top below y.
     */
    void drawPanel(Graphics g, int x, int y, int top, int rows, int band) {
        int sourceY = 4 * band;
        int h = 4 * rows;
        int dy = y + 4 * top;
        if (clipRect(g, x, dy, 132, h)) {
            g.drawImage(images[16], x, dy - sourceY, Graphics.TOP | Graphics.LEFT);
        }
    }
}
