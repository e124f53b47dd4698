package com.jalrorel.game.revival2;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Widths in the machine's font: its fixed-width typeface at the size Graphics draws text with
 * (a default Paint, 12 px), which suits a 240x320 screen.
 */
final class FontMetrics {
    static Paint paint;

    static void load() {
        if (paint == null) {
            paint = new Paint(0);
            paint.setTypeface(Typeface.MONOSPACE);
        }
    }

    /** Pixel width of s, rounded up; load() must have run. */
    static int stringWidth(String s) {
        return (int) Math.ceil(paint.measureText(s));
    }
}
