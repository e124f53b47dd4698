package com.jalrorel.game.revival2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * MIDP Image over a Bitmap: mutable when made by create, immutable when loaded.
 */
public final class GameImage {
    Bitmap bitmap;

    private GameImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // As in MIDP, a new mutable image is white.
    public static GameImage create(int width, int height) {
        GameImage image = new GameImage(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        image.bitmap.eraseColor(0xFFFFFFFF);
        return image;
    }

    // A MIDP path "/dat/x.png" is the asset "dat/x.png".
    public static GameImage load(String path) throws IOException {
        InputStream in = AppCtrl.context.getAssets().open(path.substring(1));
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + path);
            }
            return new GameImage(bitmap);
        } finally {
            in.close();
        }
    }

    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Graphics getGraphics() {
        return new CanvasGraphics(this);
    }
}
