/*
 * Drives the app through GameHarness and reads the view's rendered bitmap to check that the help
 * text scrolls, that a landscape surface shows the centred rotation warning until portrait
 * returns, and that a cheat typed on the map adds gold. Each test starts the app again, so no
 * state carries over between tests.
 */
package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoScreensTest {
    /**
     * Copies the view's bitmap into an array in row order, so pixel (x, y) sits at y * width + x.
     */
    private static int[] pixels() {
        Bitmap screen = GameHarness.view.screen;
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getPixels(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        return pixels;
    }

    /** How many rows the picture b stands above where it stood in a (0 when it did not move up). */
    private static int rowsMovedUp(int[] a, int[] b) {
        for (int dy = 1; dy < 160; dy++) {
            boolean moved = true;
            boolean inked = false;
            for (int i = 100 * 240; i < 160 * 240 && moved; i++) {
                moved = b[i] == a[i + dy * 240];
                // A band of one colour matches at any shift, so a match counts only if the band
                // holds some other colour too.
                inked |= b[i] != b[100 * 240];
            }
            if (moved && inked) {
                return dy;
            }
        }
        return 0;
    }

    /**
     * Counts the positions where the two arrays agree, over the shorter length.
     */
    private static int same(int[] a, int[] b) {
        int same = 0;
        for (int i = 0; i < a.length && i < b.length; i++) {
            same += a[i] == b[i] ? 1 : 0;
        }
        return same;
    }

    @Test
    public void longHelpTextScrollsAndClosesBackToTheMenu() throws Exception {
        GameHarness.start();
        GameHarness.choose(565);
        assertEquals(3, PuzzleScreen.screenState);
        assertEquals(37, OptionMenu.menuId);
        assertEquals(0, OptionMenu.selected);
        int[] top = pixels();
        GameHarness.keys("8");
        assertEquals(1, OptionMenu.selected);
        // the text stands one row higher
        assertTrue(rowsMovedUp(top, pixels()) > 0);
        GameHarness.keys("9");
        assertTrue(OptionMenu.selected > 1);
        GameHarness.keys("5");
        assertEquals(3, PuzzleScreen.screenState);
        assertEquals(50, OptionMenu.menuId);
    }

    @Test
    public void rotationShowsTheWarningUntilTheScreenTurnsBack() throws Exception {
        GameHarness.start();
        GameHarness.frames(2);
        int[] menu = pixels();
        // The surface is reported as 320x240, which is landscape.
        GameHarness.view.surfaceChanged(GameHarness.view.getHolder(), 0, 320, 240);
        GameHarness.frames(2);
        Bitmap warning = BitmapFactory.decodeStream(AppCtrl.context.getAssets().open("dat/rotwarn.png"));
        Bitmap screen = GameHarness.view.screen;
        // The warning is expected to be centred on the 320x240 surface, whose middle is (160,
        // 120).
        int left = 160 - warning.getWidth() / 2;
        int top = 120 - warning.getHeight() / 2;
        int drawn = 0;
        int opaque = 0;
        for (int x = 0; x < warning.getWidth(); x++) {
            for (int y = 0; y < warning.getHeight(); y++) {
                // Only fully opaque pixels are compared, because partly transparent ones are
                // blended with what lies under them.
                if (warning.getPixel(x, y) >>> 24 == 0xFF) {
                    opaque++;
                    drawn += screen.getPixel(left + x, top + y) == warning.getPixel(x, y) ? 1 : 0;
                }
            }
        }
        assertTrue(opaque > 0 && drawn == opaque);
        // A corner far from the image has to be opaque black.
        assertEquals(0xFF000000, screen.getPixel(2, 2));

        GameHarness.view.surfaceChanged(GameHarness.view.getHolder(), 0, 240, 320);
        GameHarness.frames(2);
        assertEquals(50, OptionMenu.menuId);
        // After turning back, the test accepts up to a tenth of the pixels differing from the menu
        // drawn before the rotation.
        assertTrue(same(menu, pixels()) > menu.length * 9 / 10);
    }

    @Test
    public void cheatTypedOnTheMapGivesItsEffect() throws Exception {
        GameHarness.start();
        GameHarness.choose(561);
        GameHarness.choose(13);
        GameHarness.frames(3);
        // the briefing: mission 1's text over its scrolling map picture
        assertEquals(39, OptionMenu.menuId);
        assertEquals(13, OptionMenu.titleId);
        GameHarness.keys("5");
        assertEquals(1, PuzzleScreen.screenState);
        int gold = BattleController.goldStock[BattleController.currentPlayer];
        // PuzzleScreen.cheatCodes[2]: the player's gold grows by 1000
        for (char c : "2482456".toCharArray()) {
            GameHarness.keys(String.valueOf(c));
            GameHarness.frames(8);
        }
        // Back is pressed until state 1 shows, at most five times, so that the gold check below
        // runs on the map.
        for (int i = 0; i < 5 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.key(KeyEvent.KEYCODE_BACK);
        }
        GameHarness.frames(2);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(gold + 1000, BattleController.goldStock[BattleController.currentPlayer]);
    }
}
