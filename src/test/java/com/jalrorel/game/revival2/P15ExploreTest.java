package com.jalrorel.game.revival2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class P15ExploreTest {
    static void p(String s) {
        System.out.println("P15 " + s + " state " + PuzzleScreen.screenState + " menu " + OptionMenu.menuId + " turn " + BattleController.currentTurn
                + " star " + PuzzleScreen.selectedStar + " lb " + Util.leaderboard + " frame " + BattleController.frame + " round " + GameState.roundScore
                + " fin " + BattleController.finished + " active " + BattleController.activeIds + " cp " + BattleController.currentPlayer + " opts " + java.util.Arrays.toString(OptionMenu.options) + " result " + OptionMenu.result);
    }
    @Test
    public void explore() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        GameState.scoreUrl = "http://127.0.0.1:" + server.port() + "/scores";
        GameHarness.start();
        p("start");
        GameHarness.keys("85"); GameHarness.frames(3); p("after 85");
        GameHarness.keys("5"); GameHarness.frames(3); p("after diff");
        GameHarness.keys("5"); GameHarness.frames(30); p("zoomed");
        for (int i = 0; i < 4 && PuzzleScreen.screenState == 4; i++) { GameHarness.keys("5"); GameHarness.frames(5); p("star"); }
        try { BattleController.loadPlanet(PuzzleScreen.selectedStar); GameState.startLevel(true, false); } catch (Throwable t) { t.printStackTrace(System.out); }
        p("direct");
        GameHarness.frames(20); p("map");
        BattleController.activeIds.removeAllElements();
        BattleController.activeIds.addElement(new Byte(BattleController.currentPlayer));
        // hold # for the end of turn
        GameHarness.view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_POUND));
        GameHarness.frames(30);
        GameHarness.view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_POUND));
        GameHarness.frames(2); p("held #");
        for (int i = 0; i < 20; i++) { GameHarness.keys("5"); GameHarness.frames(10); p("step " + i); }
        server.stop();
    }
}
