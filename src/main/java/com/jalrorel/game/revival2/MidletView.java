package com.jalrorel.game.revival2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * AppCtrl.midletview: paints the current canvas into the screen bitmap, which keeps what was
 * drawn as a MIDP screen does, and shows that bitmap on the surface.
 */
final class MidletView extends GameSurfaceView {
    // width and height of the screen
    int screenWidth;
    int screenHeight;
    Bitmap screen;
    private GameCanvas canvas;

    MidletView(Context context) {
        super(context);
    }

    @Override
    public void setCanvas(GameCanvas canvas) {
        this.canvas = canvas;
        repaintCanvas();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        running = true;
    }

    @Override
    public synchronized void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        PuzzleScreen.checkScreenSize(width, height);
        repaintCanvas();
    }

    synchronized void repaintCanvas() {
        if (!running || screen == null || canvas == null) {
            return;
        }
        CanvasGraphics g = new CanvasGraphics();
        g.canvas = new Canvas(screen);
        canvas.paint(g);
        Canvas surface = surfaceHolder.lockCanvas();
        if (surface != null) {
            surface.drawBitmap(screen, 0, 0, null);
            surfaceHolder.unlockCanvasAndPost(surface);
        }
    }
}
