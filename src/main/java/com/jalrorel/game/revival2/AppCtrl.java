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
        context = this;
        appcontrol = this;
        midletview = new MidletView(this);
        setContentView(midletview);
        // START (lead, once Main compiles): create Main.app and start it with setState(1);
        // onPause/onResume then reach Main.app as well.
    }

    public void destroy() {
        // STOP (lead, once Main compiles): Main.app.setState(2);
        midletview.stop();
        finish();
    }
}
