/*
 * Drives the app under Robolectric through GameHarness and checks the results in the static fields
 * of OptionMenu, PuzzleScreen and BattleController. One test goes from main menu 50 through the
 * campaign choices and the briefing to mission 1's map, then into the town. The other recreates
 * the activity after exit and checks that the main menu still takes a key and draws on the new
 * view. Each test begins with GameHarness.start() because these statics carry over between tests.
 */
package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartToMapTest {
    @Test
    public void keysLeadFromTheSplashThroughTheMenuToMissionOne() throws Exception {
        GameHarness.start();
        assertEquals(50, OptionMenu.menuId);
        GameHarness.choose(561);
        assertEquals(56, OptionMenu.menuId);
        GameHarness.choose(13);
        GameHarness.frames(3);
        assertEquals(39, OptionMenu.menuId);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(1, BattleController.missionIndex);

        // The player's units are stored under playerKeys[0], so a non-empty vector shows that the
        // mission placed the starting stack.
        Vector units = (Vector) BattleController.playerUnits.get(BattleController.playerKeys[0]);
        assertTrue(units != null && units.size() > 0);
        SpriteState city = null;
        // Scans every object by id and keeps the last SpriteState owned by player 0, so the
        // assertion below needs at least one city for the player.
        for (Enumeration e = BattleController.objectsById.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof SpriteState && ((SpriteState) o).owner == 0) {
                city = (SpriteState) o;
            }
        }
        assertTrue(city != null);

        // the map is centred on the player's stack in its city: the middle is drawn, not fog
        Bitmap screen = GameHarness.view.screen;
        HashSet<Integer> colours = new HashSet<>();
        // Samples every second pixel of the 160x160 square at the centre; four or more colours
        // means terrain was drawn rather than one flat fill.
        for (int x = 40; x < 200; x += 2) {
            for (int y = 80; y < 240; y += 2) {
                colours.add(screen.getPixel(x, y));
            }
        }
        assertTrue(colours.size() >= 4);
        assertNotEquals(0xFF000000, screen.getPixel(120, 160));

        // With the map centred on the city's stack, '5' opens the town, screen state 2.
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(2, PuzzleScreen.screenState);
    }

    @Test
    public void anActivityCreatedAgainAfterExitShowsTheGameAndRunsItsLoop() throws Exception {
        GameHarness.start();
        GameHarness.exitAndCreateAgain();
        MidletView view = GameHarness.view;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_8));
        // Waits up to 5 s (100 × 50 ms) for the loop to take the '8' and move the selection to
        // item 1.
        for (int i = 0; i < 100 && OptionMenu.selected != 1; i++) {
            Thread.sleep(50);
        }
        // Clearing running ends the game loop, and the 120 ms sleep gives it time to stop before
        // the statics and the bitmap are read.
        GameState.running = false;
        Thread.sleep(120);
        // the same main menu, its key taken by the loop, drawn on the new view
        assertEquals(50, OptionMenu.menuId);
        assertEquals(1, OptionMenu.selected);
        HashSet<Integer> colours = new HashSet<>();
        // Samples every fourth pixel of the 240x320 screen; three or more colours shows the menu
        // was drawn.
        for (int x = 0; x < 240; x += 4) {
            for (int y = 0; y < 320; y += 4) {
                colours.add(view.screen.getPixel(x, y));
            }
        }
        assertTrue(colours.size() >= 3);
    }
}
