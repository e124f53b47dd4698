/*
 * Checks drawing through Graphics onto a 20x20 GameImage by reading pixels back from its bitmap:
 * clipping, image anchors and bottom-anchored text. A new image is built for each test, and its
 * unpainted pixels read back as WHITE.
 */
package com.jalrorel.game.revival2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasGraphicsTest {
    /**
     * Read-back pixels are ARGB with full alpha, while setColor takes only the RGB part:
     * setColor(0xFF0000) reads back as RED.
     */
    private static final int WHITE = 0xFFFFFFFF;
    private static final int RED = 0xFFFF0000;
    private static final int BLUE = 0xFF0000FF;

    private final GameImage image = GameImage.create(20, 20);
    private final Graphics g = image.getGraphics();

    private int at(int x, int y) {
        return image.bitmap.getPixel(x, y);
    }

    @Test
    public void setClipReplacesThePreviousClip() {
        g.setColor(0xFF0000);
        // A 5x5 clip at the origin covers pixels 0 to 4, so (4, 4) turns red and (5, 5) stays
        // white.
        g.setClip(0, 0, 5, 5);
        g.fillRect(0, 0, 20, 20);
        assertEquals(RED, at(4, 4));
        assertEquals(WHITE, at(5, 5));
        g.setColor(0, 0, 255);
        // This clip replaces the first instead of intersecting it; an intersection of the two
        // would be empty and (12, 12) would not turn blue.
        g.setClip(10, 10, 5, 5);
        g.fillRect(0, 0, 20, 20);
        assertEquals(RED, at(4, 4));
        assertEquals(BLUE, at(12, 12));
        assertEquals(WHITE, at(15, 12));
    }

    @Test
    public void drawImageFollowsTheAnchor() {
        GameImage tile = GameImage.create(4, 4);
        Graphics tg = tile.getGraphics();
        tg.setColor(0xFF0000);
        tg.fillRect(0, 0, 4, 4);
        // 3 = HCENTER | VCENTER: the tile's middle lands on (10, 10).
        g.drawImage(tile, 10, 10, 3);
        // A 4x4 tile centred on (10, 10) spans pixels 8 to 11 on each axis.
        assertEquals(RED, at(8, 8));
        assertEquals(RED, at(11, 11));
        assertEquals(WHITE, at(7, 8));
        assertEquals(WHITE, at(12, 11));
        // 40 = RIGHT | BOTTOM: the tile ends just before (4, 4).
        g.drawImage(tile, 4, 4, 40);
        assertEquals(RED, at(0, 0));
        assertEquals(RED, at(3, 3));
        assertEquals(WHITE, at(4, 4));
    }

    @Test
    public void textAnchoredAtTheBottomEndsAtItsY() {
        // 36 = LEFT | BOTTOM: the descender of g ends at row 12, nothing is drawn below it
        g.setColor(0);
        g.drawChar('g', 2, 12, 36);
        g.drawString("gj", 10, 12, 36);
        // Set once any pixel differs from WHITE, so the test fails if nothing was drawn at all.
        boolean drawn = false;
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 20; y++) {
                drawn |= at(x, y) != WHITE;
                if (y > 12) {
                    assertEquals(WHITE, at(x, y));
                }
            }
        }
        assertTrue(drawn);
    }
}
