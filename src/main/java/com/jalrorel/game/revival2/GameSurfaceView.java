/*
 * An abstract SurfaceView that registers itself as its own SurfaceHolder callback and forwards
 * Android input to whatever AppCtrl.getCurrentCanvas() returns. Key down and up become keyPressed
 * and keyReleased with the game codes from keyMap. Touch down, up and move become pointerPressed,
 * pointerReleased and pointerDragged. Events it cannot forward go to the SurfaceView defaults.
 * Subclasses provide setCanvas and every SurfaceHolder callback except surfaceDestroyed; in this
 * class the running flag is only ever cleared, by stop() and surfaceDestroyed.
 */
package com.jalrorel.game.revival2;

import android.content.Context;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public abstract class GameSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
   public int mode = 0;
   public int counter = 0;
   protected SurfaceHolder surfaceHolder;
   protected Paint paint;
   private int lastTouchX;
   private int lastTouchY;
   // {Android key code, game key code}: digits 48-57, * 42, # 35, soft keys -20/-21, back 1048570,
   // menu 1048571; the D-pad sends its own codes, which GameCanvas.gameActionOf turns into actions.
   private final int[][] keyMap = new int[][]{{KeyEvent.KEYCODE_0, 48}, {KeyEvent.KEYCODE_1, 49},
      {KeyEvent.KEYCODE_2, 50}, {KeyEvent.KEYCODE_3, 51}, {KeyEvent.KEYCODE_4, 52}, {KeyEvent.KEYCODE_5, 53},
      {KeyEvent.KEYCODE_6, 54}, {KeyEvent.KEYCODE_7, 55}, {KeyEvent.KEYCODE_8, 56}, {KeyEvent.KEYCODE_9, 57},
      {KeyEvent.KEYCODE_STAR, 42}, {KeyEvent.KEYCODE_POUND, 35},
      {KeyEvent.KEYCODE_SOFT_LEFT, -20}, {KeyEvent.KEYCODE_SOFT_RIGHT, -21},
      {KeyEvent.KEYCODE_BACK, 1048570}, {KeyEvent.KEYCODE_ESCAPE, 1048570}, {KeyEvent.KEYCODE_MENU, 1048571},
      {KeyEvent.KEYCODE_DPAD_UP, -59}, {KeyEvent.KEYCODE_DPAD_DOWN, -60}, {KeyEvent.KEYCODE_DPAD_LEFT, -61},
      {KeyEvent.KEYCODE_DPAD_RIGHT, -62}, {KeyEvent.KEYCODE_DPAD_CENTER, -26}, {KeyEvent.KEYCODE_ENTER, -26}};
   private int dragEventCount;
   public boolean running;

   public GameSurfaceView(Context context) {
      super(context);
      this.paint = new Paint();
      this.dragEventCount = 0;
      this.running = false;
      // Focus is needed for the view to receive key events through dispatchKeyEvent.
      this.setFocusable(true);
      this.setFocusableInTouchMode(true);
      this.surfaceHolder = this.getHolder();
      this.surfaceHolder.addCallback(this);
   }

   // Returns the game key for an Android key code, or -1 if it is not mapped.
   private final int findMappedKey(int keyCode) {
      // The first match wins. BACK and ESCAPE both give 1048570 and DPAD_CENTER and ENTER both
      // give -26, so either key of a pair acts the same.
      for(int index = 0; index < this.keyMap.length; ++index) {
         if(this.keyMap[index][0] == keyCode) {
            return this.keyMap[index][1];
         }
      }

      return -1;
   }

   public final void stop() {
      this.running = false;
   }

   @Override
   public void surfaceDestroyed(SurfaceHolder holder) {
      this.running = false;
   }

   public abstract void setCanvas(GameCanvas canvas);

   @Override
   public final boolean dispatchKeyEvent(KeyEvent event) {
      boolean handled = true;
      // Auto-repeat events are consumed without reaching the canvas, so a held key sends
      // keyPressed only once.
      if(event.getRepeatCount() > 0) {
         return handled;
      } else {
         int keyCode = event.getKeyCode();
         int action = event.getAction();
         // Action 0 is KeyEvent.ACTION_DOWN and 1 is ACTION_UP. Other actions, a missing canvas or
         // an unmapped key fall through to the superclass below.
         if(action == 0 || action == 1) {
            GameCanvas canvas = AppCtrl.getCurrentCanvas();
            if(canvas != null) {
               int mappedKey = this.findMappedKey(keyCode);
               if(mappedKey != -1) {
                  if(action == 0) {
                     canvas.keyPressed(mappedKey);
                  } else {
                     canvas.keyReleased(mappedKey);
                  }

                  try {
                     // Both paths pause the calling UI thread for 30 ms before returning.
                     Thread.sleep(30L);
                  } catch (Exception e) {
                     ;
                  }

                  return handled;
               }
            }
         }

         try {
            Thread.sleep(30L);
         } catch (Exception e) {
            ;
         }

         handled = super.dispatchKeyEvent(event);
         return handled;
      }
   }

   @Override
   public final boolean dispatchTouchEvent(MotionEvent event) {
      boolean handled = true;
      int action = event.getAction();
      if(action == 2) {
         if(this.dragEventCount++ > 100) {
            SystemClock.sleep(60L);
            return handled;
         }

         this.dragEventCount = 0;
      }

      GameCanvas canvas = AppCtrl.getCurrentCanvas();
      if(canvas != null) {
         // Actions 0, 1 and 2 are MotionEvent ACTION_DOWN, ACTION_UP and ACTION_MOVE. Any other
         // action, such as cancel, reaches no canvas method and returns false.
         switch(action) {
         case 0:
            this.lastTouchX = (int)event.getX();
            this.lastTouchY = (int)event.getY();
            canvas.pointerPressed(this.lastTouchX, this.lastTouchY);
            break;
         case 1:
            this.lastTouchX = this.lastTouchY = 0;
            // The release passes the event's own coordinates, not the last dragged ones.
            canvas.pointerReleased((int)event.getX(), (int)event.getY());
            break;
         case 2:
            int touchX = (int)event.getX();
            int touchY = (int)event.getY();
            // ignore moves of five pixels or less
            if(Math.abs(touchX - this.lastTouchX) > 5 || Math.abs(touchY - this.lastTouchY) > 5) {
               // The reference point moves only when a drag is reported, so slow motion adds up
               // until it passes 5 pixels. From (100,100), moves to x 103 and then 106 report only
               // the second, at 106.
               this.lastTouchX = touchX;
               this.lastTouchY = touchY;
               canvas.pointerDragged(this.lastTouchX, this.lastTouchY);
            }
            break;
         default:
            handled = false;
            break;
         }

         // Each touch event handled by a canvas pauses the UI thread 10 ms; without a canvas the
         // pause is 60 ms before default handling.
         SystemClock.sleep(10L);
      } else {
         SystemClock.sleep(60L);
         handled = super.dispatchTouchEvent(event);
      }

      return handled;
   }
}
