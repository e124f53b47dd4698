/*
 * Subclasses supply onStart, onStop and onPause, and setState calls onStart when the state changes
 * to 1 and onStop when it changes to 2. Static helpers go through AppCtrl's static fields to read
 * the installed package's version, open a URL with a browsable VIEW intent, and destroy
 * AppCtrl.appcontrol.
 */
package com.jalrorel.game.revival2;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public abstract class AppLifecycle {
   protected int state = 0;

   protected AppLifecycle() {
   }

   /**
    * "MIDlet-Version" and "versionName" give the package versionName, and "versionCode" gives its
    * code as a decimal string. Any other key, or a failed package lookup, returns null.
    */
   public static String getManifestValue(String key) {
      String value = null;

      try {
         PackageInfo packageInfo = AppCtrl.context.getPackageManager().getPackageInfo(AppCtrl.context.getPackageName(), 0);
         if(key.equals("MIDlet-Version") || key.equals("versionName")) {
            return packageInfo.versionName;
         }

         if(key.equals("versionCode")) {
            value = packageInfo.versionCode + "";
         }
      } catch (PackageManager.NameNotFoundException e) {
         ;
      }

      return value;
   }

   public static boolean openUrl(String url) {
      try {
         Intent intent = new Intent();
         intent.setAction("android.intent.action.VIEW");
         intent.addCategory("android.intent.category.BROWSABLE");
         intent.setData(Uri.parse(url));
         AppCtrl.context.startActivity(intent);
      } catch (Exception e) {
         ;
      }

      return false;
   }

   public static void exitApp() {
      try {
         if(AppCtrl.appcontrol != null) {
            AppCtrl.appcontrol.destroy();
         }
      } catch (Exception e) {
         ;
      }

   }

   protected abstract void onStart();

   /**
    * Setting the current state again does nothing. The new state is stored in a finally block, so
    * it changes even if onStart or onStop throws, and that exception still reaches the caller.
    */
   protected final void setState(int newState) {
      if(newState != this.state) {
         switch(newState) {
         case 1:
            try {
               this.onStart();
            } finally {
               this.state = newState;
            }
            break;
         case 2:
            try {
               this.onStop();
            } finally {
               this.state = newState;
            }
            break;
         default:
            this.state = newState;
         }
      }

   }

   protected abstract void onPause();

   protected abstract void onStop();
}
