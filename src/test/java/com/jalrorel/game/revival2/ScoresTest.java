package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.KeyEvent;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The end of a free game, sending its score (dialogs 98, 74, 75) to the score server
 * stand-in, and the main menu's high scores (dialog 77 local, 78 online).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScoresTest {
    // the text the open dialog shows
    private static String body() throws Exception {
        Field field = OptionMenu.class.getDeclaredField("bodyText");
        field.setAccessible(true);
        return Util.joinText((short[]) field.get(null));
    }

    /** A free game on the first star, won at the end of the first turn; returns its score. */
    private static int winFreeGame() throws Exception {
        GameHarness.start();
        GameHarness.choose(562);
        GameHarness.keys("5");
        assertEquals(4, PuzzleScreen.screenState);
        GameHarness.keys("5");
        GameHarness.frames(30);
        GameHarness.keys("55");
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(0, BattleController.missionIndex);
        // every rival nation is out, so ending the turn wins the game
        BattleController.activePlayers.removeAllElements();
        BattleController.activePlayers.addElement(new Byte(BattleController.currentPlayer));
        GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        GameHarness.frames(30);
        GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
        GameHarness.frames(2);
        if (OptionMenu.menuId == 64) {
            GameHarness.keys("5");
        }
        // the end of the game shows its score, then the statistics, then offers to send it
        assertEquals(15, OptionMenu.menuId);
        int score = GameState.lastScore;
        assertTrue(score > 0);
        assertTrue(body(), body().contains("Total +" + score));
        GameHarness.keys("5");
        assertEquals(68, OptionMenu.menuId);
        GameHarness.keys("5");
        assertEquals(98, OptionMenu.menuId);
        // yes, then the name input keeps the player's name and '*' takes it
        GameHarness.keys("5");
        assertEquals(74, OptionMenu.menuId);
        GameHarness.keys("*");
        assertEquals(75, OptionMenu.menuId);
        return score;
    }

    // back from the star map to the main menu, then its high scores: dialog 77, then 78 online
    private static String[] highScores() throws Exception {
        GameHarness.keys("5");
        assertEquals(4, PuzzleScreen.screenState);
        GameHarness.key(KeyEvent.KEYCODE_BACK);
        assertEquals(50, OptionMenu.menuId);
        GameHarness.choose(564);
        assertEquals(77, OptionMenu.menuId);
        String local = body();
        GameHarness.keys("5");
        assertEquals(78, OptionMenu.menuId);
        String online = body();
        GameHarness.keys("5");
        assertEquals(50, OptionMenu.menuId);
        return new String[]{local, online};
    }

    @Test
    public void sentScoreAppearsInTheOnlineTable() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        try {
            GameState.scoreUrl = "http://127.0.0.1:" + server.port() + "/scores";
            int score = winFreeGame();
            assertTrue(body(), body().contains("Rank: 1 of 1_Your best: " + score + "_Top score: " + score));
            String[] tables = highScores();
            assertTrue(tables[0], tables[0].contains(GameState.playerName + " " + score + "_"));
            assertTrue(tables[1], tables[1].startsWith("1. " + GameState.playerName + " " + score + "_2. --- 0_"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverDownGivesPaddingAndTheGameGoesOn() throws Exception {
        ScoreServer server = ScoreServer.start(0);
        server.stop();
        GameState.scoreUrl = "http://127.0.0.1:" + server.port() + "/scores";
        winFreeGame();
        assertEquals(Util.getString((short) 591), body());
        String online = highScores()[1];
        StringBuilder padding = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            padding.append(i).append(". --- 0_");
        }
        assertEquals(padding.toString(), online);
        // and a game starts from the menu
        GameHarness.choose(561);
        GameHarness.keys("5");
        assertEquals(39, OptionMenu.menuId);
    }

    @Test
    public void aConnectionThatCannotBeMadeSaysWhy() {
        try {
            HttpConnector.openConnection("127.0.0.1:8642/scores", 1);
            fail();
        } catch (java.io.IOException e) {
            assertTrue(e.toString(), e instanceof java.net.MalformedURLException);
        }
    }
}
