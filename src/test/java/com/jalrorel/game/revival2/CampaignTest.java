package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CampaignTest {
    static int n;
    static void shot(String name) throws Exception {
        GameHarness.frames(2);
        synchronized (GameHarness.view) {
            try (FileOutputStream out = new FileOutputStream("/tmp/p10/" + (n++) + "-" + name + ".png")) {
                GameHarness.view.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
    static void dump() {
        System.out.println("state " + PuzzleScreen.screenState + " menu " + OptionMenu.menuId + " mission " + BattleController.currentTurn + " round " + BattleController.roundNumber + " phase " + BattleController.phase + " cam " + BattleController.cameraX + "," + BattleController.cameraY + " sel " + BattleController.selectedId + " cur " + BattleController.currentPlayer);
        for (java.util.Enumeration e = BattleController.objectsById.elements(); e.hasMoreElements();) {
            Object o = e.nextElement();
            if (o instanceof Unit) { Unit u = (Unit) o; System.out.println("  unit " + u.id + " owner " + u.owner + " at " + u.posX + "," + u.posY + " type " + u.type + " frame " + u.frame + " moves " + u.animTick + " hp " + u.animSpeed); }
            else { SpriteState s = (SpriteState) o; System.out.println("  city " + s.id + " owner " + s.owner + " at " + s.cellX + "," + s.cellY + " flags " + s.flags); }
        }
    }
    @Test
    public void explore() throws Exception {
        GameHarness.start();
        GameHarness.keys("555");
        GameHarness.frames(3);
        dump();
        shot("brief");
        GameHarness.keys("5");
        dump();
        shot("map");
        for (String k : System.getProperty("p10keys", "2,4,6,8,5").split(",")) {
            GameHarness.keys(k);
            dump();
            shot("k" + k);
        }
    }
}
