package com.jalrorel.game.revival2;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * MIDP Graphics: the colour and stroke live in paint; CanvasGraphics draws with it.
 */
public abstract class Graphics {
    // No flags: MIDP draws without anti-aliasing, so the pixels land where the MIDP rules say.
    protected Paint paint = new Paint(0);

    // Text is laid out in cells of one width (Util.charWidth); the machine's fixed-width font fits
    // them, and at this size it keeps every stroke, the crossbars of t and f among them.
    protected Graphics() {
        paint.setTypeface(Typeface.MONOSPACE);
    }

    public final void setColor(int rgb) {
        // MIDP colours are opaque 0xRRGGBB; drawImage draws with this paint, so alpha must be 0xFF.
        paint.setColor(0xFF000000 | rgb);
    }

    public final void setColor(int red, int green, int blue) {
        setColor(red << 16 | green << 8 | blue);
    }

    // 0 = SOLID, 1 = DOTTED.
    public final void setStrokeStyle(int style) {
        paint.setPathEffect(style == 0 ? null : new DashPathEffect(new float[]{1, 1}, 0));
    }

    // Mode 0, the only one the code asks for, is plain drawing over what is there.
    public final void setMode(int mode) {
        paint.setXfermode(null);
    }

    public abstract void drawChar(char ch, int x, int y, int anchor);

    public abstract void setClip(int x, int y, int width, int height);

    public abstract void intersectClip(int x, int y, int width, int height);

    public abstract void drawArc(int x, int y, int width, int height, int startAngle, int sweepAngle);

    public abstract void fillArc(int x, int y, int width, int height, int startAngle, int sweepAngle);

    public abstract void drawImage(GameImage image, int x, int y, int anchor);

    public abstract void drawString(String s, int x, int y, int anchor);

    public abstract void fillRect(int x, int y, int width, int height);

    public abstract void drawLine(int x1, int y1, int x2, int y2);

    public abstract void drawRect(int x, int y, int width, int height);
}
