package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StarMapTest {
    @Test
    public void debug() throws Exception {
        GameHarness.start();
        GameHarness.key(android.view.KeyEvent.KEYCODE_DPAD_DOWN);
        GameHarness.keys("5");
        GameHarness.frames(3);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(4, PuzzleScreen.screenState);
        GameHarness.keys("5");
        GameHarness.frames(30);
        GameHarness.keys("5");
        GameHarness.frames(3);
        System.out.println("star " + PuzzleScreen.selectedStar);
        try {
            BattleController.loadPlanet(GameState.selectedStar);
            MenuHelper.refresh(true);
            GameState.startLevel(true, false);
        } catch (Throwable t) {
            t.printStackTrace(System.out);
        }
        System.out.println("state " + PuzzleScreen.screenState);
    }
}
