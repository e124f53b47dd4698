package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Diplomacy: proposals, the computer players' offers, and asking before an attack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiplomacyTest {
    /** Starts campaign mission index + 1 from the main menu and runs until the world map shows. */
    private static void startMission(int index) throws InterruptedException {
        GameHarness.start();
        // what an earlier test left unfinished on the board
        BattleController.movingUnit = null;
        BattleController.stepFrame = 0;
        BattleController.messageQueues[0].removeAllElements();
        // a fresh install's trial counters, so that the trial prompt stays out of these short games
        for (int i = 0; i < 4; i++) {
            GameData.settings.put(GameState.counterKeys[i], String.valueOf(GameState.baseCount + 6000));
        }
        GameState.maxLevel = 46;
        GameHarness.keys("5");
        while (OptionMenu.selected != index) {
            GameHarness.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        assertEquals(index + 1, BattleController.missionIndex);
        assertEquals(1, PuzzleScreen.screenState);
    }

    /** The two players have met: both relations, and the computer player's talks delay. */
    private static void meet(int relation, int computerDelay) {
        BattleController.relations[0][1] = (byte) relation;
        BattleController.relations[1][0] = (byte) relation;
        BattleController.negotiationDelays[0][1] = 0;
        BattleController.negotiationDelays[1][0] = (byte) computerDelay;
    }

    /** Holds '#' until the end-of-turn question shows, answers yes and runs the other players' part. */
    private static void endTurn() {
        GameHarness.hold(KeyEvent.KEYCODE_POUND, 25);
        assertEquals(64, OptionMenu.menuId);
        GameHarness.keys("5");
        GameHarness.frames(10);
    }

    /** Closes the messages of the new turn with 5 until the map shows or the given dialog opens. */
    private static boolean readMessagesUntil(int dialog) {
        for (int i = 0; i < 12; i++) {
            GameHarness.frames(5);
            if (PuzzleScreen.screenState == 3 && OptionMenu.menuId == dialog) {
                return true;
            }
            if (PuzzleScreen.screenState == 1 && BattleController.messageQueues[0].size() == 0) {
                return false;
            }
            GameHarness.keys("5");
        }
        return false;
    }

    /** Scrolls the map with the keypad until the cell (x, y) is under the view centre. */
    private static void centreOn(int x, int y) {
        while (MapBoard.controlMode == 1) {
            GameHarness.keys("0");
        }
        for (int i = 0; i < 60; i++) {
            int dx = BattleController.wrapIndex(MapBoard.cameraX + (MapBoard.viewCols >> 1) + (MapBoard.viewRows >> 1), MapBoard.gridCols) - x;
            int dy = BattleController.wrapIndex(MapBoard.cameraY - (MapBoard.viewCols >> 1) + (MapBoard.viewRows >> 1), MapBoard.gridRows) - y;
            if (dx == 0 && dy == 0) {
                return;
            }
            GameHarness.keys(dx < 0 ? "9" : dx > 0 ? "1" : dy > 0 ? "3" : "7");
        }
    }

    @Test
    public void anAcceptedProposalChangesTheTreatyBothWays() throws Exception {
        startMission(0);
        // at war with the computer player, whose city the player has seen; the player's good name
        // lets it offer peace
        meet(-40, 60);
        SpriteState city = BattleController.getPiece(BattleController.cellItems[17][3]);
        city.seenBy = Util.setBit(city.seenBy, 0, true);
        MapBoard.cellSeenBy[17][3] = Util.setBit(MapBoard.cellSeenBy[17][3], 0, true);
        BattleController.reputations[0] = 10;
        centreOn(17, 3);
        GameHarness.keys("5");
        GameHarness.choose(366);
        assertEquals(3, PuzzleScreen.screenState);
        assertEquals(0, OptionMenu.menuId);
        GameHarness.keys("5");
        boolean agreed = false;
        for (int round = 0; round < 25 && !agreed; round++) {
            // a refusal leaves the stance to chance again next round: the player's own talks
            // delay, which the end of its turn sets, is not waited out here
            BattleController.negotiationDelays[0][1] = 0;
            centreOn(17, 3);
            GameHarness.keys("5");
            assertEquals(63, OptionMenu.menuId);
            assertEquals(2, OptionMenu.itemIds.length);
            GameHarness.choose(367);
            assertEquals(55, OptionMenu.menuId);
            assertEquals(374, OptionMenu.itemIds[0]);
            GameHarness.choose(374);
            assertEquals(10, BattleController.treatyOffers[1][0]);
            GameHarness.keys("5");
            assertEquals(1, PuzzleScreen.screenState);
            // the computer player answers in its part of the round
            endTurn();
            assertEquals(0, BattleController.treatyOffers[1][0]);
            agreed = BattleController.relations[1][0] == 10;
            readMessagesUntil(-1);
        }
        assertTrue(agreed);
        assertEquals(10, BattleController.relations[0][1]);
        assertTrue(BattleController.negotiationDelays[0][1] > 0);
    }

    @Test
    public void anAttackOnAPlayerAtPeaceAsksFirstThenBothAreHostile() throws Exception {
        // mission 28: the player's scouts stand next to the computer player's city
        startMission(27);
        meet(10, 0);
        GameHarness.keys("#");
        Unit scout = MapBoard.pickSelection();
        assertEquals(26, scout.posX);
        assertEquals(3, scout.posY);
        GameHarness.keys("9");
        assertEquals(59, OptionMenu.menuId);
        assertEquals(10, BattleController.relations[0][1]);
        assertEquals(26, scout.posX);
        GameHarness.keys("5");
        GameHarness.frames(30);
        assertEquals(-40, BattleController.relations[0][1]);
        assertEquals(-40, BattleController.relations[1][0]);
    }

    @Test
    public void aComputerOfferArrivesAndItsAnswerIsApplied() throws Exception {
        startMission(0);
        meet(-40, 0);
        boolean offered = false;
        for (int round = 0; round < 25 && !offered; round++) {
            // the computer player's stance is left to chance each round; its talks delay is not
            // waited out here
            BattleController.negotiationDelays[1][0] = 0;
            endTurn();
            offered = readMessagesUntil(57);
        }
        assertTrue(offered);
        assertEquals(10, BattleController.treatyOffers[0][1]);
        GameHarness.keys("5");
        assertEquals(58, OptionMenu.menuId);
        GameHarness.choose(374);
        assertEquals(10, BattleController.relations[0][1]);
        assertEquals(10, BattleController.relations[1][0]);
        assertEquals(0, BattleController.treatyOffers[0][1]);
        // "Agreed", with the turns until the next talks
        assertEquals(3, PuzzleScreen.screenState);
        assertTrue(BattleController.negotiationDelays[1][0] > 0);
    }

    @Test
    public void twoSidesOfOneGroupCloseInRankWithAThirdSideCloseByAreNotPaired() throws Exception {
        startMission(0);
        // no techs, so sides 0, 1 and 2 all rank 0; 0 and 1 are one group, 2 another
        Arrays.fill(Cursor.unitFlags, (byte) 0);
        Arrays.fill(Cursor.buildingFlags, (byte) 0);
        GameData.playerStats[2][19] = 0;
        GameData.playerStats[0][15] = GameData.playerStats[1][15] = 3;
        GameData.playerStats[2][15] = 4;
        BattleController.activePlayers.removeAllElements();
        for (byte side = 0; side < 3; side++) {
            BattleController.activePlayers.addElement(new Byte(side));
        }
        assertEquals(-40, BattleController.desiredRelation((byte) 0, (byte) 1));
    }
}
