package com.jalrorel.game.revival2;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: starts the game from AppCtrl on a 240x320 screen as the program does, stops the
 * loop's own thread and then runs the loop frame by frame, so that keys and taps go in through the
 * view and every frame is one GameState.step().
 */
final class GameHarness {
    static MidletView view;
    static GameState game;
    static ActivityController<AppCtrl> activity;

    /** Starts the app and runs frames until the main menu (list 50) shows. */
    static void start() throws InterruptedException {
        start(240, 320);
    }

    /** The same on a width x height screen. */
    static void start(int width, int height) throws InterruptedException {
        // statics outlive a test in Robolectric's sandbox: the app starts anew
        PuzzleScreen.instance = null;
        PuzzleScreen.screenState = 0;
        PuzzleScreen.splashStep = -2;
        PuzzleScreen.keyQueue.removeAllElements();
        Main.music = -1;
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-mdpi");
        activity = Robolectric.buildActivity(AppCtrl.class).setup();
        GameState.running = false;
        Thread.sleep(120);
        view = AppCtrl.midletview;
        game = (GameState) PuzzleScreen.instance;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, width, height);
        for (int i = 0; i < 400 && !(PuzzleScreen.screenState == 3 && OptionMenu.menuId == 50); i++) {
            frames(1);
        }
    }

    /** Exit from the main menu, then a new activity in the same process, on a 240x320 view. */
    static void exitAndCreateAgain() {
        while (OptionMenu.selected != 0) {
            keys("2");
        }
        key(KeyEvent.KEYCODE_BACK);
        org.junit.Assert.assertFalse(GameState.running);
        Robolectric.buildActivity(AppCtrl.class).setup();
        view = AppCtrl.midletview;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 240, 320);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            game.step();
        }
    }

    /** Presses and releases an Android key (KeyEvent.KEYCODE_*) and runs two frames. */
    static void key(int androidCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidCode));
        frames(1);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidCode));
        frames(1);
    }

    /** Holds an Android key down for count frames, then releases it (the map's long '*' and '#'). */
    static void hold(int androidCode, int count) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, androidCode));
        frames(count);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, androidCode));
        frames(1);
    }

    /** Presses keypad keys in turn: digits, '*' and '#'. */
    static void keys(String keys) {
        for (char c : keys.toCharArray()) {
            key(c == '*' ? KeyEvent.KEYCODE_STAR : c == '#' ? KeyEvent.KEYCODE_POUND : KeyEvent.KEYCODE_0 + c - '0');
        }
    }

    /** Picks an item of the open menu or list by its text id with the keys 2, 8 and 5 (the menu remembers its last choice). */
    static void choose(int item) {
        for (int i = 0; i < 20 && OptionMenu.selected > 0; i++) {
            keys("2");
        }
        for (int i = 0; i < 20 && OptionMenu.itemIds[OptionMenu.selected] != item; i++) {
            keys("8");
        }
        keys("5");
    }

    static void tap(int x, int y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        frames(1);
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        frames(1);
    }

    /** Main menu, Free game, its first difficulty: the game on the star under the pointer. */
    static void startFreeGame() {
        choose(562);
        keys("55");
        frames(30);
        keys("55");
        frames(3);
        org.junit.Assert.assertEquals(1, PuzzleScreen.screenState);
    }

    /** Main menu, Campaign, the first mission, past its briefing to the map. */
    static void startMission() {
        startMission(1);
    }

    /** Main menu, Campaign, the given mission (of those that maxLevel opens), past its briefing to the map. */
    static void startMission(int mission) {
        choose(561);
        while (OptionMenu.selected != mission - 1) {
            keys(OptionMenu.selected < mission - 1 ? "8" : "2");
        }
        for (int i = 0; i < 10 && PuzzleScreen.screenState != 1; i++) {
            keys("5");
            frames(5);
        }
        org.junit.Assert.assertEquals(1, PuzzleScreen.screenState);
    }
}
