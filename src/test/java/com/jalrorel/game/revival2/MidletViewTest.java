package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MidletViewTest {
    static class Probe extends GameCanvas {
        final List<Integer> keys = new ArrayList<>();

        @Override
        public void paint(Graphics g) {
            g.setColor(0x00FF00);
            g.fillRect(0, 0, 10, 10);
        }

        @Override
        protected void keyPressed(int keyCode) {
            keys.add(keyCode);
        }

        @Override
        protected void keyReleased(int keyCode) {
            keys.add(-1000 - keyCode);
        }
    }

    @Test
    public void keysReachTheCurrentCanvasMapped() {
        Robolectric.buildActivity(AppCtrl.class).setup();
        // the game's own loop, started or started again by the activity, stays out of this test
        GameState.running = false;
        Probe probe = new Probe();
        DisplayManager.setDisplayable(probe);
        MidletView view = AppCtrl.midletview;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_5));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SOFT_LEFT));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals(List.of(53, -1053, -20, 1048570, -59), probe.keys);
        assertEquals(1, probe.gameActionOf(-59));
    }

    @Test
    public void repaintPaintsTheCanvasOnTheScreen() {
        Robolectric.buildActivity(AppCtrl.class).setup();
        // the game's own loop, started or started again by the activity, stays out of this test
        GameState.running = false;
        Probe probe = new Probe();
        DisplayManager.setDisplayable(probe);
        MidletView view = AppCtrl.midletview;
        view.surfaceCreated(view.getHolder());
        view.surfaceChanged(view.getHolder(), 0, 240, 320);
        probe.requestRepaint();
        assertEquals(240, ViewBase.getScreenWidth());
        assertEquals(0xFF00FF00, view.screen.getPixel(9, 9));
        assertEquals(0, view.screen.getPixel(10, 10));
    }
}
