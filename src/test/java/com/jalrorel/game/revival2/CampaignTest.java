package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Playing campaign mission 1 through the keys: moving, fighting, ending turns and winning it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignTest {
    /** Main menu, Campaign, mission 1, its briefing, then the map; turns end only when asked. */
    private static void startMissionOne() throws Exception {
        GameHarness.start();
        GameState.maxLevel = 1;
        GameState.settings[GameState.optAutoEnd] = true;
        GameHarness.startMission();
        assertEquals(1, BattleController.missionIndex);
    }

    @After
    public void endTurnsByThemselvesAgain() {
        GameState.settings[GameState.optAutoEnd] = false;
    }

    /** Places a unit of the player at a cell, as the mission file's units are placed. */
    private static Unit place(int owner, int x, int y, int type) {
        Unit unit = new Unit((byte) owner, (short) x, (short) y, (byte) type, (byte) 1, (short) 0);
        BattleController.placeUnitAt(unit, -1, true);
        GameHarness.frames(5);
        // the other player may answer the newcomer with a message or an offer
        for (int i = 0; i < 5 && PuzzleScreen.screenState == 3; i++) {
            GameHarness.keys("5");
        }
        return unit;
    }

    /** '#' selects the next unit that can still move, and again the one after it. */
    private static void select(Unit unit) {
        for (int i = 0; i < 6 && BattleController.selectedId != unit.id; i++) {
            GameHarness.keys("#");
        }
        assertEquals(1, BattleController.controlMode);
        assertEquals(unit.id, BattleController.selectedId);
    }

    /** Holding '#' asks to end the turn (dialog 64); '5' says yes. */
    private static void endTurn() {
        GameHarness.hold(KeyEvent.KEYCODE_POUND, 25);
        assertEquals(64, OptionMenu.menuId);
        GameHarness.keys("5");
        GameHarness.frames(20);
    }

    @Test
    public void aUnitMovesOneCellPerKeyAndSpendsItsMoves() throws Exception {
        startMissionOne();
        int cameraX = BattleController.cameraX;
        GameHarness.keys("4");
        assertEquals(cameraX - 1, BattleController.cameraX);
        GameHarness.keys("6");
        assertEquals(cameraX, BattleController.cameraX);

        Unit rider = place(0, 12, 10, 8);
        assertEquals(2, rider.movesLeft);
        select(rider);
        GameHarness.keys("6");
        assertEquals(13, rider.posX);
        assertEquals(9, rider.posY);
        assertEquals(1, rider.movesLeft);
        GameHarness.frames(30);
        GameHarness.keys("6");
        assertEquals(14, rider.posX);
        assertEquals(8, rider.posY);
        assertEquals(0, rider.movesLeft);
        GameHarness.frames(30);
        // its moves are spent: the selection passes to the settler, the last unit that can move
        Unit settler = BattleController.getUnit(BattleController.selectedId);
        assertEquals(1, settler.type);
        GameHarness.keys("6");
        assertEquals(14, rider.posX);
        assertEquals(8, rider.posY);
        assertEquals(11, settler.posX);
        assertEquals(7, settler.posY);
        assertEquals(0, settler.movesLeft);
        GameHarness.frames(30);
        GameHarness.keys("6");
        assertEquals(11, settler.posX);
        assertEquals(7, settler.posY);
        assertEquals(1, BattleController.roundNumber);
    }

    /**
     * A tap beside the selected unit, inside the closed briefing's touch areas,
     * turns it that way, a second one moves it; Fortify lets it go.
     */
    @Test
    public void twoTapsOneWayMoveTheSelectedUnitAndFortifyLetsItGo() throws Exception {
        startMissionOne();
        Unit settler = BattleController.getUnit((short) 1002);
        select(settler);
        int y = settler.posY;
        GameHarness.tap(50, 220);
        assertEquals(y, settler.posY);
        GameHarness.tap(50, 220);
        assertEquals(y + 1, settler.posY);
        GameHarness.frames(30);
        select(place(0, 14, 12, 1));
        GameHarness.keys("5");
        GameHarness.choose(319);
        assertNull(BattleController.focusedUnit);
    }

    @Test
    public void informationOnAnOwnUnitShowsItsCardWithAttackAndMoves() throws Exception {
        startMissionOne();
        Unit rider = place(0, 12, 10, 8);
        select(rider);
        GameHarness.keys("5");
        assertEquals(1, OptionMenu.menuId);
        GameHarness.choose(299);
        assertEquals(3, PuzzleScreen.screenState);
        assertEquals(235, OptionMenu.titleId);
        Field body = OptionMenu.class.getDeclaredField("bodyText");
        body.setAccessible(true);
        String card = Util.joinText((short[]) body.get(null));
        // the rider's kind, attack 3.0 and its two moves
        assertTrue(card, card.startsWith(Util.getString((short) (96 + 8))));
        assertTrue(card, card.contains("Attack 3.0"));
        assertTrue(card, card.contains("Moves 2"));
    }

    @Test
    public void aBattleEndsWithTheLoserGone() throws Exception {
        startMissionOne();
        Unit mine = place(0, 11, 9, 3);
        Unit enemy = place(1, 12, 8, 3);
        select(mine);
        GameHarness.keys("6");
        if (PuzzleScreen.screenState == 3) {
            // attacking a player not at war asks first
            assertEquals(59, OptionMenu.menuId);
            GameHarness.keys("5");
        }
        assertTrue(BattleController.duelAnimating);
        for (int i = 0; i < 100 && (BattleController.duelAnimating || BattleController.attackAnimating); i++) {
            GameHarness.frames(1);
        }
        Unit winner = BattleController.getUnit(mine.id) != null ? mine : enemy;
        Unit loser = winner == mine ? enemy : mine;
        assertNotNull(BattleController.getUnit(winner.id));
        assertNull(BattleController.getUnit(loser.id));
        assertNotEquals(loser.id, BattleController.cellItems[loser.posX][loser.posY]);
        assertEquals(1, winner.experience);
        assertEquals(winner.id, BattleController.cellItems[winner.posX][winner.posY]);
    }

    @Test
    public void endingTheTurnLetsTheComputerPlayActAndStartsTheNextRound() throws Exception {
        startMissionOne();
        Unit settler = BattleController.getUnit((short) 1002);
        select(settler);
        GameHarness.keys("6");
        GameHarness.frames(30);
        assertEquals(0, settler.movesLeft);
        int gold = BattleController.goldStock[1];
        assertEquals(0, Cursor.researchKind[1]);
        // nothing is left to move: '#' ends the turn
        GameHarness.keys("#");
        GameHarness.frames(20);
        assertEquals(2, BattleController.roundNumber);
        assertEquals(0, BattleController.currentPlayer);
        assertEquals(1, settler.movesLeft);
        // the computer player chose its research and spent on its city
        assertNotEquals(0, Cursor.researchKind[1]);
        assertNotEquals(gold, BattleController.goldStock[1]);
    }

    @Test
    public void twoComputerFightersAtWarBothAttackInOneRound() throws Exception {
        startMissionOne();
        BattleController.relations[0][1] = -40;
        BattleController.relations[1][0] = -40;
        Unit[] fighters = {place(1, 12, 11, 3), place(1, 15, 11, 3)};
        place(0, 12, 10, 3);
        place(0, 15, 10, 3);
        endTurn();
        for (int i = 0; i < 600 && (BattleController.duelAnimating || BattleController.attackAnimating); i++) {
            GameHarness.frames(1);
        }
        assertEquals(2, BattleController.roundNumber);
        // each fought its battle: it fell, or it won one
        for (Unit fighter : fighters) {
            assertTrue(BattleController.getUnit(fighter.id) == null || fighter.experience == 1);
        }
    }

    @Test
    public void winningMissionOneRaisesMaxLevelAndOpensMissionTwo() throws Exception {
        startMissionOne();
        GameState.maxLevel = 1;
        // a settler already far enough from the capital founds the second city the mission asks for
        Unit settler = place(0, 14, 12, 1);
        select(settler);
        GameHarness.keys("5");
        assertEquals(1, OptionMenu.menuId);
        GameHarness.choose(316);
        assertEquals(2, OptionMenu.menuId);
        GameHarness.keys("5");
        assertEquals(2, ((java.util.Vector) BattleController.piecesByPlayer.get(BattleController.playerKeys[0])).size());
        // the new city's name, then its town, then back to the map
        assertEquals(51, OptionMenu.menuId);
        GameHarness.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(2, PuzzleScreen.screenState);
        GameHarness.keys("#");
        assertEquals(1, PuzzleScreen.screenState);
        endTurn();
        assertEquals(3, PuzzleScreen.screenState);
        assertEquals(14, OptionMenu.menuId);
        assertEquals(485, OptionMenu.titleId);
        GameHarness.keys("5");
        assertEquals(2, BattleController.missionIndex);
        assertEquals(2, GameState.maxLevel);
        assertEquals(39, OptionMenu.menuId);
        GameHarness.keys("5");
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(1, BattleController.roundNumber);
        // the raised level was saved with the options
        GameState.maxLevel = 0;
        MenuHelper.loadOptions();
        assertEquals(2, GameState.maxLevel);
    }

    /** updatePieces for the computer player puts its research in its own column 17, not the person's. */
    @Test
    public void aComputerPlayersResearchGoesToItsOwnStatsNotThePersons() throws Exception {
        startMissionOne();
        assertEquals(0, BattleController.currentPlayer);
        // the computer player researches, the person has not chosen a goal yet
        Cursor.researchKind[1] = 1;
        BattleController.updatePieces(0);
        short own = GameData.playerStats[0][17];
        int progress = BattleController.researchProgress[1];
        BattleController.updatePieces(1);
        int research = BattleController.researchProgress[1] - progress;
        assertTrue(research > 0);
        assertNotEquals(own, research);
        assertEquals(research, GameData.playerStats[1][17]);
        assertEquals(own, GameData.playerStats[0][17]);
    }

    /** Two own units on one cell (a stack, a negative cell key) are drawn white on the minimap. */
    @Test
    public void aStackOfOwnUnitsIsColouredOnTheMinimap() throws Exception {
        startMissionOne();
        place(0, 12, 10, 8);
        place(0, 12, 10, 3);
        assertTrue(BattleController.cellItems[12][10] < 0);
        GameImage image = GameImage.create(BattleController.minimapWidth, BattleController.minimapHeight);
        BattleController.drawMinimapCell(image.getGraphics(), 2, 2, 12, 10, BattleController.minimapHeight, false);
        int white = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                white += image.bitmap.getPixel(x, y) == 0xFFFEFEFE ? 1 : 0;
            }
        }
        // the cell's 2x2 mark
        assertEquals(4, white);
    }

    /** A ruined city removed by updatePieces does not make the next city miss its turn. */
    @Test
    public void theCityAfterARemovedRuinStillHasItsTurn() throws Exception {
        startMissionOne();
        // a settler far enough from the capital founds a second city, then back to the map
        select(place(0, 14, 12, 1));
        GameHarness.keys("5");
        GameHarness.choose(316);
        GameHarness.keys("5");
        GameHarness.key(KeyEvent.KEYCODE_SOFT_LEFT);
        GameHarness.keys("#");
        Vector cities = (Vector) BattleController.piecesByPlayer.get(BattleController.playerKeys[0]);
        assertEquals(2, cities.size());
        // the capital is destroyed and has no outer building left to lose
        SpriteState ruin = BattleController.getPiece(((Short) cities.elementAt(0)).shortValue());
        ruin.health = 0;
        for (int i = 0; i < 9; i++) {
            if (i != 4) {
                ruin.tiles[i / 3][i % 3] = -1;
            }
        }
        BattleController.resetPlayerStats((byte) 0);
        BattleController.updatePieces(0);
        assertEquals(1, cities.size());
        // the second city was counted
        assertEquals(1, GameData.playerStats[0][9]);
    }

    /** Each unit that a shipped mission's rules name (rule 14, its leader) stands on the map. */
    @Test
    public void everyUnitThatAMissionsRulesNameIsOnItsMapOnceItLoads() throws Exception {
        GameHarness.start();
        GameState.maxLevel = 46;
        for (int mission = 1; mission <= 46; mission++) {
            GameHarness.startMission(mission);
            assertEquals(mission, BattleController.missionIndex);
            String named = (String) BattleController.winConditions.get(new Integer(14));
            for (int sep; named != null && (sep = named.indexOf(';')) != -1; named = named.substring(sep + 1)) {
                assertNotNull("mission " + mission, BattleController.getUnit(Short.parseShort(named.substring(0, sep))));
            }
            GameHarness.key(KeyEvent.KEYCODE_MENU);
            GameHarness.choose(352);
            GameHarness.keys("5");
        }
    }
}
