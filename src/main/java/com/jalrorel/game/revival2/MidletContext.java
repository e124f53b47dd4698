package com.jalrorel.game.revival2;

import android.app.Activity;

/**
 * The MIDlet's Android context: the Activity that AppCtrl is.
 */
public abstract class MidletContext extends Activity {
}
