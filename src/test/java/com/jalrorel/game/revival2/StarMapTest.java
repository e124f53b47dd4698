package com.jalrorel.game.revival2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The free game: the star map (screen state 4), a game on a star, and the star's kept score. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StarMapTest {
    /** Main menu, "Free game", "Easy": the star map's sector grid. */
    private static void openStarMap() {
        GameHarness.choose(562);
        GameHarness.choose(570);
        GameHarness.frames(2);
        assertEquals(4, PuzzleScreen.screenState);
        assertEquals(PuzzleScreen.cellSize, PuzzleScreen.zoomSize);
    }

    private static int cellX(int column) {
        return PuzzleScreen.mapX + column * PuzzleScreen.cellSize + PuzzleScreen.cellSize / 2;
    }

    private static int cellY(int row) {
        return PuzzleScreen.mapY + row * PuzzleScreen.cellSize + PuzzleScreen.cellSize / 2;
    }

    /** Taps a sector twice: the first tap selects it, the second zooms into it. */
    private static void zoomInto(int column, int row) {
        GameHarness.tap(cellX(column), cellY(row));
        assertEquals(column, PuzzleScreen.selectedColumn);
        assertEquals(row, PuzzleScreen.selectedRow);
        GameHarness.tap(cellX(column), cellY(row));
        GameHarness.frames(30);
        assertEquals(PuzzleScreen.cellSize * 8, PuzzleScreen.zoomSize);
        assertEquals(0, PuzzleScreen.zoomStep);
    }

    private static byte[][] copyMap() {
        byte[][] map = new byte[BattleController.cellTerrain.length][];
        for (int x = 0; x < map.length; x++) {
            map[x] = BattleController.cellTerrain[x].clone();
        }
        return map;
    }

    /** Answers the dialogs after a game (no to the online score) until the star map shows. */
    private static void backToStarMap() {
        for (int i = 0; i < 30 && PuzzleScreen.screenState != 4; i++) {
            GameHarness.key(OptionMenu.menuId == 98 ? KeyEvent.KEYCODE_SOFT_RIGHT : KeyEvent.KEYCODE_5);
            GameHarness.frames(3);
        }
        assertEquals(4, PuzzleScreen.screenState);
    }

    /** The game menu's "Quit" (text 352), confirmed. */
    private static void quit() {
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        assertEquals(4, OptionMenu.menuId);
        GameHarness.choose(352);
        assertEquals(18, OptionMenu.menuId);
        GameHarness.keys("5");
        backToStarMap();
    }

    @Test
    public void theSameStarGivesTheSameMapTwice() throws Exception {
        GameHarness.start();
        openStarMap();
        // keys move the sector selection, wrapping at the edges
        int column = PuzzleScreen.selectedColumn;
        int row = PuzzleScreen.selectedRow;
        GameHarness.keys("6");
        GameHarness.keys("8");
        assertEquals((column + 1) % 8, PuzzleScreen.selectedColumn);
        assertEquals((row + 1) % 8, PuzzleScreen.selectedRow);
        zoomInto(2, 3);
        // keys move the pointer in the zoomed sector; a tap on a star picks it and shows its size
        int pointerX = Cursor.curX;
        GameHarness.keys("6");
        assertEquals(pointerX + 4, Cursor.curX);
        int centreX = PuzzleScreen.mapX + PuzzleScreen.cellSize * 4;
        int centreY = PuzzleScreen.mapY + PuzzleScreen.cellSize * 4;
        GameHarness.tap(centreX, centreY);
        int star = PuzzleScreen.selectedStar;
        assertTrue(star > 1000000);
        String preview = Util.joinText(Cursor.tooltipText);
        assertTrue(preview, preview.contains(Util.getString((short) (383 + Math.min(4, (BattleController.gridCols - 40) / 8)))
                + " (" + BattleController.regionCount + ")"));
        int players = Math.min(7, BattleController.regionCount);
        // a second tap on the same star starts the game there, with one player per region
        GameHarness.tap(centreX, centreY);
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(0, BattleController.missionIndex);
        assertEquals(star, Util.boardId);
        assertEquals(players, BattleController.activePlayers.size());
        for (int i = 0; i < players; i++) {
            byte player = ((Byte) BattleController.activePlayers.elementAt(i)).byteValue();
            assertNotNull("units of player " + player, BattleController.playerUnits.get(BattleController.playerKeys[player]));
        }
        byte[][] first = copyMap();
        quit();

        // another planet, by its number (key 0, menu 65), makes another map
        GameHarness.keys("0");
        assertEquals(65, OptionMenu.menuId);
        GameHarness.keys("56565");
        String number = OptionMenu.inputText;
        GameHarness.key(KeyEvent.KEYCODE_SOFT_LEFT);
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(Integer.parseInt(number), Util.boardId);
        assertFalse(Arrays.deepEquals(first, BattleController.cellTerrain));
        quit();

        // the first star again, picked with keys this time: the same map
        assertEquals(PuzzleScreen.cellSize, PuzzleScreen.zoomSize);
        GameHarness.keys("5");
        GameHarness.frames(30);
        GameHarness.keys("5");
        assertEquals(star, PuzzleScreen.selectedStar);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(first.length, BattleController.cellTerrain.length);
        for (int x = 0; x < first.length; x++) {
            assertArrayEquals(first[x], BattleController.cellTerrain[x]);
        }
    }

    /** A free game after a campaign mission is quit: not over at once, and its star's map made anew. */
    @Test
    public void aStarsGameAfterAQuitMissionIsItsOwn() throws Exception {
        GameHarness.start();
        GameHarness.startFreeGame();
        byte[][] first = copyMap();
        quit();
        GameHarness.key(KeyEvent.KEYCODE_BACK);
        GameHarness.startMission();
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        GameHarness.choose(352);
        GameHarness.keys("5");
        GameHarness.startFreeGame();
        assertArrayEquals(first, BattleController.cellTerrain);
    }

    @Test
    public void aWonGameKeepsItsScoreForItsStarAcrossARestart() throws Exception {
        GameHarness.start();
        // no star won before, whatever other tests left
        PuzzleScreen.starScores.clear();
        PuzzleScreen.rankLevel = 0;
        openStarMap();
        zoomInto(5, 6);
        GameHarness.keys("5");
        int star = PuzzleScreen.selectedStar;
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(star, Util.boardId);
        // the rivals are beaten: nothing is left of them
        for (byte p = 1; p < 8; p++) {
            BattleController.piecesByPlayer.remove(BattleController.playerKeys[p]);
            BattleController.playerUnits.remove(BattleController.playerKeys[p]);
            BattleController.activePlayers.removeElement(new Byte(p));
        }
        // holding '#' ends the turn (dialog 64, yes), and the game is won
        GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
        GameHarness.frames(25);
        GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
        GameHarness.frames(2);
        assertEquals(64, OptionMenu.menuId);
        GameHarness.keys("5");
        GameHarness.frames(5);
        backToStarMap();
        Short score = (Short) PuzzleScreen.starScores.get(new Integer(star));
        assertNotNull(score);
        assertTrue(score.shortValue() > 0);
        assertTrue(PuzzleScreen.rankLevel >= 4);
        byte rank = PuzzleScreen.rankLevel;

        // a new start of the app reads the scores and the rank back from the device
        PuzzleScreen.starScores.clear();
        PuzzleScreen.rankLevel = 0;
        GameHarness.start();
        assertEquals(score, PuzzleScreen.starScores.get(new Integer(star)));
        assertEquals(rank, PuzzleScreen.rankLevel);
        openStarMap();
        GameHarness.frames(1);
        // the sector of a won star gets the green inner border, and the map score counts the star
        assertEquals(0xFF000000 | 2188841, GameHarness.view.screen.getPixel(cellX(5), PuzzleScreen.mapY + 6 * PuzzleScreen.cellSize + 1));
        assertEquals(score.shortValue(), PuzzleScreen.mapScore);
        zoomInto(5, 6);
        GameHarness.keys("5");
        assertEquals(star, PuzzleScreen.selectedStar);
        // zoomed in, the star has a dot in its score's colour
        int colour = score.shortValue() <= 450 ? 8026746 : score.shortValue() <= 950 ? 15924992 : 65280;
        assertEquals(0xFF000000 | colour, GameHarness.view.screen.getPixel(Cursor.curX + 2, Cursor.curY + 2));
    }
}
