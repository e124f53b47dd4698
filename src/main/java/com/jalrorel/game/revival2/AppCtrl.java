/*
 * Android Activity that keeps itself, its view and the current canvas in static fields, shows the
 * view and starts Main at state 1; pause and resume go to Main.app, and destroy sets state 2,
 * stops the view and finishes.
 */
package com.jalrorel.game.revival2;

import android.content.Context;
import android.os.Bundle;

/**
 * The Activity: it holds the view and the current canvas, and starts and ends the app.
 */
public final class AppCtrl extends MidletContext {
    static Context context;
    static AppCtrl appcontrol;
    static MidletView midletview;
    static ViewBase currentDisplayable;
    static GameCanvas currentCanvas;

    static GameCanvas getCurrentCanvas() {
        return currentCanvas;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These are set before the view and Main are created, so code run from either can read
        // them.
        context = this;
        appcontrol = this;
        midletview = new MidletView(this);
        setContentView(midletview);
        new Main().setState(1);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Main.app.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Main.app.onStart();
    }

    public void destroy() {
        Main.app.setState(2);
        midletview.stop();
        finish();
    }
}
