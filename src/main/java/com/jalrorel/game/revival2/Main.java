package com.jalrorel.game.revival2;

/** The application: the MIDlet-style lifecycle that AppCtrl starts. */
final class Main extends AppLifecycle {
    static Main app;
    // the music track that played when the app was paused, or -1
    static int music = -1;

    Main() {
        app = this;
    }

    /**
     * The first start makes the canvas, shows it, loads the stored options, trial counters, records
     * and star scores, runs the integrity and licence checks and starts the game thread. A later
     * start shows the running game again, resumes its loop and plays again the music that a pause
     * stopped.
     */
    @Override
    protected void onStart() {
        if (PuzzleScreen.instance == null) {
            GameState game = new GameState();
            MenuHelper.state = game;
            Cursor.game = game;
            OptionMenu.gameState = game;
            BattleController.boardView = game;
            GameState.largeScreenMode = AppCtrl.context.getResources().getConfiguration().touchscreen
                    != android.content.res.Configuration.TOUCHSCREEN_NOTOUCH;
            GameState.doubleBuffered = GameState.largeScreenMode;
            DisplayManager.setDisplayable(game);
            MenuHelper.loadOptions();
            MenuHelper.loadRecords();
            MenuHelper.loadPlanetData();
            MenuHelper.loadCounters();
            if (GameState.nicknameCodes != null && GameState.nicknameCodes.length > 0) {
                GameState.playerName = Util.joinText(GameState.nicknameCodes);
            }
            GameState.musicOn = GameState.settings[GameState.musicIdx];
            GameState.vibrationOn = GameState.settings[GameState.vibrateIdx];
            GameState.offerText = Util.getString((short) 595);
            GameState.slots[0] = OptionMenu.verifyEntry(this, GameData.settings, (short) 552, 712);
            GameState.slots[1] = OptionMenu.verifyPlatform(this, GameData.settings, (short) 552, 712);
            GameState.slots[2] = PuzzleScreen.verify(AppCtrl.context.getPackageName()) ? tick() : -tick();
            GameState.slots[3] = SmsUtil.isSupported() ? tick() : -tick();
            GameState.running = true;
            new Thread(game).start();
        } else {
            // after Exit the clips are opened again, as by the splash, and the loop runs again
            AppCtrl.currentCanvas.show();
            if (!GameState.running) {
                GameState.openClips();
                GameState.running = true;
                new Thread((GameState) PuzzleScreen.instance).start();
            }
        }
        GameState.paused = false;
        // the music that the pause stopped plays again, unless music is off
        if (music >= 0) {
            GameState.playSound(music, -1, 0);
        }
        music = -1;
    }

    /**
     * Android's pause: the loop stops stepping, the music stops until the app comes back and the
     * trial counters are stored.
     */
    @Override
    protected void onPause() {
        GameState.paused = true;
        music = GameState.soundPlayer == null ? -1
                : java.util.Arrays.asList(GameState.clips).indexOf(GameState.soundPlayer);
        GameState.stopSound();
        MenuHelper.saveCounters();
    }

    @Override
    protected void onStop() {
        GameState.running = false;
        GameState.stopSound();
        MenuHelper.saveCounters();
        for (int i = 0; i < GameState.clips.length; i++) {
            if (GameState.clips[i] != null) {
                GameState.clips[i].release();
                GameState.clips[i] = null;
            }
        }
    }

    void exit() {
        MenuHelper.saveOptions();
        exitApp();
    }

    /** A positive time stamp in tenths of a second; a failed check stores it negated. */
    static int tick() {
        return (int) (System.currentTimeMillis() / 100L % 100000000L) + 1;
    }

    static byte[] byteBlockA = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101
    };

    static byte[] byteBlockB = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114
    };
    static byte[] byteBlockC = new byte[]
    {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110
    };
    static byte[] byteBlockD = new byte[]
    {
        77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75
    };
    static byte[] byteBlockE = new byte[]
    {
        109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109
    };
    static byte[] byteBlockF = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110
    };
    static byte[] byteBlockG = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67
    };
    static byte[] byteBlockH = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101
    };
    static byte[] byteBlockI = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76
    };
    static byte[] byteBlockJ = new byte[]
    {
        77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80
    };
    static byte[] byteBlockK = new byte[]
    {
        47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70
    };
    static byte[] byteBlockL = new byte[]
    {
        102, 105, 108, 101, 58, 47, 47
    };
    static byte[] byteBlockM = new byte[]
    {
        104, 116, 116, 112, 58, 47, 47
    };
    static byte[] byteBlockN = new byte[]
    {
        104, 116, 116, 112, 115, 58, 47, 47
    };
}
