package com.jalrorel.game.revival2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Saving and loading games through the game menu and the main menu, and the options. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
    /** Main menu, Campaign, mission 1, past its briefing to the map. */
    private static void startMission() {
        GameHarness.startMission();
        assertEquals(1, BattleController.missionIndex);
    }

    /** Moves the selection of the open menu to the item with text id and picks it. */
    private static void choose(int id) {
        for (int i = 0; i < 20 && OptionMenu.itemIds[OptionMenu.selected] != id; i++) {
            GameHarness.keys("8");
        }
        assertEquals(id, OptionMenu.itemIds[OptionMenu.selected]);
        GameHarness.keys("5");
        GameHarness.frames(3);
    }

    /** Ends turns as a player does (holding '#', then yes in dialog 64) until the round is reached. */
    private static void playTo(int round) {
        for (int i = 0; i < 400 && BattleController.roundNumber < round; i++) {
            if (PuzzleScreen.screenState == 3) {
                GameHarness.keys("5");
            } else if (PuzzleScreen.screenState == 2) {
                GameHarness.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            } else {
                GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                GameHarness.frames(25);
                GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
            }
            GameHarness.frames(10);
        }
        assertEquals(round, BattleController.roundNumber);
        for (int i = 0; i < 20 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
        }
    }

    private static void gameMenu(int item) {
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        assertEquals(4, OptionMenu.menuId);
        choose(item);
    }

    /** Units, cities, gold, iron, research, relations and the round. */
    private static String snapshot() {
        TreeMap<Integer, String> units = new TreeMap<>();
        TreeMap<Integer, String> cities = new TreeMap<>();
        for (Enumeration e = BattleController.objectsById.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof Unit) {
                Unit u = (Unit) o;
                units.put((int) u.id, u.owner + "@" + u.posX + "," + u.posY + " type " + u.type + " xp " + u.experience);
            } else {
                SpriteState s = (SpriteState) o;
                cities.put((int) s.id, s.owner + "@" + s.cellX + "," + s.cellY + " " + Util.joinText(s.name) + " "
                        + s.health + " " + s.buildProgress + " " + Arrays.toString(s.buildingCounts));
            }
        }
        return "units " + units + "\ncities " + cities
                + "\ngold " + Arrays.toString(BattleController.goldStock) + " iron " + Arrays.toString(Cursor.ironStock)
                + "\nresearch " + Arrays.toString(Cursor.unitFlags) + Arrays.toString(Cursor.buildingFlags)
                + Arrays.toString(Cursor.researchKind) + Arrays.toString(BattleController.researchTarget)
                + Arrays.toString(BattleController.researchProgress)
                + "\nrelations " + Arrays.deepToString(BattleController.relations)
                + "\nround " + BattleController.roundNumber + " player " + BattleController.currentPlayer
                + " mission " + BattleController.missionIndex;
    }

    private static byte[] slotSummary(int record) throws Exception {
        RecordStore store = RecordStore.open("option", false);
        try {
            return store.getRecord(record);
        } finally {
            store.close();
        }
    }

    @Test
    public void aGameSavedAndLoadedIsTheSameGame() throws Exception {
        GameHarness.start();
        startMission();
        int round = BattleController.roundNumber + 2;
        playTo(round);
        // a treaty's worth of relations, so that they are not all zero
        BattleController.relations[0][1] = 7;
        BattleController.relations[1][0] = -4;
        String saved = snapshot();
        SpriteState city = BattleController.getPiece(((Short) ((Vector) BattleController.piecesByPlayer.get(BattleController.currentPlayerKey)).firstElement()).shortValue());
        short[] attributes = city.attributes.clone();

        // game menu, Save game, the first slot
        gameMenu(343);
        assertEquals(22, OptionMenu.menuId);
        assertEquals(394, OptionMenu.itemIds[0]);
        GameHarness.keys("5");
        assertEquals(1, PuzzleScreen.screenState);
        // the slot list now shows the save's summary: mission 1 of the campaign
        gameMenu(343);
        assertEquals(379, OptionMenu.itemIds[0]);
        assertEquals("1 " + Util.getString((short) 175), Util.joinText((short[]) OptionMenu.itemArgs[0][0]));
        assertEquals(394, OptionMenu.itemIds[1]);
        GameHarness.key(KeyEvent.KEYCODE_SOFT_RIGHT);

        playTo(round + 1);
        assertNotEquals(saved, snapshot());
        // game menu, Load game: slot 1 comes first (an autosave would be listed last)
        gameMenu(345);
        assertEquals(23, OptionMenu.menuId);
        assertTrue(OptionMenu.itemArgs[0][1] instanceof Integer);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(saved, snapshot());
        // a city's attributes as a turn gives them, and the selected unit one of the loaded game
        assertArrayEquals(attributes, BattleController.getPiece(city.id).attributes);
        assertSame(BattleController.getUnit(BattleController.focusedUnit.id), BattleController.focusedUnit);
        // saving over the slot deletes the old save's records first
        gameMenu(343);
        GameHarness.keys("5");
        RecordStore save = RecordStore.open("save1", false);
        assertEquals(4, save.getNumRecords());
        save.close();

        // after playing on and a restart of the app, the main menu's Load game brings it back
        playTo(round + 1);
        GameHarness.start();
        choose(438);
        assertEquals(23, OptionMenu.menuId);
        assertTrue(OptionMenu.itemArgs[0][1] instanceof Integer);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(saved, snapshot());

        // at the highest difficulty loading is refused with text 271
        GameState.difficulty = 3;
        gameMenu(345);
        assertEquals(0, OptionMenu.menuId);
        assertEquals(271, OptionMenu.titleId);
    }

    /** A game saved with its unit selected loads with that unit selected, and '0' leaves the selection. */
    @Test
    public void aGameSavedWithAUnitSelectedLoadsWithItSelected() throws Exception {
        GameHarness.start();
        startMission();
        GameHarness.keys("#");
        assertEquals(1, BattleController.controlMode);
        short selected = BattleController.focusedUnit.id;
        gameMenu(343);
        GameHarness.keys("5");
        gameMenu(345);
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, BattleController.controlMode);
        assertEquals(selected, BattleController.focusedUnit.id);
        GameHarness.keys("0");
        assertEquals(0, BattleController.controlMode);
    }

    @Test
    public void anOptionChangedIsReadBackAfterTheAppRestarts() throws Exception {
        GameHarness.start();
        boolean[] start = GameState.settings.clone();
        choose(563);
        assertEquals(20, OptionMenu.menuId);
        // switch music and autosave over, then OK
        for (int index : new int[]{GameState.musicIdx, GameState.optAutosave}) {
            while (OptionMenu.selected != index) {
                GameHarness.keys("8");
            }
            GameHarness.keys("5");
        }
        GameHarness.key(KeyEvent.KEYCODE_SOFT_LEFT);
        boolean[] chosen = start.clone();
        chosen[GameState.musicIdx] ^= true;
        chosen[GameState.optAutosave] ^= true;
        assertArrayEquals(chosen, GameState.settings);
        assertEquals(chosen[GameState.musicIdx], GameState.musicOn);

        // the app ends and its memory with it; the new start reads the "option" store
        System.arraycopy(start, 0, GameState.settings, 0, start.length);
        GameState.musicOn = start[GameState.musicIdx];
        GameHarness.start();
        assertArrayEquals(chosen, GameState.settings);
        assertEquals(chosen[GameState.musicIdx], GameState.musicOn);
    }

    @Test
    public void theAutosaveAppearsAfterTenRoundsWithItsOptionOn() throws Exception {
        GameHarness.start();
        GameState.settings[GameState.optAutosave] = true;
        startMission();
        int tenth = (BattleController.roundNumber / 10 + 1) * 10;
        playTo(tenth);
        assertNull(slotSummary(5));
        playTo(tenth + 1);
        byte[] summary = slotSummary(5);
        assertNotNull(summary);
        assertEquals(-1, summary[0]);
        assertEquals(BattleController.missionIndex, summary[1]);

        // the main menu's load list offers it, and it loads as the tenth round
        GameHarness.start();
        choose(438);
        assertEquals(23, OptionMenu.menuId);
        assertEquals(1, OptionMenu.itemIds.length);
        assertTrue(((String) OptionMenu.itemArgs[0][1]).startsWith(Util.getString((short) 399)));
        GameHarness.keys("5");
        GameHarness.frames(3);
        assertEquals(1, PuzzleScreen.screenState);
        assertEquals(tenth, BattleController.roundNumber);
        assertTrue(BattleController.autoSaveLoaded);
    }

    @Test
    public void loadAfterALostMissionWithNoSaveGoesToTheMainMenu() throws Exception {
        GameHarness.start();
        startMission();
        // the player's last unit falls: BattleController queues the loss message 490 as dialog 16
        BattleController.queueMessage((short) 490, 1, null, null, BattleController.currentPlayer, (byte) 16, (short) 182, 5);
        for (int i = 0; i < 50 && OptionMenu.menuId != 16; i++) {
            GameHarness.frames(1);
        }
        assertEquals(16, OptionMenu.menuId);
        GameHarness.keys("5");
        assertEquals(17, OptionMenu.menuId);
        // Load with no save in any slot: the main menu, not the lost map
        choose(438);
        assertEquals(3, PuzzleScreen.screenState);
        assertEquals(50, OptionMenu.menuId);
    }
}
