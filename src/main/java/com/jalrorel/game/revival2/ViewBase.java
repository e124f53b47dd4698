/*
 * Static screen-size lookups on AppCtrl.midletview. Both return 0 while that view is null.
 */
package com.jalrorel.game.revival2;

public abstract class ViewBase {
    public static int getScreenHeight() {
        return AppCtrl.midletview == null ? 0 : AppCtrl.midletview.screenHeight;
    }

    public static int getScreenWidth() {
        return AppCtrl.midletview == null ? 0 : AppCtrl.midletview.screenWidth;
    }
}
