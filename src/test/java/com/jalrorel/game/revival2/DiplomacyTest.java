package com.jalrorel.game.revival2;

import java.util.Arrays;
import java.util.Enumeration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiplomacyTest {
    static void dump(String tag) {
        BattleController b = null;
        System.out.println("== " + tag + " state " + PuzzleScreen.screenState + " menu " + OptionMenu.menuId + " cam " + MapBoard.cameraX + "," + MapBoard.cameraY
            + " cw " + MapBoard.cellWidth + " ch " + MapBoard.cellHeight + " phase " + MapBoard.phase + " sel " + MapBoard.selectedId + " cur " + BattleController.currentPlayer
            + " round " + BattleController.roundNumber + " q " + BattleController.queues[0].size());
        for (Enumeration e = BattleController.objectsById.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof SpriteState) {
                SpriteState s = (SpriteState) o;
                System.out.println("  city " + s.id + " owner " + s.owner + " at " + s.cellX + "," + s.cellY + " flags " + s.flags);
            } else if (o instanceof Unit) {
                Unit u = (Unit) o;
                System.out.println("  unit " + u.id + " owner " + u.owner + " type " + u.type + " frame " + u.frame + " at " + u.posX + "," + u.posY + " moves " + u.animTick + " tgt " + u.targetX);
            }
        }
        for (int a = 0; a < 3; a++) System.out.println("  rel " + Arrays.toString(BattleController.relations[a]) + " tc " + Arrays.toString(BattleController.tileCodes[a]) + " rat " + Arrays.toString(BattleController.ratings[a]) + " base " + BattleController.baseCosts[a] + " init " + BattleController.initiative[a]);
    }

    static void hold(int code, int n) {
        GameHarness.view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, code));
        GameHarness.frames(n);
        GameHarness.view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, code));
        GameHarness.frames(1);
    }

    @Test
    public void explore() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        dump("map");
        for (int t = 0; t < 4; t++) {
            hold(android.view.KeyEvent.KEYCODE_POUND, 25);
            dump("after hold # " + t);
            GameHarness.keys("5");
            GameHarness.frames(10);
            dump("after 5 " + t);
            for (int i = 0; i < 10 && PuzzleScreen.screenState != 1; i++) {
                GameHarness.keys("5");
                GameHarness.frames(10);
                dump("after 5");
            }
        }
    }
}
