package com.altaza.illuminator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

/** Slider for adjusting strobe rate
 */
public class StrobeSeeker {

  private Bitmap seeker_btn;
  private boolean touchedDown = false;
  private OnStrobeSeekerChangeListener listener;
  private RectF bounds, highlightBounds;
  private int w, h, x_left;
  private int y_top, x_right, y_bottom, min, max, progress;
  private float seeker_min, seeker_max, seeker_x, seeker_y;
  private Paint highlightPaint;

  /* Constructor */
  public StrobeSeeker(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();


        Point size = new Point();
        display.getSize(size);
        w = size.x;
        h = size.y;

        seeker_btn = BitmapFactory.decodeResource(context.getResources(), R.drawable.seeker_btn);


        // Scale the seeker button so it's height is 1/15 of screen
        int seekerHeight = h/15;

        // The button is square, one fifteenth of the screen height.
        seeker_btn = Bitmap.createScaledBitmap(seeker_btn, seekerHeight, seekerHeight, true);

    // For example, on 1080x1920 the bar is 864 by 19 starting at (108, 96) with a 128 button.
    // seeker_x then spans 44..908, so the button's center travels the whole bar.
    int seeker_length = (int)(w*0.8);
        int seeker_width = h/100;

        StrobeSeeker.this.bounds = new RectF();
        StrobeSeeker.this.x_left = w/10;
        StrobeSeeker.this.y_top = h/20;
        StrobeSeeker.this.x_right = x_left + seeker_length;
        StrobeSeeker.this.y_bottom = y_top + seeker_width;
        seeker_min = x_left-(seeker_btn.getWidth()/2);
        seeker_max = x_left + seeker_length-(seeker_btn.getWidth()/2);
        min = 0;
        max = 100;
        progress = 0;
        // seeker_x is the button's left edge. Progress 0 puts it at seeker_min.
        seeker_x = seeker_min + progress/(float)(max-min)*(seeker_max-seeker_min);
        // Centers the button vertically on the bar.
        seeker_y = y_top - (seeker_btn.getHeight() - seeker_width)/2;

        highlightBounds = new RectF();
        highlightPaint = new Paint();
        highlightPaint.setARGB(50,0,255,0);  // semi-transparent green highlighter


        // The touch area starts at the bar's left end, extends half a button past the right end,
        // and covers the button's height.
        bounds.set(x_left,
                seeker_y,
                x_right + seeker_btn.getWidth()/2,
                seeker_y + seeker_btn.getHeight());

        setHighlightBounds();
  }

  /* stretch the highlighted area from the bar's left end to the button's center */
  private void setHighlightBounds(){
    // The highlight ends at the button's center.
    highlightBounds.set(x_left + 0, y_top + 0, seeker_x + seeker_btn.getWidth()/2 - 0, y_bottom - 0);
  }


  public int getMax(){return max;}

  public void setListener(OnStrobeSeekerChangeListener l) {
    StrobeSeeker.this.listener = l;
  }

  public float getProgress(){return progress;}


  /**
   * Neither clamps nor notifies the listener. freq is expected within 0..100.
   */
  public void setProgress(int freq) {
    seeker_x = seeker_min + freq/(float)(max-min)*(seeker_max-seeker_min);
    progress = freq;
    setHighlightBounds();
  }

  /* Draw this StrobeSeeker onto the canvas */
  public void draw(Canvas c) {

   // Draw only if canvas is not null

    if(c == null)return;

    // Draw the seeker bar
      RectF rf = new RectF();
      rf.set(x_left,
              y_top,
              x_right,
              y_bottom);

    Paint paint = new Paint();
    paint.setColor(Color.BLACK);

    c.drawRoundRect(rf, 5.0f, 5.0f, paint);

    // Draw the highlighted part of the seeker bar. This is the portion of seeker bar
    // from the leftmost point to the current seeker button's x-coordinate
    c.drawRoundRect(highlightBounds, 5.0f, 5.0f, highlightPaint);

    // Draw the seeker button for controlling the levels
    c.drawBitmap(seeker_btn, seeker_x, seeker_y, null);
  }


  /**
   * The listener must be set. ACTION_UP reports stop tracking even when the touch began outside
   * the bounds.
   */
  public void onTouchEvent(MotionEvent e) {
    switch (e.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (StrobeSeeker.this.bounds.contains(e.getX(), e.getY())) {
          StrobeSeeker.this.touchedDown = true;
          setPressedState();
          moveSeekerButton(e);
          listener.onStartTrackingTouch(this);
        }  
        break;
      case MotionEvent.ACTION_MOVE:
        if (StrobeSeeker.this.touchedDown) {
          setPressedState();
          moveSeekerButton(e);
        }  
        break;
      case MotionEvent.ACTION_UP:
        // On finger lift, invoke the listener's
        // onStopTrackingTouch method
        StrobeSeeker.this.touchedDown = false;
        listener.onStopTrackingTouch(this);
        break;
      case MotionEvent.ACTION_CANCEL:
        StrobeSeeker.this.touchedDown = false;
        break;
      case MotionEvent.ACTION_OUTSIDE:
        StrobeSeeker.this.touchedDown = false;
        break;
    }  
  }  

  private void setPressedState() {
  }

    /* Move the button across the bar and determine seeker's new progress level */
    private void moveSeekerButton(MotionEvent e){
        // x is the left edge that would center the button under the finger.
        float x = e.getX()-seeker_btn.getWidth()/2;

        // Isolate values inside the range of length dedicated for seeker
        if(x >= seeker_min && x <= seeker_max) {
            // Positions past either end are ignored rather than clamped, so the button keeps its
            // last in-range place.
            seeker_x = x;
        }
        // Truncated. With the example range, a button at 476 gives 432/864*100 = 50.
        int p = (int)((seeker_x - seeker_min)/(seeker_max - seeker_min)*(max-min));

        // invoke listener's onProgressChanged only when progress differs
        if(p != progress){
            progress = p;
            listener.onProgressChanged(this,progress,true);
        }
        setHighlightBounds();
    }

    public static interface OnStrobeSeekerChangeListener {
        public void onProgressChanged(StrobeSeeker seeker, int progress, boolean fromUser);

        public void onStartTrackingTouch(StrobeSeeker seeker);
        public void onStopTrackingTouch(StrobeSeeker seeker);
    }  

}
