package com.jalrorel.game.revival2;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Vibrator;

import java.net.URLEncoder;
import java.util.Enumeration;

/**
 * The game canvas: the loop thread, the dialogs, the menus nothing else builds, the settings, the
 * scores and the sound.
 */
final class GameState extends PuzzleScreen implements Runnable {
    // Indexes into settings, in the order dialog 20 lists them (settingTexts).
    static final int soundIdx = 0;
    static final int musicIdx = 1;
    static final int vibrateIdx = 2;
    static final int minimapSetting = 3;
    // city icons on the map
    static final int cityIconsSetting = 4;
    // plain drawing mode for the map buffers
    static final int plainDrawSetting = 5;
    static final int animationSetting = 6;
    static final int optAutoEnd = 7;
    static final int optSlowMotion = 8;
    static final int optAutosave = 9;
    static final boolean[] settings = {true, true, true, true, true, false, true, false, false, true};
    private static final short[] settingTexts = {580, 581, 582, 583, 584, 585, 586, 587, 588, 589};
    static byte controlSetting;
    static byte speedSetting;
    static byte hintSetting;
    // highest campaign mission reached
    static byte maxLevel;
    static short[] nicknameCodes;
    static boolean musicOn = true;
    static boolean vibrationOn = true;

    // touch screen: larger touch areas and the touch panels
    static boolean largeScreenMode;
    // the overview map and its back buffer are kept
    static boolean doubleBuffered;
    static boolean portraitOnly = true;
    static boolean promptsDisabled;
    static boolean useNativeCommands;
    static boolean fullRepaint;
    static boolean panelPinned;
    static boolean tickerRestart;
    static boolean tickerFullClip;
    static int displayWidth = 176;
    static int displayHeight = 208;
    static int gridTouchWidth;
    static SoftKeyCommand leftCommand;
    static SoftKeyCommand rightCommand;
    static final boolean[] drawLock = new boolean[1];
    static int drawLockIndex;
    static ViewBase lastInfo;

    // Counters the loop advances. tick runs 1..24 (the first half shows blinking things),
    // elapsedSeconds counts seconds, idleTimer counts frames without a key (999999 restarts it).
    static int tick = 1;
    static long elapsedSeconds;
    static long tickerState;
    private static int tickerTimer;
    static int idleTimer = 999999;
    // the action code of the key held on the map and how many frames it is held
    static int eventCode = 999999;
    static int eventTimer;
    static boolean skipNextKey;
    private static int frames;
    static boolean running;
    static boolean paused;
    private static byte returnState;

    static boolean loading;
    static boolean loadingFinished;
    static boolean menuVisible;
    static boolean saveFinished;
    static boolean redrawNeeded;
    static short loadingTextId = 525;
    static byte loadSteps = 5;
    static byte loadStep;
    static byte barStyle;

    // difficulty 0..3 of the game being played, and the one chosen for the next free game
    static byte difficulty;
    static byte nextDifficulty;
    static final short[] baseScores = {100, 200, 300, 400, 500};
    static int starsWon;
    static int lastScore;
    static byte bonusTier;
    static byte tutorialDone;
    static byte freeGameWon;
    static String[] recordNames = {"---", "---", "---", "---", "---", "---", "---", "---", "---", "---"};
    static int[] recordScores = new int[10];
    static String scoreUrl = System.getProperty("revival2.scoreUrl", "http://127.0.0.1:8642/scores");
    private static final int GAME_ID = 2;
    static boolean retryEnabled = true;
    static boolean smsEnabled;
    static boolean pendingSave;
    static boolean inputActive;
    static int pollTicks;
    static boolean hasChecksum;
    static String smsNumber;
    static String smsPrefix;
    static String entryKey;
    static String entryText;
    static String recipient;
    static String recordName;
    static String extraText;
    static String offerText;
    static boolean writing;
    static boolean smsFailed;
    // integrity and licence results, negative when failed
    static final int[] slots = new int[4];
    // trial counters against baseCount + 40
    static final int[] logFreez = new int[4];
    static int baseCount;
    static final String[] counterKeys = {"tc0", "tc1", "tc2", "tc3"};

    static final LoopingMediaPlayer[] clips = new LoopingMediaPlayer[11];
    // the looping music
    static LoopingMediaPlayer soundPlayer;

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                step();
            }
            try {
                Thread.sleep(Math.max(10L, 50L - (System.currentTimeMillis() - start)));
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** One frame: keys, the screen's update, the counters and a repaint. */
    synchronized void step() {
        if (screenState == 0) {
            splash();
        }
        while (keyQueue.size() > 0) {
            int code = keyToCode(((Integer) keyQueue.elementAt(0)).intValue());
            keyQueue.removeElementAt(0);
            heldKey = code;
            eventCode = code;
            eventTimer = 0;
            idleTimer = 999999;
            dispatchKey(code);
        }
        if (keyDown) {
            keyRepeatCount++;
            eventTimer++;
        } else {
            heldKey = 999999;
            eventCode = 999999;
            eventTimer = 0;
        }
        if (sizeChanged) {
            sizeChanged = false;
            mapDirty = true;
            BattleController.repaintRequested = true;
            Cursor.needsRedraw = true;
            OptionMenu.needsRedraw = true;
        }
        switch (screenState) {
            case 1:
                BattleController.updateFrame();
                break;
            case 2:
                Cursor.update();
                break;
            case 3:
                OptionMenu.update();
                break;
            case 4:
                if (zoomStep != 0) {
                    zoomSize = Math.min(zoomSize + zoomStep, cellSize * 8);
                    if (zoomSize == cellSize * 8) {
                        zoomStep = 0;
                        mapDirty = true;
                    }
                }
                break;
        }
        advanceCounters();
        updateScreen();
    }

    private static void advanceCounters() {
        frames++;
        tick = tick % 24 + 1;
        if (frames % 20 == 0) {
            elapsedSeconds++;
            scoreBannerTime++;
        }
        idleTimer = idleTimer >= 999999 ? 0 : idleTimer + 1;
        // cursorColor pulses: bright at 0, dark at 12, bright again towards 24
        highlightPhase = (byte) ((highlightPhase + 1) % 24);
        // The ticker waits (1), scrolls (2), rests at its end (3) and starts again (4).
        tickerTimer++;
        if (tickerState == 1L && tickerTimer > 10 || tickerState == 3L && tickerTimer > 20) {
            tickerState = 4L;
            Cursor.scrollPos = 0;
        } else if (tickerState == 2L && Cursor.scrollPos >= Cursor.scrollLimit) {
            tickerState = 3L;
            tickerTimer = 0;
        } else if (tickerState != 1L && tickerState != 3L) {
            tickerTimer = 0;
        }
    }

    // Splash: even steps are the loop's work, odd ones are drawn by paintSplash.
    private static void splash() {
        if (splashStep == -2) {
            try {
                splashImage = GameImage.load("/dat/splash.png");
            } catch (Exception e) {
                // the splash is then drawn without its picture
            }
            splashStep = -1;
        } else if (splashStep == 0) {
            displayWidth = screenWidth;
            displayHeight = screenHeight;
            BattleController.layoutBoard();
            splashStep = 1;
        } else if (splashStep == 2) {
            openClips();
            splashStep = 3;
        } else if (splashStep == 4) {
            if (frames > 40) {
                splashStep = 5;
            }
        } else if (splashStep == 6) {
            splashImage = null;
            splashStep = 7;
            showMainMenu();
        }
    }

    private void dispatchKey(int code) {
        switch (screenState) {
            case 1:
                // a key that answered a target or tip prompt is not also a selection key
                boolean prompt = BattleController.targetingMode || BattleController.pickingDestination;
                BattleController.onKeyAction(code);
                if (screenState == 1) {
                    skipNextKey = prompt;
                    BattleController.handleKey(code);
                }
                break;
            case 2:
                Cursor.handleAction(code);
                break;
            case 3:
                OptionMenu.handleKey(code);
                break;
            case 4:
                starMapKey(code);
                break;
        }
    }

    private static void starMapKey(int code) {
        boolean zoomed = zoomSize != cellSize;
        if (zoomStep != 0) {
            return;
        }
        if (code == 12 || code == 14) {
            if (zoomed) {
                zoomSize = cellSize;
                mapDirty = true;
            } else {
                showMainMenu();
            }
        } else if (code == 10) {
            showTextInput((byte) 65, null, new short[]{121, 122}, (short) 578, "", 9, false, true);
        } else if (code == 5 || code == 11 || code == 13) {
            if (!zoomed) {
                generateSector(sectorSeeds[selectedColumn][selectedRow], true, -1);
                Cursor.curX = Cursor.targetX = mapX + cellSize * 4;
                Cursor.curY = Cursor.targetY = mapY + cellSize * 4;
                selectedStar = 0;
                zoomStep = Math.max(1, cellSize >> 1);
            } else {
                int previous = selectedStar;
                if (pickStar(Cursor.curX, Cursor.curY, true) != 0 && previous == selectedStar) {
                    startPlanet();
                }
                mapDirty = true;
            }
        } else if (setDirectionFromKey(code)) {
            int dx = GameData.directionVectors[0][direction];
            int dy = GameData.directionVectors[1][direction];
            if (zoomed) {
                Cursor.curX = Cursor.targetX = Math.max(mapX, Math.min(mapX + zoomSize, Cursor.curX + dx * 4));
                Cursor.curY = Cursor.targetY = Math.max(mapY, Math.min(mapY + zoomSize, Cursor.curY + dy * 4));
            } else {
                selectedColumn = (selectedColumn + dx + 8) % 8;
                selectedRow = (selectedRow + dy + 8) % 8;
                highlightPhase = 0;
            }
        }
    }

    /** Opens the star map of the free game, with the sector seeds made once per session. */
    static void openStarMap() {
        if (sectorSeeds == null) {
            sectorSeeds = new int[8][8];
            for (int column = 0; column < 8; column++) {
                for (int row = 0; row < 8; row++) {
                    sectorSeeds[column][row] = (column * 8 + row + 1) * 1000003;
                }
            }
        }
        cellSize = (Math.min(screenWidth, screenHeight - Util.charHeight * 3) - (mapX << 1)) / 8;
        zoomSize = cellSize;
        zoomStep = 0;
        hoverLabel = "";
        mapDirty = true;
        screenState = 4;
    }

    private static void startPlanet() {
        Util.planetNumber = Util.boardId = selectedStar;
        BattleController.missionIndex = 0;
        BattleController.stage = 1;
        // the player is 0 and moves first
        BattleController.turnIndex = 0;
        BattleController.currentPlayer = 0;
        BattleController.currentPlayerKey = BattleController.playerKeys[0];
        BattleController.chosenHumanPlayers.removeAllElements();
        BattleController.chosenHumanPlayers.addElement(new Byte((byte) 0));
        MenuHelper.runLoadAction((byte) 3);
    }

    /** Starts the loaded level: with place set the players are placed anew; brief shows the briefing. */
    static void startLevel(boolean place, boolean brief) {
        BattleController.initLevel(!place);
        redrawNeeded = false;
        overlayPending = false;
        BattleController.repaintRequested = true;
        BattleController.dirty = true;
        screenState = 1;
        playSound(BattleController.getVisibleSlots(), -1, 0);
        // the briefing (text mission + 12, as MenuHelper.showBriefing) scrolls the terrain picture made at
        // load; the map is drawn first, to lie under it
        if (brief && BattleController.missionIndex > 0) {
            instance.updateScreen();
            showMessage((byte) 39, new byte[]{23, 0}, (short) (BattleController.missionIndex + 12), null, new short[]{121},
                    (short) 184, style());
        }
    }

    void onLoadFinished() {
        overlayPending = false;
        // a restored game or a mission goes to the map; a save stays where it was
        if (loadingTextId != 527 && screenState != 3) {
            screenState = 1;
            // a game saved in a town holds no unit: selection mode takes up the next, as on leaving it
            if (BattleController.controlMode == 1 && BattleController.focusedUnit == null) {
                BattleController.cycleSelection();
            }
            playSound(BattleController.getVisibleSlots(), -1, 0);
        }
        BattleController.repaintRequested = true;
    }

    /** Draws the loading progress (Util.drawBar reads loadingTextId, loadStep and loadSteps). */
    void redraw() {
        if (redrawNeeded) {
            redrawNeeded = false;
            bottomOverlay = false;
            overlayPending = true;
            updateScreen();
        }
    }

    /** The computer players' turn box, drawn while they move. */
    static void drawDialog(Graphics g) {
        bottomOverlay = true;
        drawOverlay(g);
    }

    static void delay(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // the wait just ends early
        }
        instance.updateScreen();
    }

    /** Lets the map's overlays draw over the whole screen; all also rebuilds the map next frame. */
    static void repaint(Graphics g, boolean all) {
        g.setClip(0, 0, screenWidth, screenHeight);
        if (all) {
            BattleController.repaintRequested = true;
        }
    }

    /** Empties the key queue and forgets the held key. */
    static void clearKeys() {
        keyQueue.removeAllElements();
        instance.pendingKeys.removeAllElements();
        heldKey = 999999;
        eventCode = 999999;
    }

    /** The town screen of BattleController's pending site; readOnly as Cursor.enter takes it. */
    void openTown(boolean readOnly) {
        screenState = 2;
        Cursor.enter(readOnly);
        Cursor.needsRedraw = true;
    }

    /** Leaves the town for the map, whose soft keys then show what is left to do. */
    void leaveTown() {
        screenState = 1;
        // the town cleared the hovered unit: selection mode takes up the next unit, as after a move
        if (BattleController.controlMode == 1) {
            BattleController.cycleSelection();
        }
        BattleController.repaintRequested = true;
        playSound(BattleController.getVisibleSlots(), -1, 0);
    }

    /**
     * The right soft key ('#', key 12): back in the town, end of turn on the map once nothing is
     * left to move (shown is false otherwise).
     */
    static void paintSoftKeys(Graphics g, boolean shown) {
        if (shown) {
            OptionMenu.softKeys = new short[]{screenState == 2 ? (short) 122 : (short) 161};
            OptionMenu.drawSoftKeys(g, true, GameData.playerStats[BattleController.currentPlayer][16]);
        }
    }

    static void leftSoftAction() {
        if (BattleController.missionIndex > 0 && BattleController.missionIndex <= 46) {
            MenuHelper.showBriefing((short) 183);
        } else {
            BattleController.showStatistics(true);
        }
    }

    // ---- dialogs ----

    /** Opens a dialog, unless the licence prompt (dialog 89) shows: it stays until it is answered. */
    private static boolean open(byte id, byte[] icon, short[] soft, int style, int mode) {
        if (screenState == 3 && OptionMenu.menuId == 89) {
            return false;
        }
        OptionMenu.reset();
        if (screenState != 3) {
            returnState = screenState;
        }
        OptionMenu.menuId = id;
        OptionMenu.iconData = icon;
        OptionMenu.softKeys = soft;
        OptionMenu.style = style;
        OptionMenu.mode = (byte) mode;
        OptionMenu.itemHints = null;
        OptionMenu.titleId = 0;
        Cursor.setTooltip((short[]) null);
        return true;
    }

    private static void layoutDialog() {
        OptionMenu.layout();
        // a dialog is drawn whole, whatever the last screen left clipped
        Util.backGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenState = 3;
        heldKey = 999999;
    }

    static void showMessage(byte id, byte[] icon, short text, Object[] args, short[] soft, short title, int style) {
        if (!open(id, icon, soft, style, 0)) {
            return;
        }
        OptionMenu.setTitle(title);
        OptionMenu.titleId = text;
        OptionMenu.setBodyText(text, args);
        layoutDialog();
    }

    static void showMessage(byte id, byte[] icon, short text, Object[] args, short[] soft, short[] title, int style) {
        if (!open(id, icon, soft, style, 0)) {
            return;
        }
        OptionMenu.titleChars = title;
        OptionMenu.titleId = text;
        OptionMenu.setBodyText(text, args);
        layoutDialog();
    }

    /** A list that returns the chosen item's id as a Short. */
    static void showMenu(byte id, byte[] icon, short[] items, short[] title, short[] soft, int style) {
        showMenu(id, icon, items, title, soft, null, style);
    }

    static void showMenu(byte id, byte[] icon, short[] items, short[] title, short[] soft, short[][] hints, int style) {
        if (!open(id, icon, soft, style, 1)) {
            return;
        }
        OptionMenu.itemIds = items;
        OptionMenu.titleChars = title;
        OptionMenu.itemHints = hints;
        layoutDialog();
    }

    /** A list that returns the index, or with check boxes the states as "true;false;...". */
    static void showListMenu(byte id, boolean checks, byte[] icon, short[] items, Object[][] args, int[][] pictures,
                             boolean[] checked, short title, short[] soft, short[][] hints, int style) {
        if (!open(id, icon, soft, style, 2)) {
            return;
        }
        OptionMenu.hasChecks = checks;
        OptionMenu.checked = checked == null ? new boolean[items.length] : checked;
        OptionMenu.itemIds = items;
        OptionMenu.itemArgs = args;
        OptionMenu.itemPictures = pictures;
        OptionMenu.itemHints = hints;
        OptionMenu.setTitle(title);
        OptionMenu.titleId = title;
        layoutDialog();
    }

    /** The character grid; fullCharset gives the letters of text 554/555, otherwise digits. */
    static void showTextInput(byte id, byte[] icon, short[] soft, short title, String text, int max, boolean fullCharset,
                              boolean keepText) {
        if (!open(id, icon, soft, style(), 3)) {
            return;
        }
        OptionMenu.inputText = keepText && text != null ? text : "";
        OptionMenu.maxInputLength = max;
        OptionMenu.fullCharset = fullCharset;
        OptionMenu.columns = fullCharset ? 8 : 5;
        OptionMenu.setTitle(title);
        OptionMenu.titleId = title;
        layoutDialog();
        gridTouchWidth = OptionMenu.listW;
    }

    private static int style() {
        return screenState == 1 || screenState == 2 ? GameData.playerStats[BattleController.currentPlayer][16] : 0;
    }

    /**
     * Closes the dialog and hands its result on: the town's own dialogs to Cursor, the menus built
     * here to menuChoice, everything else to Placement. When nothing new opens, play resumes.
     */
    static void finish() {
        byte id = OptionMenu.menuId;
        OptionMenu.storeSelection(OptionMenu.selected, false);
        Cursor.setTooltip((short[]) null);
        screenState = returnState;
        boolean opened;
        if (id == 50 || id == 56 || id == 60 || id == 65 || id == 72 || id == 74 || id == 75 || id == 37 || id == 52
                || id == 77 || id == 78) {
            opened = menuChoice(id, OptionMenu.result);
        } else if (returnState == 0 && id == 20) {
            // the options of the main menu: no game is loaded for Placement to redraw
            applySettings();
            musicOn = settings[musicIdx];
            vibrationOn = settings[vibrateIdx];
            MenuHelper.saveOptions();
            opened = false;
        } else if (returnState == 2 && townDialog(id)) {
            opened = Cursor.handleChoice();
        } else {
            opened = Placement.handleDialogResult();
        }
        if (!opened && screenState == 0) {
            showMainMenu();
        } else if (!opened) {
            // the closed dialog's touch areas answer no more; the map and the town set their own
            resetTouchAreas();
            BattleController.repaintRequested = true;
            Cursor.needsRedraw = true;
            mapDirty = true;
        }
    }

    // the dialogs the town opens itself, which Cursor.handleChoice answers
    private static boolean townDialog(byte id) {
        switch (id) {
            case 1: case 5: case 6: case 7: case 8: case 9: case 10: case 11: case 12: case 13:
            case 25: case 26: case 34: case 51: case 62:
                return true;
        }
        return false;
    }

    private static boolean menuChoice(byte id, Object result) {
        int index = result instanceof String && ((String) result).length() > 0 && id != 74
                ? Integer.parseInt((String) result) : -1;
        switch (id) {
            case 50:
                return mainMenuChoice(result == null ? 0 : ((Short) result).shortValue());
            case 56:
                if (index < 0) {
                    showMainMenu();
                    return true;
                }
                Util.boardId = index + 1;
                BattleController.missionIndex = (byte) (index + 1);
                BattleController.stage = 1;
                BattleController.turnIndex = 0;
                BattleController.chosenHumanPlayers.removeAllElements();
                BattleController.chosenHumanPlayers.addElement(new Byte((byte) 0));
                MenuHelper.runLoadAction((byte) 2);
                startLevel(false, true);
                return true;
            case 60:
                if (index < 0) {
                    showMainMenu();
                } else {
                    nextDifficulty = (byte) index;
                    openStarMap();
                }
                return true;
            case 65:
                if (index > 0) {
                    selectedStar = index;
                    BattleController.seedGameParams(index);
                    startPlanet();
                } else {
                    openStarMap();
                }
                return true;
            case 72:
                // custom missions are 47 up to the largest byte, 127
                if (index <= 0 || index > 81) {
                    showMainMenu();
                    return true;
                }
                Util.boardId = 46 + index;
                BattleController.missionIndex = (byte) (46 + index);
                BattleController.stage = 1;
                MenuHelper.runLoadAction((byte) 5);
                startLevel(false, true);
                return true;
            case 74:
                if (result == null || "".equals(result)) {
                    return afterScore();
                }
                playerName = (String) result;
                MenuHelper.saveOptions();
                int[] stats = RemoteScores.fetchPlayerStats(scoreUrl, GAME_ID, playerName, String.valueOf(Util.boardId), lastScore);
                if (stats == null) {
                    showMessage((byte) 75, null, (short) 591, null, new short[]{121}, (short) 195, 0);
                } else {
                    showMessage((byte) 75, null, (short) 590, new Object[]{new Integer(stats[0]), new Integer(stats[1]),
                            new Integer(stats[2]), new Integer(stats[3])}, new short[]{121}, (short) 195, 0);
                }
                return true;
            case 75:
                return afterScore();
            case 77:
                if (String.valueOf(121).equals(result)) {
                    String[] names = new String[10];
                    int[] scores = new int[10];
                    int count = RemoteScores.fetchTextScores(scoreUrl, GAME_ID, "scores", 10, 0, 0, 0, names, scores);
                    showScores((byte) 78, names, scores, count, (short) 577, new short[]{121});
                } else {
                    showMainMenu();
                }
                return true;
            default:
                // 37, 52, 78: the text screens of the main menu
                showMainMenu();
                return true;
        }
    }

    // After the score was offered: what dialog 98 does when it is refused.
    private static boolean afterScore() {
        OptionMenu.menuId = 98;
        OptionMenu.result = String.valueOf(132);
        return Placement.handleDialogResult();
    }

    private static boolean mainMenuChoice(short item) {
        switch (item) {
            case 561: {
                int count = Math.max(1, Math.min(46, maxLevel));
                short[] ids = new short[count];
                for (int i = 0; i < count; i++) {
                    ids[i] = (short) (i + 13);
                }
                showListMenu((byte) 56, false, null, ids, null, null, null, (short) 561, new short[]{121, 122}, null, 0);
                return true;
            }
            case 562:
                showListMenu((byte) 60, false, null, new short[]{570, 571, 572, 573}, null, null, null, (short) 569,
                        new short[]{121, 122}, null, 0);
                return true;
            case 438:
                if (!Placement.showLoadList((byte) 23, (short) 192, 0)) {
                    showMainMenu();
                }
                return true;
            case 563:
                showOptionsMenu();
                return true;
            case 564:
                showScores((byte) 77, recordNames, recordScores, recordNames.length, (short) 564, new short[]{121, 122});
                return true;
            case 565:
                showMessage((byte) 37, null, (short) 574, null, new short[]{121}, (short) 565, 0);
                return true;
            case 566:
                showMessage((byte) 52, null, (short) 575, new Object[]{AppLifecycle.getManifestValue("versionName")},
                        new short[]{121}, (short) 566, 0);
                return true;
            case 568:
                showTextInput((byte) 72, null, new short[]{121, 122}, (short) 579, "", 3, false, true);
                return true;
            case 567:
                Main.app.exit();
                return true;
        }
        showMainMenu();
        return true;
    }

    private static void showScores(byte id, String[] names, int[] scores, int count, short title, short[] soft) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(i + 1).append(". ").append(names[i]).append(' ').append(scores[i]).append('_');
        }
        showMessage(id, null, (short) 576, new Object[]{text.toString()}, soft, title, 0);
    }

    /** Dialog 20: the settings as a check list; Placement hands the result to applySettings. */
    static void showOptionsMenu() {
        boolean[] checked = new boolean[settings.length];
        System.arraycopy(settings, 0, checked, 0, settings.length);
        showListMenu((byte) 20, true, null, settingTexts, null, null, checked, (short) 563, new short[]{121, 122}, null,
                style());
    }

    /** Takes dialog 20's "true;false;..." result into settings. */
    static void applySettings() {
        if (OptionMenu.result instanceof String) {
            String[] values = Util.split((String) OptionMenu.result, ';');
            for (int i = 0; i < settings.length && i < values.length; i++) {
                settings[i] = "true".equals(values[i]);
            }
        }
    }

    /** The main menu, list 50. */
    static void showMainMenu() {
        screenState = 0;
        stopSound();
        boolean custom = false;
        try {
            RecordStore store = RecordStore.open("missions", false);
            custom = store.getNumRecords() > 0;
            store.close();
        } catch (Exception e) {
            // no custom missions
        }
        short[] items = custom ? new short[]{561, 562, 568, 438, 563, 564, 565, 566, 567}
                : new short[]{561, 562, 438, 563, 564, 565, 566, 567};
        showMenu((byte) 50, null, items, Util.getText((short) 560), new short[]{121}, 0);
    }

    /** Dialog 4, the game menu of the map and the town. */
    static void showPauseMenu() {
        if (screenState != 1 && screenState != 2) {
            return;
        }
        boolean mission = BattleController.missionIndex > 0;
        short[] items = SmsUtil.isSupported()
                ? new short[]{348, 343, 345, mission ? (short) 346 : (short) 498, 347, 353, 354, 355, 563, 352}
                : new short[]{348, 343, 345, mission ? (short) 346 : (short) 498, 347, 353, 355, 563, 352};
        showMenu((byte) 4, null, items, Util.getText((short) 339), new short[]{121, 122}, style());
    }

    /** Text 347: the summary of the game so far. */
    static void showSummary(int style) {
        showMessage((byte) 0, null, (short) 576, new Object[]{BattleController.buildStatSummary()}, new short[]{121},
                (short) 347, style);
    }

    /** Leaves the game being played. */
    static void clearState() {
        stopSound();
        clearKeys();
        BattleController.finished = true;
        System.gc();
    }

    /** After a finished game: a free game goes back to its star map. */
    static void returnToStarMap() {
        stopSound();
        if (isStarMapGame(Util.boardId)) {
            openStarMap();
        }
    }

    /** True when the finished game was played on a star of the star map. */
    static boolean isStarMapGame(int board) {
        return BattleController.missionIndex == 0 && board != 0;
    }

    /** The load list shows only readable slots; this maps its index to the saveN slot (1-based). */
    static byte slotForListIndex(Object result) {
        int wanted = Integer.parseInt((String) result);
        RecordStore store = null;
        try {
            store = RecordStore.open("option", false);
            for (int slot = 0; slot <= 3; slot++) {
                try {
                    if (store.getRecord(slot + 2) != null && wanted-- == 0) {
                        return (byte) (slot + 1);
                    }
                } catch (Exception e) {
                    // an unreadable slot is not listed
                }
            }
        } catch (Exception e) {
            // no slots
        } finally {
            Util.closeStore(store);
        }
        return (byte) (wanted + 1);
    }

    static void dismiss(ViewBase info) {
        if (lastInfo == info) {
            lastInfo = null;
            DisplayManager.setDisplayable(instance);
        }
    }

    static void resetEntry() {
        extraText = null;
    }

    // ---- scores ----

    /** Keeps the best score of a board (a star or a mission) and enters it in the local table. */
    static void postScore(int board, int value) {
        Integer key = new Integer(board);
        Short best = (Short) starScores.get(key);
        if (best == null || best.shortValue() < value) {
            starScores.put(key, new Short((short) value));
        }
        MenuHelper.savePlanetData();
        lastScore = value;
        int place = recordScores.length;
        while (place > 0 && (recordScores[place - 1] < value || "---".equals(recordNames[place - 1]))) {
            place--;
        }
        if (place < recordScores.length) {
            System.arraycopy(recordScores, place, recordScores, place + 1, recordScores.length - place - 1);
            System.arraycopy(recordNames, place, recordNames, place + 1, recordNames.length - place - 1);
            recordScores[place] = value;
            recordNames[place] = playerName;
            MenuHelper.saveRecords();
        }
    }

    /** score: the stars won on the star map; the first one raises the rank to 4, which is kept. */
    static void updateBest() {
        starsWon = 0;
        for (Enumeration keys = starScores.keys(); keys.hasMoreElements(); ) {
            Object key = keys.nextElement();
            if (((Integer) key).intValue() > 1000000 && ((Short) starScores.get(key)).shortValue() > 0) {
                starsWon++;
            }
        }
        if (starsWon > 0 && rankLevel < 4) {
            rankLevel = 4;
            MenuHelper.saveOptions();
        }
    }

    /** The score upload's encoding: each byte xor a running key, written as two hex digits. */
    static byte[] scramble(byte[] data) {
        byte[] out = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int value = (data[i] ^ (i * 31 + 7)) & 0xFF;
            out[i * 2] = (byte) "0123456789abcdef".charAt(value >> 4);
            out[i * 2 + 1] = (byte) "0123456789abcdef".charAt(value & 15);
        }
        return out;
    }

    static String toUrlParam(String text) {
        try {
            return "?data=" + URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            return "?data=" + text;
        }
    }

    // ---- sound ----

    /**
     * Opens every clip, at the splash and again after Exit; the game checks for a loaded clip
     * before it plays one.
     */
    static void openClips() {
        for (int n = 0; n < clips.length; n++) {
            clip(n);
        }
    }

    private static LoopingMediaPlayer clip(int n) {
        if (clips[n] == null) {
            try (AssetFileDescriptor file = AppCtrl.context.getAssets().openFd("dat/s" + n + ".wav")) {
                clips[n] = new LoopingMediaPlayer(AppCtrl.appcontrol, file);
            } catch (Exception e) {
                // a clip that cannot be opened stays silent
            }
        }
        return clips[n];
    }

    /** Plays sound clip n times times (-1 loops) when sound is on. */
    static void loadSound(int n, int times) {
        LoopingMediaPlayer player = settings[soundIdx] ? clip(n) : null;
        if (player != null && player != soundPlayer) {
            player.setLoopCount(times);
        }
    }

    /** Plays music track n times (-1 loops) when music is on, and vibrates vibrateMs when vibration is on. */
    static void playSound(int track, int times, int vibrateMs) {
        if (vibrationOn && settings[vibrateIdx] && vibrateMs > 0) {
            try {
                ((Vibrator) AppCtrl.context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(vibrateMs);
            } catch (Exception e) {
                // no vibrator
            }
        }
        LoopingMediaPlayer player = musicOn && settings[musicIdx] ? clip(track) : null;
        if (player == null) {
            stopSound();
        } else if (player != soundPlayer || !player.isPlaying()) {
            stopSound();
            soundPlayer = player;
            player.setLoopCount(times);
        }
    }

    static void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stopped = true;
            try {
                soundPlayer.pause();
            } catch (Exception e) {
                // not started yet
            }
            soundPlayer = null;
        }
    }
}
