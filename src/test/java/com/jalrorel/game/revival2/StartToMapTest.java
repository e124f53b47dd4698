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
public class StartToMapTest {
    static void shot(String name) throws Exception {
        GameHarness.view.repaintCanvas();
        try (FileOutputStream out = new FileOutputStream("/tmp/p9/" + name + ".png")) {
            GameHarness.view.screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
    @Test
    public void keysLeadFromTheSplashThroughTheMenuToMissionOne() throws Exception {
        GameHarness.start();
        assertEquals(50, OptionMenu.menuId);
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            System.out.println("state " + PuzzleScreen.screenState + " menu " + OptionMenu.menuId + " turn " + BattleController.currentTurn);
            shot("a" + i);
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(5);
        shot("map");
        System.out.println("grid " + MapBoard.gridCols + "x" + MapBoard.gridRows + " cam " + MapBoard.cameraX + "," + MapBoard.cameraY
            + " panel " + MapBoard.panelWidth + "x" + MapBoard.panelHeight + " cell " + MapBoard.cellWidth + "x" + MapBoard.cellHeight
            + " btn " + MapBoard.buttonWidth + "x" + MapBoard.buttonHeight + " scr " + PuzzleScreen.screenWidth + "x" + PuzzleScreen.screenHeight
            + " heights " + MapBoard.cellHeights.length + "x" + MapBoard.cellHeights[0].length + " player " + MapBoard.currentPlayer);
        for (java.util.Enumeration e = MapBoard.playerUnits.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            java.util.Vector v = (java.util.Vector) MapBoard.playerUnits.get(k);
            StringBuilder sb = new StringBuilder("units " + k + ":");
            for (Object id : v) { Unit u = BattleController.getUnit(((Short) id).shortValue()); sb.append(" ").append(id).append(u == null ? "?" : "@" + u.posX + "," + u.posY + " t" + u.type + " o" + u.owner); }
            System.out.println(sb);
        }
        for (java.util.Enumeration e = MapBoard.objectsById.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            Object o = MapBoard.objectsById.get(k);
            if (o instanceof SpriteState) { SpriteState c = (SpriteState) o; System.out.println("city " + k + " owner " + c.owner + " at " + c.cellX + "," + c.cellY); }
        }
        for (int y = 0; y < MapBoard.cellHeights[0].length; y++) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < MapBoard.cellHeights.length; x++) sb.append(String.format("%3d", MapBoard.cellHeights[x][y]));
            System.out.println(sb);
        }
        GameHarness.keys("5");
        GameHarness.frames(5);
        shot("after5");
        System.out.println("state " + PuzzleScreen.screenState + " menu " + OptionMenu.menuId);
        assertEquals(1, PuzzleScreen.screenState);
    }
}
