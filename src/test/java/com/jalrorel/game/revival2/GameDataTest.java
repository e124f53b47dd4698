/*
 * Checks two things: the path search steers round water to a target or reports that there is no
 * way, and each campaign mission loads into the shared static state of BattleController, MapBoard
 * and GameData. Both tests write these statics directly, so they rely on the game's own loop being
 * stopped first.
 */
package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameDataTest {
    /** An 8x8 land map with water in columns 0 and 4 except one gap at (4, 6). */
    private static void mapWithGap() {
        MapBoard.gridCols = 8;
        MapBoard.gridRows = 8;
        MapBoard.cellTerrain = new byte[8][8];
        MapBoard.cellItems = new short[8][8];
        for (int x = 0; x < 8; x++) {
            Arrays.fill(MapBoard.cellTerrain[x], (byte) (x == 0 || x == 4 ? 0 : 45));
        }
        MapBoard.cellTerrain[4][6] = 45;
    }

    @Test
    public void findPathGoesRoundWaterOrReportsNoWay() {
        mapWithGap();
        // Columns 0 and 4 are water and the map wraps, so every route from column 2 to column 6
        // has to cross column 4 at its one land cell (4, 6).
        int x = 2;
        int y = 1;
        boolean throughGap = false;
        // Each pass asks findPath for one direction, moves one cell, and asks again from there; 20
        // passes leave room for the detour while keeping a broken search from looping forever.
        for (int steps = 0; steps < 20 && (x != 6 || y != 1); steps++) {
            int d = GameData.findPath(x, y, 6, 1, 300, false, (byte) 0, 1, 1);
            assertTrue(d < 8);
            // directionOffsets[0] and [1] give the x and y step of a direction; wrapIndex folds
            // the new coordinate back into 0..7.
            x = MapBoard.wrapIndex(x + GameData.directionOffsets[0][d], 8);
            y = MapBoard.wrapIndex(y + GameData.directionOffsets[1][d], 8);
            assertTrue(MapBoard.isLandCell(x, y));
            throughGap |= x == 4 && y == 6;
        }
        assertTrue(x == 6 && y == 1 && throughGap);
        // With the gap flooded no route is left, and findPath is expected to return 10 instead of
        // a direction below 8.
        MapBoard.cellTerrain[4][6] = 0;
        assertEquals(10, GameData.findPath(2, 1, 6, 1, 300, false, (byte) 0, 1, 1));
    }

    @Test
    public void everyMissionLoadsItsPlayersUnitsSitesAndRules() throws InterruptedException {
        Robolectric.buildActivity(AppCtrl.class).setup();
        // the game's own loop, started or started again by the activity, stays out of this test
        GameState.running = false;
        // The pause gives the loop's thread time to see the cleared flag before the test changes
        // shared statics.
        Thread.sleep(120);
        for (byte m = 1; m <= 46; m++) {
            BattleController.missionIndex = m;
            // Every pass overwrites the previous mission's state, so each assertion checks only
            // mission m.
            MenuHelper.runLoadAction((byte) 2);
            assertTrue("mission " + m, BattleController.activePlayers.contains(new Byte((byte) 0))
                    && BattleController.activePlayers.contains(new Byte((byte) 1)) && BattleController.currentPlayer == 0);
            assertTrue(((Vector) BattleController.piecesByPlayer.get(BattleController.playerKeys[0])).size() > 0);
            assertTrue(((Vector) BattleController.piecesByPlayer.get(BattleController.playerKeys[1])).size() > 0);
            Vector units = (Vector) BattleController.playerUnits.get(BattleController.playerKeys[0]);
            // The first unit id listed for player 0 has to resolve to a unit on the map.
            assertNotNull(MapBoard.getUnit((Short) units.elementAt(0)));
            assertTrue(BattleController.winConditions.size() > 0 && BattleController.loseConditions.size() > 0);
            assertTrue(MapBoard.gridCols >= 20 && MapBoard.isLandCell(GameData.anchorX[0], GameData.anchorY[0]));
        }
    }
}
