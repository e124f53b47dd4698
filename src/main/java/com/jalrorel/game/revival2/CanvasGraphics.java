/*
 * Draws MIDP-style Graphics calls onto an Android Canvas. Anchor bits become Paint text alignment
 * or pixel offsets, counter-clockwise angles are negated for Android's clockwise arcs, and clip
 * changes use the canvas save stack. Text and fill methods set the shared paint's style or
 * alignment before drawing, and that setting carries into later calls that do not set their own.
 * Scratch rectangles and a one-char buffer are reused, so calls allocate nothing. The canvas
 * either draws into a GameImage's bitmap or stays null from the no-argument constructor.
 */
package com.jalrorel.game.revival2;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;

public final class CanvasGraphics extends Graphics {
    /**
     * Every drawing method dereferences this, so an instance built with the no-argument
     * constructor needs a canvas assigned before it draws.
     */
    protected Canvas canvas;
    protected GameImage target;
    private RectF arcRect;
    private Rect rect;
    private char[] charBuf;

    public CanvasGraphics() {
        arcRect = new RectF();
        rect = new Rect();
        new Rect();
        charBuf = new char[1];

        Path pathRef = new Path();
        this.target = null;
        this.canvas = null;
    }

    public CanvasGraphics(GameImage image) {
        arcRect = new RectF();
        rect = new Rect();
        new Rect();
        charBuf = new char[1];

        Path pathRef = new Path();
        this.target = image;
        // The canvas draws straight into the image's bitmap, so every call here changes that
        // image.
        this.canvas = new Canvas(this.target.bitmap);
    }

    // Anchor bits: 1 = horizontal center, 8 = right, 16 = top, 32 = bottom.
    @Override
    public final void drawChar(char ch, int x, int y, int anchor) throws IllegalArgumentException {
        Paint.Align align = Paint.Align.LEFT;
        if ((anchor & 1) == 1) {
            align = Paint.Align.CENTER;
        } else if ((anchor & 8) == 8) {
            align = Paint.Align.RIGHT;
        }
        int drawY = y;
        // Android draws text at the baseline. ascent is negative, so with an ascent of -12 and y
        // 10 the baseline becomes 22 and glyph tops sit at y. The bottom bit subtracts the
        // positive descent, so descenders end at y. Top is tested first and wins when both bits
        // are set.
        if ((anchor & 16) == 16) {
            drawY = (int) ((float) y - this.paint.ascent());
        } else if ((anchor & 32) == 32) {
            drawY = (int) ((float) y - this.paint.descent());
        }
        this.paint.setTextAlign(align);
        charBuf[0] = ch;
        this.paint.setStyle(Paint.Style.FILL);
        this.canvas.drawText(charBuf, 0, 1, x, drawY, this.paint);
    }

    @Override
    public final void setClip(int x, int y, int width, int height) {
        // A negative size clamps to an empty clip. The previous clip is discarded by going back
        // to the unclipped state saved at count 1, since Android refuses Region.Op.REPLACE.
        int w = width < 0 ? 0 : width;
        int h = height < 0 ? 0 : height;
        // The save after the restore brings the count back to 2, so the next setClip can pop back
        // again; intersectClip narrows this saved level. Example: setClip(10, 20, -5, 30) clips to
        // 10,20 to 10,50, an empty area.
        this.canvas.restoreToCount(1);
        this.canvas.save();
        this.canvas.clipRect(x, y, w + x, h + y);
    }

    @Override
    public final void drawArc(int x, int y, int width, int height, int startAngle, int sweepAngle) {
        // A width or height of 1 is drawn as a line. Otherwise the box spans x to x + width - 1.
        // MIDP angles run counter-clockwise, Android's clockwise.
        if (width != 1 && height != 1) {
            arcRect.set(x, y, x + width - 1, y + height - 1);
            paint.setStyle(Paint.Style.STROKE);
            // Negating both angles flips direction: a MIDP start of 90 with sweep 90 becomes -90
            // and -90, which is the same upper-left quarter. With useCenter false, only the curve
            // is stroked.
            canvas.drawArc(arcRect, -startAngle, -sweepAngle, false, paint);
        } else {
            canvas.drawLine(x, y, x + width, y + height, paint);
        }
    }

    @Override
    public final void fillArc(int x, int y, int width, int height, int startAngle, int sweepAngle) {
        // Here the box runs to x + width, and useCenter true closes the arc into a filled wedge
        // through the centre.
        arcRect.set(x, y, x + width, y + height);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(arcRect, -startAngle, -sweepAngle, true, paint);
    }

    // Anchor bits: 1 = horizontal center, 8 = right, 2 = vertical center, 32 = bottom.
    @Override
    public final void drawImage(GameImage image, int x, int y, int anchor) throws IllegalArgumentException, NullPointerException {
        if (image == null) {
            throw new NullPointerException("Image is null");
        }
        int drawX = x;
        if ((anchor & 1) == 1) {
            // Example: an image 31 wide, centred at x 100, starts at 100 - 15 = 85, because the
            // halving rounds down. Vertical centring uses bit 2 here, while text uses 16 for top.
            drawX = x - (image.getWidth() >> 1);
        } else if ((anchor & 8) == 8) {
            drawX = x - image.getWidth();
        }
        int drawY = y;
        if ((anchor & 2) == 2) {
            drawY = y - (image.getHeight() >> 1);
        } else if ((anchor & 32) == 32) {
            drawY = y - image.getHeight();
        }
        canvas.drawBitmap(image.bitmap, drawX, drawY, paint);
    }

    @Override
    public final void drawString(String s, int x, int y, int anchor) {
        Paint.Align align = Paint.Align.LEFT;
        if ((anchor & 1) == 1) {
            align = Paint.Align.CENTER;
        } else if ((anchor & 8) == 8) {
            align = Paint.Align.RIGHT;
        }
        int drawY = y;
        if ((anchor & 16) == 16) {
            drawY = (int) ((float) y - paint.ascent());
        } else if ((anchor & 32) == 32) {
            drawY = (int) ((float) y - paint.descent());
        }
        paint.setTextAlign(align);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawText(s, x, drawY, paint);
    }

    @Override
    public final void intersectClip(int x, int y, int width, int height) {
        int w = width < 0 ? 0 : width;
        int h = height < 0 ? 0 : height;
        // This adds no save level, so the next setClip discards this narrowing along with the
        // rest.
        canvas.clipRect(x, y, w + x, h + y, Region.Op.INTERSECT);
    }

    @Override
    public final void fillRect(int x, int y, int width, int height) {
        // Rect's right and bottom are exclusive, so width 5 at x 0 fills columns 0 to 4.
        rect.set(x, y, x + width, y + height);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(rect, paint);
    }

    @Override
    public final void drawLine(int x1, int y1, int x2, int y2) {
        // Equal endpoints are drawn as a single point. No style is set, so the paint keeps
        // whatever the last call chose.
        if (x1 == x2 && y1 == y2) {
            canvas.drawPoint(x1, y1, paint);
        } else {
            canvas.drawLine(x1, y1, x2, y2, paint);
        }
    }

    @Override
    public final void drawRect(int x, int y, int width, int height) {
        if (width != 1 && height != 1) {
            paint.setStyle(Paint.Style.STROKE);
            // Stroking from x to x + width - 1 keeps the outline width pixels wide: width 5 at x 0
            // outlines columns 0 to 4.
            rect.set(x, y, x + width - 1, y + height - 1);
            canvas.drawRect(rect, paint);
        } else {
            canvas.drawLine(x, y, x + width, y + height, paint);
        }
    }
}
