package com.jalrorel.game.revival2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {
    private static final int BLACK = 0xFF000000;

    @Test
    public void formatsEachArgumentKind() {
        Util.textTable.put(new Short((short) 9001), Util.toChars("Gold"));
        Util.textTable.put(new Short((short) 9000), Util.toChars("%0 %1 %2 %3 %4 50% %9"));
        Object[] args = {"Ann", new Integer(-12), new Byte((byte) 7), new Short((short) 9001), Util.toChars("x_y")};
        assertEquals("Ann -12 7 Gold x_y 50% %9", Util.joinText(Util.formatText((short) 9000, args)));
        assertEquals("", Util.getString((short) 9999));
    }

    @Test
    public void wrapsAtSpacesAndBreaks() {
        short[] t = Util.toChars("aaa bbb cc_d");
        assertEquals(3, Util.countRows(t, 7));  // "aaa bbb" / "cc" / "d"
        assertEquals(4, Util.countRows(t, 5));  // "aaa" / "bbb" / "cc" / "d"
        assertEquals(2, Util.countRows(Util.toChars("abcdefgh"), 4));
        assertNull(Util.wrapText("abc", 3 * Util.charWidth));
        assertEquals("ab", Util.wrapText("abc", 2 * Util.charWidth + 1));
    }

    @Test
    public void randomStaysInBoundsAndRepeatsForASeed() {
        int[] first = new int[50];
        Util.setSeed(42);
        for (int i = 0; i < first.length; i++) {
            first[i] = Util.randomRange(-3, 3);
            assertTrue(first[i] >= -3 && first[i] <= 3);
        }
        Util.setSeed(42);
        for (int i = 0; i < first.length; i++) {
            assertEquals(first[i], Util.randomRange(-3, 3));
        }
        assertEquals(5, Util.randomRange(5, 2));
    }

    @Test
    public void setsAndTestsBits() {
        byte b = Util.setBit(0, 7, true);
        assertEquals((byte) 0x80, b);
        assertTrue(Util.hasFlag(b, 7));
        assertFalse(Util.hasFlag(b, 6));
        assertEquals(0, Util.setBit(b, 7, false));
    }

    @Test
    public void drawsTextAndSpriteWhereAsked() {
        AppCtrl.context = RuntimeEnvironment.getApplication();
        GameImage image = GameImage.create(200, 200);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 200, 200);
        Util.drawText(g, "HH", 100, 10);
        boolean inked = false;
        for (int x = 100; x < 100 + 2 * Util.charWidth; x++) {
            for (int y = 10; y < 10 + Util.charHeight; y++) {
                inked |= image.bitmap.getPixel(x, y) != BLACK;
            }
        }
        assertTrue(inked);
        assertEquals(BLACK, image.bitmap.getPixel(99, 10 + Util.charHeight / 2));
        // sprite 24 frame 1 is the second player's portrait, a red disc, 80x94
        Util.drawSprite(g, 24, 1, 10, 40);
        assertEquals(0xFFFF0000, image.bitmap.getPixel(50, 87));
        assertEquals(BLACK, image.bitmap.getPixel(91, 87));
    }
}
