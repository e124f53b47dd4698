package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
    static void log(String s) {
        System.out.println("P14 " + s + " state=" + PuzzleScreen.screenState + " menu=" + OptionMenu.menuId
                + " sel=" + OptionMenu.selected + " round=" + BattleController.roundNumber);
    }

    static String snapshot() {
        TreeMap<Integer, String> units = new TreeMap<>();
        TreeMap<Integer, String> sites = new TreeMap<>();
        for (Enumeration e = BattleController.objectsById.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            if (o instanceof Unit) {
                Unit u = (Unit) o;
                units.put((int) u.id, u.owner + "@" + u.posX + "," + u.posY + " t" + u.type + " x" + u.experience + " h" + u.homeId);
            } else if (o instanceof SpriteState) {
                SpriteState s = (SpriteState) o;
                sites.put((int) s.id, s.owner + "@" + s.cellX + "," + s.cellY + " " + Util.joinText(s.name) + " hp" + s.health
                        + " b" + s.buildProgress + " " + Arrays.toString(s.buildingCounts));
            }
        }
        return "units " + units + "\nsites " + sites + "\ngold " + Arrays.toString(BattleController.barColors)
                + "\niron " + Arrays.toString(Cursor.ironStock)
                + "\nresearch " + Arrays.toString(Cursor.unitFlags) + Arrays.toString(Cursor.buildingFlags)
                + Arrays.toString(Cursor.upgradeState) + Arrays.toString(BattleController.activeSlot2)
                + Arrays.toString(BattleController.actionProgress)
                + "\nrelations " + Arrays.deepToString(BattleController.relations)
                + "\nturn " + BattleController.roundNumber + " player " + BattleController.currentPlayer
                + " mission " + BattleController.currentTurn;
    }

    @Test
    public void explore() throws Exception {
        GameHarness.start();
        log("start");
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        log("map");
        for (int i = 0; i < 300 && BattleController.roundNumber < 4; i++) {
            if (PuzzleScreen.screenState == 3) {
                log("dialog " + i);
                GameHarness.keys("5");
            } else if (PuzzleScreen.screenState == 2) {
                log("town " + i);
                GameHarness.key(KeyEvent.KEYCODE_SOFT_RIGHT);
            } else {
                GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POUND));
                GameHarness.frames(25);
                GameHarness.view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POUND));
                log("held " + i);
            }
            GameHarness.frames(10);
        }
        log("played");
        String before = snapshot();
        System.out.println(before);
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        GameHarness.frames(3);
        log("menu");
        GameHarness.keys("8");
        log("down");
        GameHarness.keys("5");
        GameHarness.frames(3);
        log("save list");
        GameHarness.keys("5");
        GameHarness.frames(3);
        log("saved");
        BattleController.barColors[0] += 500;
        GameHarness.key(KeyEvent.KEYCODE_MENU);
        GameHarness.frames(3);
        GameHarness.keys("88");
        GameHarness.keys("5");
        GameHarness.frames(3);
        log("load list");
        GameHarness.keys("5");
        GameHarness.frames(3);
        log("loaded");
        String after = snapshot();
        System.out.println(after);
        assertEquals(before, after);
    }
}
