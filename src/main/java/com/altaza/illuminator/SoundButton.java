/*
 * Draws a two-state toggle button on a Canvas and turns touch events into toggles. The constructor
 * sizes the on, off, pressed and background bitmaps from the screen width, and places the button's
 * hit rectangle at the given top-left corner. draw centers the background and the current bitmap
 * on one shared point. onTouchEvent shows the pressed image while a press that began inside the
 * bounds is held. On lift it flips the state and reports the new state to the listener, so
 * setListener must be called before the first release.
 */
package com.altaza.illuminator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

/** Button that performs sound effects */
public class SoundButton {
  /**
   * btn is whichever of the other bitmaps is currently drawn; the state, the press flag and the
   * touch handlers choose it.
   */
  private Bitmap btn, btn_bg, btn_on, btn_off, btn_on_pressed, btn_off_pressed;
  /**
   * left, top, right and bottom mirror bounds, and cx, cy is its center, where every bitmap is
   * drawn.
   */
  private float cx, cy, left, top, right, bottom;
  private boolean touchedDown = false, state;
  private ButtonListener listener;
  private RectF bounds;
  private int w;

/**
 * Size of btn when the layout was last computed; setState and presses do not refresh it.
 */
private int width;
private int height;

  public SoundButton(Context context,float x, float y, int img_on, int img_off) {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();


    Point size = new Point();
    display.getSize(size);
    w = size.x;
    int h = size.y;

    System.out.println("w = " + w);
    System.out.println("h = " + h);


    SoundButton.this.btn_bg = BitmapFactory.decodeResource(context.getResources(),
                                                           R.drawable.cf_x);
    SoundButton.this.btn_on = BitmapFactory.decodeResource(context.getResources(),
                                                           img_on);
    SoundButton.this.btn_off = BitmapFactory.decodeResource(context.getResources(),
                                                            img_off);

      // Every size comes from the screen width. For w = 1080 the button is 135 px, the background
      // is 168 px (135 × 1.25 truncated) and the pressed images are 128 px, so the pressed image
      // shrinks inside the background.
      int buttonHeight = (int) (w*0.125);
      int bg_height = (int) (buttonHeight*1.25);
      int onButtonHeight = buttonHeight;
      int offButtonHeight = buttonHeight ;
      int onPressedHeight = (int) (buttonHeight*0.95);
      int offPressedHeight = (int) (buttonHeight *0.95);

      // Scale to the new width and height
      SoundButton.this.btn_bg = Bitmap.createScaledBitmap(SoundButton.this.btn_bg,
              bg_height,
              bg_height, true);
      SoundButton.this.btn_on = Bitmap.createScaledBitmap(SoundButton.this.btn_on,
              onButtonHeight,
              onButtonHeight, true);
      SoundButton.this.btn_off = Bitmap.createScaledBitmap(SoundButton.this.btn_off,
              offButtonHeight,
              offButtonHeight, true);

      // The pressed images are scaled from the already scaled on and off bitmaps, not from the
      // resources.
      SoundButton.this.btn_on_pressed = Bitmap.createScaledBitmap(SoundButton.this.btn_on,
              onPressedHeight,
              onPressedHeight, true);
      SoundButton.this.btn_off_pressed = Bitmap.createScaledBitmap(SoundButton.this.btn_off,
              offPressedHeight,
              offPressedHeight, true);

    SoundButton.this.state = true;

    // state was just set to true, so the button always starts showing the on bitmap.
    if (SoundButton.this.state) {
      SoundButton.this.btn = SoundButton.this.btn_on;
    }
    else {  
      SoundButton.this.btn = SoundButton.this.btn_off;
    }  

    SoundButton.this.bounds = new RectF();  
    SoundButton.this.left = x;
    SoundButton.this.top = y; 
    // The hit rectangle takes the size of the shown bitmap, not the larger background, so touches
    // on the background's outer ring fall outside it.
    SoundButton.this.right = SoundButton.this.left + SoundButton.this.btn.getWidth();
    SoundButton.this.bottom = SoundButton.this.top + SoundButton.this.btn.getHeight();
    SoundButton.this.bounds.set(SoundButton.this.left,
                                SoundButton.this.top,
                                SoundButton.this.right,
                                SoundButton.this.bottom);

    // Example: x = 100 with a 135 px button gives right = 235 and cx = 167.5.
    SoundButton.this.cx = (SoundButton.this.left + SoundButton.this.right) / 2;  
    SoundButton.this.cy = (SoundButton.this.top + SoundButton.this.bottom) / 2;  
      width = SoundButton.this.btn.getWidth();
      height = SoundButton.this.btn.getHeight();

  }  

  public int getWidth(){return width;}

  public void setDimensions(int w, int h){
      // Only the on and off bitmaps are rescaled; the background and pressed bitmaps keep their
      // constructor sizes.
      SoundButton.this.btn_on = Bitmap.createScaledBitmap(SoundButton.this.btn_on,w,h,true);
      SoundButton.this.btn_off = Bitmap.createScaledBitmap(SoundButton.this.btn_off,w,h,true);
      // btn is reselected first so that the bounds below use the new size.
      if (SoundButton.this.state) {
          SoundButton.this.btn = SoundButton.this.btn_on;
      }
      else {
          SoundButton.this.btn = SoundButton.this.btn_off;
      }
      SoundButton.this.right = SoundButton.this.left + SoundButton.this.btn.getWidth();
      SoundButton.this.bottom = SoundButton.this.top + SoundButton.this.btn.getHeight();
      SoundButton.this.bounds.set(SoundButton.this.left,
              SoundButton.this.top,
              SoundButton.this.right,
              SoundButton.this.bottom);
      // keep the drawing center in line with the new bounds
      SoundButton.this.cx = (SoundButton.this.left + SoundButton.this.right) / 2;
      SoundButton.this.cy = (SoundButton.this.top + SoundButton.this.bottom) / 2;
      width = SoundButton.this.btn.getWidth();
      height = SoundButton.this.btn.getHeight();
  }

  public void setLocation(float x, float y){
      SoundButton.this.left = x;
      SoundButton.this.top = y;
      SoundButton.this.right = SoundButton.this.left + SoundButton.this.btn.getWidth();
      SoundButton.this.bottom = SoundButton.this.top + SoundButton.this.btn.getHeight();
      SoundButton.this.bounds.set(SoundButton.this.left,
              SoundButton.this.top,
              SoundButton.this.right,
              SoundButton.this.bottom);
      // keep the drawing center in line with the new bounds
      SoundButton.this.cx = (SoundButton.this.left + SoundButton.this.right) / 2;
      SoundButton.this.cy = (SoundButton.this.top + SoundButton.this.bottom) / 2;
  }

  public int getHeight(){return height;}

  public void setListener(ButtonListener l) {
    SoundButton.this.listener = l;
  }  

  public boolean isState() {
    return SoundButton.this.state;
  }  

  /**
   * Unlike a touch release, this changes the shown bitmap without calling the listener.
   */
  public void setState(boolean state) {
    SoundButton.this.state = state;
    if (SoundButton.this.state) {
      SoundButton.this.btn = SoundButton.this.btn_on;
    }
    else {  
      SoundButton.this.btn = SoundButton.this.btn_off;
    }  
  }  

  public void draw(Canvas c) {
    drawCenteredBitmap(c, SoundButton.this.btn_bg);  
    // The background is drawn first so the button bitmap sits on top of it.
    drawCenteredBitmap(c, SoundButton.this.btn);  
  }  

  private void drawCenteredBitmap(Canvas c, Bitmap b) {  
    // b.getWidth() / 2 is integer division, so for a 135 px bitmap centered at 167.5 the left edge
    // lands at 167.5 - 67 = 100.5.
    c.drawBitmap(b,
                 SoundButton.this.cx - (b.getWidth()  / 2),
                 SoundButton.this.cy - (b.getHeight() / 2),
                 null);
  }  

  public void onTouchEvent(MotionEvent e) {
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        // Only a press that starts inside bounds arms the button.
        if (SoundButton.this.bounds.contains(e.getX(), e.getY())) {
          SoundButton.this.touchedDown = true;
          setPressedState();
        }  
        break;
      case MotionEvent.ACTION_MOVE:
        // Once the button is armed, moves keep the pressed image even after the finger leaves the
        // bounds.
        if (SoundButton.this.touchedDown) {
          setPressedState();
        }  
        break;
      case MotionEvent.ACTION_UP:
        // On finger lift, if the press started inside the
        // button's bounds, then toggle it and invoke the
        // listener's onButtonReleased method
        if (SoundButton.this.touchedDown) {
          onButtonRelease();
        }  
        SoundButton.this.touchedDown = false;
        break;
      // Cancel and outside events disarm the button without toggling it or calling the listener.
      case MotionEvent.ACTION_CANCEL:
        SoundButton.this.touchedDown = false;
        break;
      case MotionEvent.ACTION_OUTSIDE:
        SoundButton.this.touchedDown = false;
        break;
    }  
  }  

  private void setPressedState() {
    // Picks the pressed twin of the image for the current state.
    if (SoundButton.this.touchedDown) {
      if (SoundButton.this.state) {
        SoundButton.this.btn = SoundButton.this.btn_on_pressed;
      }
      else {  
        SoundButton.this.btn = SoundButton.this.btn_off_pressed;
      }  
    }  
  }  

  private void onButtonRelease() {
    // Toggle the state
    if (SoundButton.this.state) {
      SoundButton.this.state = false;
      SoundButton.this.btn = SoundButton.this.btn_off;
    }  
    else {  
      SoundButton.this.state = true;
      SoundButton.this.btn = SoundButton.this.btn_on;
    }  
    // The listener is called without a null check and receives the state after the toggle.
    SoundButton.this.listener.onButtonReleased(this, SoundButton.this.state);
  }  

  public static interface ButtonListener {
    public void onButtonReleased(SoundButton b, boolean state);
  }  

}
