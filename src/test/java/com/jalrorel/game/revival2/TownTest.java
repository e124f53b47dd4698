package com.jalrorel.game.revival2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The town screen (Cursor, screen state 2) of the player's city in mission 1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest {
    private static byte player;

    /**
     * Main menu, Campaign, mission 1, its briefing, the map (turns end only when asked); then '*'
     * and 5 open the city's town.
     */
    private static SpriteState startInTown() throws Exception {
        return startInTown(240, 320);
    }

    /** The same on a width x height screen. */
    private static SpriteState startInTown(int width, int height) throws Exception {
        GameHarness.start(width, height);
        GameState.settings[GameState.optAutoEnd] = true;
        GameHarness.startMission();
        player = BattleController.currentPlayer;
        return openTown();
    }

    private static SpriteState openTown() {
        GameHarness.keys("*");
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(8, Cursor.nodeIndex);
        return BattleController.getPiece(BattleController.selectedPieceId);
    }

    /** Picks the item with text id in the open command menu. */
    private static void choose(int id) {
        assertEquals(1, OptionMenu.mode);
        for (int i = 0; i < 20 && OptionMenu.itemIds[OptionMenu.selected] != id; i++) {
            GameHarness.keys("8");
        }
        assertEquals(id, OptionMenu.itemIds[OptionMenu.selected]);
        GameHarness.keys("5");
    }

    /** Picks the row of the open list that stands for type (kind 1 building, 2 unit). */
    private static void chooseRow(int kind, int type) {
        assertEquals(2, OptionMenu.mode);
        for (int i = 0; i < 30 && !(OptionMenu.itemPictures[OptionMenu.selected][0] == kind
                && OptionMenu.itemPictures[OptionMenu.selected][1] == type); i++) {
            GameHarness.keys("8");
        }
        assertArrayEquals(new int[]{kind, type}, OptionMenu.itemPictures[OptionMenu.selected]);
        GameHarness.keys("5");
    }

    /** Types text in the open character grid, moving its cursor onto each character. */
    private static void type(String text) {
        assertEquals(3, OptionMenu.mode);
        for (char c : text.toCharArray()) {
            int index = OptionMenu.charGrid.indexOf(c);
            for (int i = 0; i < 20 && OptionMenu.selected != index / OptionMenu.columns; i++) {
                GameHarness.keys("8");
            }
            for (int i = 0; i < 20 && OptionMenu.cursorColumn != index % OptionMenu.columns; i++) {
                GameHarness.keys("6");
            }
            GameHarness.keys("5");
        }
    }

    /** Leaves the town, ends the turn as a player does (hold '#', yes) and answers what follows. */
    private static void endTurn() {
        int round = BattleController.roundNumber;
        for (int i = 0; i < 60 && BattleController.roundNumber == round; i++) {
            if (PuzzleScreen.screenState == 3) {
                GameHarness.keys("5");
            } else if (PuzzleScreen.screenState == 2) {
                GameHarness.keys("#");
            } else {
                GameHarness.hold(KeyEvent.KEYCODE_POUND, 25);
            }
            GameHarness.frames(10);
        }
        assertEquals(round + 1, BattleController.roundNumber);
        for (int i = 0; i < 20 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys(PuzzleScreen.screenState == 2 ? "#" : "5");
            GameHarness.frames(5);
        }
        assertEquals(1, PuzzleScreen.screenState);
    }

    /** The panel's corner by the training slot shows the city's colour: the town is drawn whole. */
    private static void assertPanelDrawn(SpriteState city) {
        assertEquals(0xFF000000 | Util.frameColors[GameData.playerStats[city.owner][16]][0],
                GameHarness.view.screen.getPixel(Cursor.nodeBounds[10][0] + 1, Cursor.nodeBounds[10][1] + 1));
    }

    private static int units(int type) {
        int n = 0;
        Vector ids = (Vector) BattleController.playerUnits.get(BattleController.playerKeys[player]);
        for (int i = 0; i < ids.size(); i++) {
            if (BattleController.getUnit(((Short) ids.elementAt(i)).shortValue()).type == type) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void buildingUpgradeAndTrainingTakeTheirCostAndFinishAfterTheirTurns() throws Exception {
        SpriteState city = startInTown();
        // up to the top cell of the ring, which is empty: build list 7, then its confirmation 10
        GameHarness.keys("2");
        assertEquals(0, Cursor.nodeIndex);
        assertEquals(-1, city.tiles[0][0]);
        GameHarness.keys("5");
        choose(329);
        assertEquals(7, OptionMenu.menuId);
        chooseRow(1, 12);
        assertEquals(10, OptionMenu.menuId);
        // with too little gold the answer is the shortfall message, and nothing is built
        BattleController.goldStock[player] = 30;
        GameHarness.keys("5");
        assertEquals(0, OptionMenu.menuId);
        assertEquals(245, OptionMenu.titleId);
        GameHarness.keys("5");
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(-1, city.tiles[0][0]);
        assertEquals(30, BattleController.goldStock[player]);

        BattleController.goldStock[player] = 300;
        int iron = Cursor.ironStock[player];
        GameHarness.keys("5");
        choose(329);
        chooseRow(1, 12);
        GameHarness.keys("5");
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(300 - Cursor.buildingTypes[12][3] * 10, BattleController.goldStock[player]);
        assertEquals(iron - Cursor.buildingTypes[12][6] * 10, Cursor.ironStock[player]);
        assertEquals(12, city.tiles[0][0]);
        assertEquals(Cursor.buildingTypes[12][5] * 15, city.buildProgress);

        // down to the centre: training list 8
        GameHarness.keys("8");
        assertEquals(8, Cursor.nodeIndex);
        GameHarness.keys("5");
        choose(330);
        assertEquals(8, OptionMenu.menuId);
        int unitType = OptionMenu.itemPictures[OptionMenu.selected][1];
        int gold = BattleController.goldStock[player];
        iron = Cursor.ironStock[player];
        int before = units(unitType);
        GameHarness.keys("5");
        assertEquals(unitType, city.trainingType);
        assertEquals(gold - GameData.unitTypes[unitType][4] * 10, BattleController.goldStock[player]);
        assertEquals(iron - GameData.unitTypes[unitType][5] * 10, Cursor.ironStock[player]);
        assertEquals((GameData.unitTypes[unitType][6] + (unitType == 1 ? 3 : 0)) * 25, city.trainingTime);

        // one turn takes the city's output off both and finishes neither
        int progress = city.buildProgress;
        int time = city.trainingTime;
        endTurn();
        assertTrue(city.buildProgress > 0 && city.buildProgress < progress);
        assertTrue(city.trainingTime > 0 && city.trainingTime < time);
        assertEquals(unitType, city.trainingType);
        assertEquals(before, units(unitType));
        for (int i = 0; i < 12 && (city.buildProgress != 0 || city.trainingType != -1); i++) {
            endTurn();
        }
        assertEquals(0, city.buildProgress);
        assertEquals(-1, city.buildCol);
        assertEquals(12, city.tiles[0][0]);
        assertEquals(-1, city.trainingType);
        assertEquals(before + 1, units(unitType));
        assertTrue(city.garrison.size() > 0);

        // the upgrade (once its type is known): short of iron first, then paid, then rushed
        Cursor.buildingFlags[13] = Util.setBit(Cursor.buildingFlags[13], player, true);
        openTown();
        GameHarness.keys("2");
        GameHarness.keys("5");
        choose(328);
        assertEquals(10, OptionMenu.menuId);
        Cursor.ironStock[player] = 10;
        GameHarness.keys("5");
        assertEquals(245, OptionMenu.titleId);
        GameHarness.keys("5");
        assertEquals(0, city.buildProgress);
        BattleController.goldStock[player] = 1000;
        Cursor.ironStock[player] = 3000;
        GameHarness.keys("5");
        choose(328);
        GameHarness.keys("5");
        assertEquals(1000 - Cursor.buildingTypes[13][3] * 10, BattleController.goldStock[player]);
        assertEquals(3000 - Cursor.buildingTypes[13][6] * 10, Cursor.ironStock[player]);
        assertEquals(12, city.tiles[0][0]);
        assertEquals(Cursor.buildingTypes[13][5] * -15, city.buildProgress);
        iron = Cursor.ironStock[player];
        GameHarness.keys("5");
        choose(333);
        assertEquals(13, OptionMenu.menuId);
        GameHarness.keys("5");
        // rushing costs the iron of the progress left times the type's column 5
        assertEquals(iron - Cursor.buildingTypes[13][5] * 15 * Cursor.buildingTypes[13][5], Cursor.ironStock[player]);
        assertEquals(-1, city.buildProgress);
        endTurn();
        assertEquals(13, city.tiles[0][0]);
        assertEquals(0, city.buildProgress);
    }

    @Test
    public void researchCompletesUnlocksItsTypeAndTheMarketTradesIron() throws Exception {
        startInTown();
        // the research slot at the panel's right end: list 5 of what the player may research
        GameHarness.keys("99");
        assertEquals(13, Cursor.nodeIndex);
        GameHarness.keys("5");
        assertEquals(5, OptionMenu.menuId);
        int count = MenuHelper.techCounts[player];
        assertFalse(Util.hasFlag(Cursor.buildingFlags[4], player));
        chooseRow(1, 4);
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(2, Cursor.researchKind[player]);
        assertEquals(4, BattleController.researchTarget[player]);
        endTurn();
        assertFalse(Util.hasFlag(Cursor.buildingFlags[4], player));
        assertEquals(2, Cursor.researchKind[player]);
        for (int i = 0; i < 30 && !Util.hasFlag(Cursor.buildingFlags[4], player); i++) {
            endTurn();
        }
        assertTrue(Util.hasFlag(Cursor.buildingFlags[4], player));
        assertEquals(count + 1, MenuHelper.techCounts[player]);

        // the market is now in the build list of an empty cell; rushed, it is there next turn
        openTown();
        GameHarness.keys("2");
        GameHarness.keys("5");
        choose(329);
        chooseRow(1, 4);
        assertEquals(10, OptionMenu.menuId);
        GameHarness.keys("5");
        assertEquals(4, BattleController.getPiece(BattleController.selectedPieceId).tiles[0][0]);
        Cursor.ironStock[player] = 2000;
        GameHarness.keys("5");
        choose(333);
        GameHarness.keys("5");
        endTurn();
        SpriteState city = openTown();
        assertEquals(0, city.buildProgress);

        // buying iron costs two gold each (dialog 25), selling gives one gold for two (dialog 26)
        BattleController.goldStock[player] = 300;
        Cursor.ironStock[player] = 100;
        GameHarness.keys("2");
        GameHarness.keys("5");
        choose(336);
        assertEquals(25, OptionMenu.menuId);
        type("20");
        GameHarness.keys("*");
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(260, BattleController.goldStock[player]);
        assertEquals(120, Cursor.ironStock[player]);
        GameHarness.keys("5");
        choose(335);
        assertEquals(26, OptionMenu.menuId);
        type("40");
        GameHarness.keys("*");
        assertEquals(280, BattleController.goldStock[player]);
        assertEquals(80, Cursor.ironStock[player]);
    }

    @Test
    public void aRenameIsKeptAndKeyElevenGoesToTheNextCity() throws Exception {
        SpriteState city = startInTown();
        short id = city.id;
        assertPanelDrawn(city);
        // the centre's menu by two taps on it: rename, text input 51 holding the old name
        GameHarness.tap(Cursor.centerX, Cursor.centerY);
        GameHarness.tap(Cursor.centerX, Cursor.centerY);
        assertEquals(6, OptionMenu.menuId);
        choose(334);
        assertEquals(51, OptionMenu.menuId);
        assertEquals(Util.joinText(city.name), OptionMenu.inputText);
        for (int i = 0; i < 30 && OptionMenu.inputText.length() > 0; i++) {
            GameHarness.keys("#");
        }
        type("Bea Xz");
        GameHarness.keys("*");
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals("Bea Xz", Util.joinText(city.name));
        assertPanelDrawn(city);

        // the garrison strip: the first unit's menu sends it to the back
        GameHarness.keys("88");
        assertEquals(12, Cursor.nodeIndex);
        Object first = city.garrison.firstElement();
        GameHarness.keys("5");
        assertEquals(1, OptionMenu.menuId);
        choose(323);
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(first, city.garrison.lastElement());

        // back to the map; the settler walks four cells off and founds a city, whose town opens
        // with the name prompt
        GameHarness.keys("#");
        assertEquals(1, PuzzleScreen.screenState);
        GameHarness.keys("#");
        Unit settler = BattleController.getUnit(BattleController.selectedId);
        assertEquals(1, settler.type);
        for (int i = 0; i < 12 && settler.posX > city.cellX - 4; i++) {
            if (settler.movesLeft == 0) {
                endTurn();
                GameHarness.keys("#");
                assertEquals(settler.id, BattleController.selectedId);
            }
            GameHarness.keys("4");
            // keys wait while the unit is still walking
            for (int j = 0; j < 60 && BattleController.stepFrame > 0; j++) {
                GameHarness.frames(1);
            }
        }
        assertEquals(city.cellX - 4, settler.posX);
        // a new turn's moves let it found the city from its menu
        endTurn();
        GameHarness.keys("#");
        assertEquals(settler.id, BattleController.selectedId);
        GameHarness.keys("5");
        choose(316);
        assertEquals(2, OptionMenu.menuId);
        GameHarness.keys("5");
        GameHarness.frames(2);
        assertEquals(51, OptionMenu.menuId);
        SpriteState second = BattleController.getPiece(BattleController.selectedPieceId);
        assertNotEquals(id, second.id);
        for (int i = 0; i < 30 && OptionMenu.inputText.length() > 0; i++) {
            GameHarness.keys("#");
        }
        type("Zed");
        GameHarness.keys("*");
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals("Zed", Util.joinText(second.name));
        // '*' goes round the player's cities
        GameHarness.keys("*");
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(id, BattleController.selectedPieceId);
        GameHarness.keys("*");
        assertEquals(second.id, BattleController.selectedPieceId);
    }

    /** A governor trained in the town keeps its place when its orders are confirmed there. */
    @Test
    public void aGovernorsOrdersConfirmedInTheTownAreItsOwn() throws Exception {
        GameHarness.start();
        GameHarness.startFreeGame();
        player = BattleController.currentPlayer;
        // a later era's research done gives the rank that offers the governor
        Cursor.buildingFlags[1] = Util.setBit(Cursor.buildingFlags[1], player, true);
        GameData.playerStats[player][16] = (short) GameData.computeRank(player);
        SpriteState city = openTown();
        GameHarness.keys("5");
        choose(330);
        chooseRow(2, 24);
        assertEquals(1, units(24));
        GameHarness.keys("88");
        assertEquals(12, Cursor.nodeIndex);
        Unit governor = BattleController.getUnit(((Short) Cursor.garrisonIds.elementAt(Cursor.garrisonIndex)).shortValue());
        assertEquals(24, governor.type);
        GameHarness.keys("5");
        choose(310);
        assertEquals(62, OptionMenu.menuId);
        int orders = governor.orderArg;
        GameHarness.keys("5");
        GameHarness.key(KeyEvent.KEYCODE_SOFT_LEFT);
        assertEquals(2, PuzzleScreen.screenState);
        assertEquals(orders ^ 1, governor.orderArg);
        assertTrue(city.garrison.contains(new Short(governor.id)));
        assertEquals(1, units(24));
    }

    /**
     * The settler walks back into its city, whose town opens; left, or saved there
     * and loaded, the map's '0' leaves the selection.
     */
    @Test
    public void aTownAUnitWalkedIntoIsLeftForTheMapsSelection() throws Exception {
        GameHarness.start();
        GameHarness.startMission();
        GameHarness.keys("#4");
        endTurn();
        assertEquals(1, BattleController.controlMode);
        GameHarness.keys("6");
        for (int i = 0; i < 60 && PuzzleScreen.screenState != 2; i++) {
            GameHarness.frames(1);
        }
        assertEquals(2, PuzzleScreen.screenState);
        // saved in the town, and loaded later
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        GameHarness.choose(343);
        GameHarness.keys("5");
        GameHarness.key(KeyEvent.KEYCODE_SOFT_RIGHT);
        assertEquals(1, PuzzleScreen.screenState);
        GameHarness.keys("0");
        assertEquals(0, BattleController.controlMode);
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        GameHarness.choose(345);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        GameHarness.keys("0");
        assertEquals(0, BattleController.controlMode);
    }

    /** The character of the cell the input grid's cursor is over, the rows drawn from firstVisible. */
    private static char charUnderCursor() {
        int row = OptionMenu.firstVisible + (Cursor.targetY - OptionMenu.listY) / OptionMenu.cellHeight;
        int column = (Cursor.targetX - OptionMenu.listX - OptionMenu.cellPad + 2) / OptionMenu.cellWidth;
        return OptionMenu.charGrid.charAt(row * OptionMenu.columns + column);
    }

    /** The scrolled rename grid: the cursor is drawn over the character that 5, or a tap, adds. */
    @Test
    public void theScrolledRenameGridsCursorIsOnTheCharacterThatIsAdded() throws Exception {
        startInTown();
        GameHarness.keys("5");
        choose(334);
        assertEquals(51, OptionMenu.menuId);
        for (int i = 0; i < 30 && OptionMenu.inputText.length() > 0; i++) {
            GameHarness.keys("#");
        }
        // down past the rows shown, so the grid scrolls and is drawn again
        for (int i = 0; i < 20 && OptionMenu.firstVisible < 3; i++) {
            GameHarness.keys("8");
        }
        assertEquals(3, OptionMenu.firstVisible);
        char drawn = charUnderCursor();
        GameHarness.keys("5");
        assertEquals(String.valueOf(drawn), OptionMenu.inputText);
        // a step right moves the cursor without drawing the grid again
        GameHarness.keys("6");
        drawn = charUnderCursor();
        GameHarness.keys("5");
        assertEquals(String.valueOf(drawn), OptionMenu.inputText.substring(1));
        // '0' is no step: the text, the cursor and the box stay
        String typed = OptionMenu.inputText;
        int x = Cursor.targetX;
        int y = Cursor.targetY;
        GameHarness.keys("0");
        assertEquals(51, OptionMenu.menuId);
        assertEquals(typed, OptionMenu.inputText);
        assertEquals(x, Cursor.targetX);
        assertEquals(y, Cursor.targetY);
        // a tap on the first row shown puts the cursor on the character it adds
        GameHarness.tap(OptionMenu.listX + OptionMenu.cellPad + (OptionMenu.cellWidth >> 1), OptionMenu.listY + (OptionMenu.cellHeight >> 1));
        assertEquals(String.valueOf(charUnderCursor()), OptionMenu.inputText.substring(2));
    }

    /**
     * On a 360-wide screen a one-row item one character too long is cut and its full text put
     * before its hint once, not again at every repaint.
     */
    @Test
    public void aCutItemsHintDoesNotGrowAtEachRepaint() throws Exception {
        startInTown(360, 640);
        // a list with hints, as Placement's treaty menus open it; text 266 is the long item
        short[][] hints = {Util.getText((short) 371), Util.getText((short) 373), Util.getText((short) 375)};
        GameState.showMenu((byte) 33, new byte[]{24, player}, new short[]{370, 266, 374}, Util.getText((short) 194),
                new short[]{121}, hints, GameData.playerStats[player][16]);
        GameHarness.keys("8");
        assertEquals(1, OptionMenu.selected);
        String hint = Util.getString((short) 266) + ":" + Util.getString((short) 373);
        assertEquals(hint, Util.joinText(OptionMenu.itemHints[1]));
        for (int i = 0; i < 3; i++) {
            // the surface given again (the app brought back, say) repaints the list
            GameHarness.view.surfaceChanged(GameHarness.view.getHolder(), 0, 360, 640);
            GameHarness.frames(2);
            GameHarness.keys("28");
        }
        assertEquals(hint, Util.joinText(OptionMenu.itemHints[1]));
        assertEquals(hint, Util.joinText(Cursor.tooltipText));
    }
}
