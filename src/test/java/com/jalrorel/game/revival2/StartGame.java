package com.jalrorel.game.revival2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the game from AppCtrl, sends each step of -Dsteps and writes
 * the screen as a PNG into -Dshots after the start and after each step, once the game has taken
 * the step's keys and drawn a frame after them. It fails when the game thread throws or when the
 * last shot is one plain colour.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    private static final String[][] KEYS = {
            {"*", "17"}, {"#", "18"}, {"soft-left", "1"}, {"soft-right", "2"}, {"back", "4"},
            {"menu", "82"}, {"up", "19"}, {"down", "20"}, {"left", "21"}, {"right", "22"},
            {"fire", "23"}};
    private static volatile Throwable thrown;

    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("size", "240x320").split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        File shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();
        // statics outlive a test in Robolectric's sandbox: a loop left running ends, and the app starts anew
        GameState.running = false;
        Thread.sleep(120);
        PuzzleScreen.instance = null;
        PuzzleScreen.screenState = 0;
        PuzzleScreen.splashStep = -2;
        PuzzleScreen.keyQueue.removeAllElements();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        thrown = null;
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown = e);
        try {
            RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-mdpi");
            Robolectric.buildActivity(AppCtrl.class).setup();
            MidletView view = AppCtrl.midletview;
            view.surfaceCreated(view.getHolder());
            view.surfaceChanged(view.getHolder(), 0, width, height);
            pause(500);
            settle();
            shot(view, new File(shots, "00-start.png"));
            String[] steps = System.getProperty("steps", "wait").split(",");
            for (int i = 0; i < steps.length; i++) {
                step(view, steps[i].trim());
                settle();
                shot(view, new File(shots, String.format("%02d-%s.png", i + 1, steps[i].trim().replaceAll("[^A-Za-z0-9]+", "_"))));
            }
            int[] pixels = new int[width * height];
            synchronized (view) {
                view.screen.getPixels(pixels, 0, width, 0, 0, width, height);
            }
            assertTrue("the last shot is one plain colour", Arrays.stream(pixels).distinct().count() > 1);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    private static void step(MidletView view, String step) throws InterruptedException {
        if (step.startsWith("wait")) {
            pause(step.startsWith("wait:") ? Integer.parseInt(step.substring(5)) : 500);
        } else if (step.startsWith("tap:")) {
            String[] at = step.substring(4).split("x");
            touch(view, MotionEvent.ACTION_DOWN, at);
            touch(view, MotionEvent.ACTION_UP, at);
        } else if (step.startsWith("drag:")) {
            String[] from = step.split(":")[1].split("x");
            String[] to = step.split(":")[2].split("x");
            touch(view, MotionEvent.ACTION_DOWN, from);
            // four moves, each a quarter of the way
            for (int i = 1; i <= 4; i++) {
                touch(view, MotionEvent.ACTION_MOVE, new String[]{
                        "" + (Integer.parseInt(from[0]) + (Integer.parseInt(to[0]) - Integer.parseInt(from[0])) * i / 4),
                        "" + (Integer.parseInt(from[1]) + (Integer.parseInt(to[1]) - Integer.parseInt(from[1])) * i / 4)});
            }
            touch(view, MotionEvent.ACTION_UP, to);
        } else if (step.startsWith("hold:")) {
            int code = code(step.split(":")[1]);
            key(view, KeyEvent.ACTION_DOWN, code);
            pause(Integer.parseInt(step.split(":")[2]));
            key(view, KeyEvent.ACTION_UP, code);
        } else {
            int code = code(step);
            key(view, KeyEvent.ACTION_DOWN, code);
            key(view, KeyEvent.ACTION_UP, code);
        }
    }

    private static int code(String step) {
        int code = step.length() == 1 && Character.isDigit(step.charAt(0)) ? KeyEvent.KEYCODE_0 + step.charAt(0) - '0' : -1;
        for (String[] key : KEYS) {
            if (key[0].equals(step)) {
                code = Integer.parseInt(key[1]);
            }
        }
        if (code == -1) {
            throw new IllegalArgumentException("unknown step " + step);
        }
        return code;
    }

    // A press waits first until the game takes keys; each key or touch then waits for the loop to take it.
    private static void key(MidletView view, int action, int code) throws InterruptedException {
        if (action == KeyEvent.ACTION_DOWN) {
            ready();
        }
        view.dispatchKeyEvent(new KeyEvent(action, code));
        settle();
    }

    private static void touch(MidletView view, int action, String[] at) throws InterruptedException {
        if (action == MotionEvent.ACTION_DOWN) {
            ready();
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
        settle();
    }

    // Keys sent during the splash, or while the map is busy or its dialog opens or closes, are dropped
    // (PuzzleScreen.keyPressed): waits, 20 s at most, until the game takes them.
    private static void ready() throws InterruptedException {
        for (int i = 0; i < 400 && GameState.running && thrown == null && (PuzzleScreen.screenState == 0
                || PuzzleScreen.screenState == 1 && (BattleController.busy || BattleController.advancingTurn
                || BattleController.stepFrame > 0 || BattleController.attackAnimating || BattleController.duelAnimating)); i++) {
            pause(50);
        }
    }

    // Waits, 20 s at most each, until the loop has taken the queued keys and then run and drawn one
    // whole frame (GameState.step holds the game's lock and counts GameState.tick).
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 2000 && GameState.running && thrown == null && !PuzzleScreen.keyQueue.isEmpty(); i++) {
            pause(10);
        }
        int tick = frame();
        for (int i = 0; i < 2000 && GameState.running && thrown == null && frame() == tick; i++) {
            pause(10);
        }
        if (thrown != null) {
            throw new AssertionError("the game thread threw", thrown);
        }
    }

    private static int frame() {
        synchronized (PuzzleScreen.instance) {
            return GameState.tick;
        }
    }

    // Lets the game thread run and the main looper's clock and tasks move on by the same time.
    private static void pause(int millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void shot(MidletView view, File file) throws IOException {
        synchronized (view) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                view.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        assertTrue(file.length() > 0);
    }
}
