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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the game from AppCtrl, sends each step of -Dsteps and writes
 * the screen as a PNG into -Dshots after the start and after each step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {
    private static final String[][] KEYS = {
            {"*", "17"}, {"#", "18"}, {"soft-left", "1"}, {"soft-right", "2"}, {"back", "4"},
            {"menu", "82"}, {"up", "19"}, {"down", "20"}, {"left", "21"}, {"right", "22"},
            {"fire", "23"}};

    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("size", "240x320").split("x");
        int width = Integer.parseInt(size[0]);
        int height = Integer.parseInt(size[1]);
        File shots = new File(System.getProperty("shots", "target/shots"));
        shots.mkdirs();
        RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp-mdpi");
        Robolectric.buildActivity(AppCtrl.class).setup();
        MidletView view = AppCtrl.midletview;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, width, height);
        pause(500);
        shot(view, new File(shots, "00-start.png"));
        String[] steps = System.getProperty("steps", "wait").split(",");
        for (int i = 0; i < steps.length; i++) {
            step(view, steps[i].trim());
            shot(view, new File(shots, String.format("%02d-%s.png", i + 1, steps[i].trim().replaceAll("[^A-Za-z0-9]+", "_"))));
        }
    }

    private static void step(MidletView view, String step) throws InterruptedException {
        if (step.startsWith("wait")) {
            pause(step.startsWith("wait:") ? Integer.parseInt(step.substring(5)) : 500);
        } else if (step.startsWith("tap:")) {
            String[] at = step.substring(4).split("x");
            touch(view, MotionEvent.ACTION_DOWN, at);
            touch(view, MotionEvent.ACTION_UP, at);
            pause(200);
        } else {
            int code = step.length() == 1 && Character.isDigit(step.charAt(0)) ? KeyEvent.KEYCODE_0 + step.charAt(0) - '0' : -1;
            for (String[] key : KEYS) {
                if (key[0].equals(step)) {
                    code = Integer.parseInt(key[1]);
                }
            }
            if (code == -1) {
                throw new IllegalArgumentException("unknown step " + step);
            }
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            pause(100);
            view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            pause(200);
        }
    }

    private static void touch(MidletView view, int action, String[] at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, Float.parseFloat(at[0]), Float.parseFloat(at[1]), 0));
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
