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

    static void menu(String s) {
        dump(s);
        System.out.println("   mode " + OptionMenu.mode + " items " + java.util.Arrays.toString(OptionMenu.itemIds) + " opts " + java.util.Arrays.toString(OptionMenu.options) + " title " + OptionMenu.titleId + " result " + OptionMenu.result + " sel " + OptionMenu.selected);
    }
    static SpriteState city() { return BattleController.getObject(BattleController.pendingKind); }
    static void cityDump() {
        SpriteState c = city();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 3; i++) for (int j = 0; j < 3; j++) b.append(c.tiles[i][j]).append(' ');
        System.out.println("   city " + c.id + " tiles " + b + " build " + c.buildCol + "," + c.buildRow + " p " + c.buildProgress + " train " + c.trainingType + " t " + c.trainingTime + " health " + c.health + " name " + Util.joinText(c.name) + " garrison " + c.garrison);
    }
    static void step(String keys, String name) throws Exception {
        GameHarness.keys(keys);
        GameHarness.frames(8);
        menu(name);
        shot(name);
    }

    static void type(char c) {
        int idx = OptionMenu.charGrid.indexOf(c);
        int row = idx / OptionMenu.columns, col = idx % OptionMenu.columns;
        for (int i = 0; i < 30 && OptionMenu.selected != row; i++) GameHarness.keys("8");
        for (int i = 0; i < 30 && OptionMenu.cursorColumn != col; i++) GameHarness.keys("6");
        GameHarness.keys("5");
        System.out.println("   typed " + c + " row " + row + " col " + col + " sel " + OptionMenu.selected + " vis " + OptionMenu.visibleRows + " first " + OptionMenu.firstVisible + " text " + OptionMenu.inputText);
    }
    @Test
    public void explore6() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        step("*", "star");
        step("5", "town");
        step("5", "m6");
        step("8", "m6");
        step("5", "input");
        System.out.println("   cols " + OptionMenu.columns + " vis " + OptionMenu.visibleRows);
        for (int i = 0; i < 12; i++) GameHarness.keys("#");
        for (char c : "Bea Xz".toCharArray()) type(c);
        shot("typed");
        step("*", "submit");
        cityDump();
        Cursor.buildingFlags[4] = Util.setBit(Cursor.buildingFlags[4], 0, true);
        step("2", "n0");
        step("5", "m6");
        step("5", "list");
        System.out.println("   extras " + java.util.Arrays.deepToString(OptionMenu.extras));
        step("5", "confirm");
        step("5", "yes");
        cityDump();
        Cursor.ironStock[0] = 1000;
        step("5", "m6");
        step("5", "rush");
        step("5", "rushyes");
        cityDump();
        step("#", "leave");
        GameHarness.view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_POUND));
        GameHarness.frames(25);
        GameHarness.view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_POUND));
        GameHarness.frames(10);
        menu("held");
        for (int i = 0; i < 6 && PuzzleScreen.screenState == 3; i++) { step("5", "ok"); GameHarness.frames(20); }
        System.out.println("   round " + BattleController.roundNumber);
        cityDump();
        step("2", "n0");
        step("5", "m6");
        step("5", "buy");
        System.out.println("   grid " + OptionMenu.charGrid + " cols " + OptionMenu.columns + " useDigits " + OptionMenu.useDigits);
        type('2'); type('0');
        shot("buying");
        step("*", "bought");
        step("5", "m6");
        step("8", "m6");
        step("5", "sell");
        System.out.println("   grid " + OptionMenu.charGrid + " cols " + OptionMenu.columns + " useDigits " + OptionMenu.useDigits);
        type('4'); type('0');
        step("*", "sold");
    }

    @Test
    public void explore5() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        step("*", "star");
        step("5", "town");
        step("2", "n0");
        step("555", "build");
        Cursor.ironStock[0] = 1000;
        step("5", "m6");
        step("5", "rush");
        step("5", "rushyes");
        cityDump();
        step("#", "leave");
        step("#", "end");
        GameHarness.frames(40);
        for (int i = 0; i < 5 && PuzzleScreen.screenState == 3; i++) step("5", "ok");
        cityDump();
        Cursor.buildingFlags[13] = Util.setBit(Cursor.buildingFlags[13], 0, true);
        step("*", "star");
        step("5", "town");
        step("2", "n0");
        step("5", "m6");
        step("5", "upg");
        step("5", "upgyes");
        cityDump();
        step("5", "m6");
        step("8", "m6");
        step("5", "cancel");
        cityDump();
        step("5", "m6");
        step("5", "demol");
        step("5", "demolyes");
        cityDump();
        step("8", "centre");
        step("55", "trainlist");
        step("5", "train");
        step("5", "m6");
        step("5", "rushT");
        step("5", "rushTyes");
        cityDump();
        step("88", "garr");
        step("5", "g");
        step("8", "g");
        step("5", "info");
        step("5", "infook");
        step("5", "g");
        step("88", "g");
        step("5", "disband");
        step("5", "disbandyes");
        cityDump();
        step("4", "left");
        step("4", "left");
        step("6", "right");
        step("6", "right");
        step("6", "right");
        step("6", "right");
    }

    @Test
    public void explore4() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        StringBuilder b = new StringBuilder();
        for (int t = 0; t < Cursor.buildingFlags.length; t++) if (Util.hasFlag(Cursor.buildingFlags[t], 0)) b.append(t).append(' ');
        b.append(" units ");
        for (int t = 0; t < Cursor.unitFlags.length; t++) if (Util.hasFlag(Cursor.unitFlags[t], 0)) b.append(t).append(' ');
        System.out.println("   flags " + b);
        step("*", "star");
        step("5", "town");
        step("5", "centre");
        step("5", "centre5");
        step("5", "centre55");
        cityDump();
        step("99", "research");
        step("5", "research5");
        step("5", "research55");
        System.out.println("   upgrade " + Cursor.upgradeState[0] + " slot " + BattleController.activeSlot2[0]);
        step("21", "toCentre");
        step("5", "c5");
        step("88", "c58");
        step("5", "c585");
        String t = OptionMenu.inputText;
        System.out.println("   input '" + t + "' grid " + OptionMenu.charGrid + " max " + OptionMenu.defaultSpacing);
        step("##", "del2");
        step("5", "add");
        step("6", "right");
        step("5", "add2");
        System.out.println("   input '" + OptionMenu.inputText + "'");
        step("*", "submit");
        cityDump();
        step("#", "leave");
        cityDump();
    }

    @Test
    public void explore3() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        step("#", "sel");
        System.out.println("   phase " + BattleController.phase + " sel " + BattleController.selectedId);
        for (String k : new String[]{"6", "5", "6", "6", "5", "5"}) {
            step(k, "mv" + k);
            GameHarness.frames(30);
            Unit u = BattleController.getUnit((short) 1002);
            System.out.println("   phase " + BattleController.phase + " sel " + BattleController.selectedId + " settler at " + u.posX + "," + u.posY + " tick " + u.animTick);
        }
    }

    @Test
    public void explore2() throws Exception {
        GameHarness.start();
        for (int i = 0; i < 12 && PuzzleScreen.screenState != 1; i++) {
            GameHarness.keys("5");
            GameHarness.frames(5);
        }
        GameHarness.frames(20);
        step("*", "star");
        step("5", "town");
        cityDump();
        step("2", "up");
        step("5", "up5");
        step("5", "up55");
        step("5", "up555");
        step("5", "up5555");
        cityDump();
        step("5", "x");
        step("5", "x");
        cityDump();
        step("5", "okcost");
        for (Object id : city().garrison) System.out.println("   unit " + id + " frame " + BattleController.getUnit(((Short) id).shortValue()).frame + " type " + BattleController.getUnit(((Short) id).shortValue()).type);
        step("888", "garrison");
        step("6", "g2");
        step("5", "g2m");
        step("5", "g2f");
        for (Object id : city().garrison) System.out.println("   unit " + id + " frame " + BattleController.getUnit(((Short) id).shortValue()).frame);
        step("#", "leave");
        for (int i = 0; i < 8; i++) {
            step("#", "end" + i);
            GameHarness.frames(30);
            System.out.println("   round " + BattleController.roundNumber + " phase " + BattleController.phase + " noSel " + BattleController.noSelection);
            cityDump();
            if (PuzzleScreen.screenState == 3) step("5", "ok" + i);
        }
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
        GameHarness.frames(40);
        System.out.println("cur " + Cursor.curX + "," + Cursor.curY + " target " + Cursor.targetX + "," + Cursor.targetY + " slide " + Cursor.slideOffset + " redraw " + Cursor.needsRedraw + " sw " + Cursor.screenWidth + " cx " + Cursor.centerX);
        shot("town40");
        Cursor.needsRedraw = true;
        GameHarness.frames(1);
        try (FileOutputStream out = new FileOutputStream("/tmp/p11-shots/back.png")) {
            Util.backBuffer.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
