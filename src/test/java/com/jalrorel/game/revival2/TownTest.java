package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TownTest {
    static int shotNo;
    static void shot(String name) throws Exception {
        synchronized (GameHarness.view) {
            try (FileOutputStream out = new FileOutputStream("/tmp/p11-shots/t" + (shotNo++) + "-" + name + ".png")) {
                GameHarness.view.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
    static void dump(String s) {
        System.out.println("## " + s + " state " + PuzzleScreen.screenState + " menu " + OptionMenu.menuId + " node " + Cursor.nodeIndex
            + " gold " + BattleController.barColors[BattleController.currentPlayer] + " iron " + Cursor.ironStock[BattleController.currentPlayer]);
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
        System.out.println("player " + BattleController.currentPlayer + " key " + BattleController.ownerKey);
        Vector cities = (Vector) BattleController.cacheByKey.get(BattleController.ownerKey);
        System.out.println("cities " + cities);
        for (Object o : BattleController.objectsById.values()) {
            if (o instanceof SpriteState) {
                SpriteState s = (SpriteState) o;
                System.out.println("city " + s.id + " owner " + s.owner + " at " + s.cellX + "," + s.cellY + " garrison " + s.garrison);
            }
        }
        shot("map");
        System.out.println("phase " + BattleController.phase + " cam " + BattleController.cameraX + "," + BattleController.cameraY
            + " cw " + BattleController.cellWidth + " ch " + BattleController.cellHeight);
        GameHarness.keys("*");
        GameHarness.frames(10);
        System.out.println("phase " + BattleController.phase + " cam " + BattleController.cameraX + "," + BattleController.cameraY + " pk " + BattleController.pendingKind);
        dump("afterstar");
        shot("after5");
        GameHarness.keys("5");
        GameHarness.frames(10);
        dump("after55");
        shot("after55");
    }
}
