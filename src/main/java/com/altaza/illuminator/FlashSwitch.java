/*
 * Draws a vertical slide switch, a background bitmap with a button bitmap on it, sized from the
 * display width, and turns touch drags into on/off changes reported to a listener. A drag started
 * inside the button moves its top edge by the vertical distance between move events, kept between
 * two stops. Crossing the midpoint pivotY flips switchState and notifies the listener, and lifting
 * the finger snaps the button to the stop on its side. A listener has to be set before drags
 * arrive, as each flip calls it directly.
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

public class FlashSwitch {
	private float x_left, x_right;
    private float y_top, y_bottom;
	/**
	 * Smaller y is higher on screen: y_lower_limit is the top (on) stop and y_upper_limit the
	 * bottom (off) stop for the button's top edge.
	 */
	private float y_lower_limit, y_upper_limit;
	private float mLastTouchX;
	private float mLastTouchY;
	private float pivotY;
	private RectF bounds;
	private OnButtonSwitchedListener listener;
	/**
	 * blinkState picks the drawn image and can differ from switchState when set directly;
	 * setSwitchState always makes them equal.
	 */
	private boolean switchState = false, blinkState = false;
	/**
	 * Set only by an ACTION_DOWN inside the button's bounds; moves and the final up are ignored
	 * without it.
	 */
	private boolean touchedDown = false;
	Bitmap btn, switch_bg;
	Bitmap switch_btn_on, switch_btn_off;
	private float bg_left, bg_top;
	private int w, h;
	
	public interface OnButtonSwitchedListener {
		void onButtonSwitched(FlashSwitch flashSwitch, boolean switchState);
	}
	
	public FlashSwitch(Context context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		w = size.x;
		h = size.y;
		
		switch_bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.switch_bg);
		switch_btn_on = BitmapFactory.decodeResource(context.getResources(), R.drawable.switch_on);
		switch_btn_off = BitmapFactory.decodeResource(context.getResources(), R.drawable.switch_off);
		
		// calculate display sizes
		float ratio = (float) switch_bg.getHeight() / (float) switch_bg.getWidth();
		// The background is 35% of display width with its source aspect kept; at 1080 wide and a
		// 1:2 source that is 378 by 756.
		int bgWidth = (int)(0.35*w);
		switch_bg = Bitmap.createScaledBitmap(switch_bg, bgWidth, (int)(ratio*bgWidth), true);
		ratio = (float) switch_btn_on.getHeight() / (float) switch_btn_on.getWidth();
		// Both button images take the on image's aspect ratio so they stay the same size; 0.28 ×
		// 1080 gives 302 wide.
		int btnWidth = (int)(0.28*w);
		int btnHeight = (int)(ratio*btnWidth);
		switch_btn_on = Bitmap.createScaledBitmap(switch_btn_on, btnWidth, btnHeight, true);
		switch_btn_off = Bitmap.createScaledBitmap(switch_btn_off, btnWidth, btnHeight, true);

		// Integer division happens before the cast: (1080 − 378) / 2 = 351, and h / 4 with h =
		// 1920 gives 480.
		bg_left = (float) ((w - switch_bg.getWidth()) / 2);
		bg_top = (float) (h / 4);
		
		float padding = (float) (w / 25);
		
		bounds = new RectF();
		x_left = (float) ((w - switch_btn_on.getWidth()) / 2);
		y_top = bg_top + padding;
		x_right = x_left + switch_btn_on.getWidth();
		y_bottom = y_top + switch_btn_on.getHeight();
		
		bounds.set(x_left, y_top, x_right, y_bottom);
		y_lower_limit = y_top;
		// The bottom stop leaves the padding between the button and the background's bottom; with
		// the numbers above, a square button and padding 1080 / 25 = 43, the lower stop is 523,
		// the upper 480 + 756 − 43 − 302 = 891, and the pivot 707.
		y_upper_limit = bg_top + switch_bg.getHeight() - padding - switch_btn_on.getHeight();
		pivotY = (y_lower_limit + y_upper_limit) / 2.0f;
		
		// The initial false state places the button at the bottom stop with the off image.
		setSwitchState(switchState);
	}
	
	public void setListener(OnButtonSwitchedListener listener) {
        this.listener = listener;
    }
	
	public boolean isBlinkState() {
		return blinkState;
	}
	
	public void setBlinkState(boolean blinkState) {
		this.blinkState = blinkState;
		if (blinkState)
			btn = switch_btn_on;
		else
			btn = switch_btn_off;
	}

	public boolean isSwitchedOn() {
		return switchState;
	}

	public void setSwitchState(boolean switchState) {
		this.switchState = switchState;
		setBlinkState(switchState);
		
		if (switchState) {
			y_top = y_lower_limit;
		} else {
			y_top = y_upper_limit;
		}
		y_bottom = y_top + switch_btn_on.getHeight();
		bounds.set(x_left, y_top, x_right, y_bottom);
	}
	
	public void draw (Canvas canvas) {
		canvas.drawBitmap(switch_bg, bg_left, bg_top, null);
		canvas.drawBitmap(btn, x_left, y_top, null);
	}
	
	public void onTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float x;
		float y;
		
		switch (action) {
	        case MotionEvent.ACTION_DOWN: {
	        	// Remember where we started
	        	if (bounds.contains(ev.getX(), ev.getY())) {
		        	x = ev.getX();
		        	y = ev.getY();
		        	mLastTouchX = x;
		            mLastTouchY = y;
		            touchedDown = true;
		            setPressedState();
	        	}
	        	break;
	        }
	        
	        case MotionEvent.ACTION_MOVE: {
	        	if (touchedDown) {
	        		setPressedState();
		        	x = ev.getX();
		        	y = ev.getY();
	
		            // Calculate the distance moved
		            final float dy = y - mLastTouchY;
		            
		            // The clamps below keep y_top within the stops; dragging 30 down from 880
		            // gives 910, which is pulled back to 891.
		            if (y_top <= y_upper_limit && y_top >= y_lower_limit) {
		            	y_top += dy;
		            }
		            
		            if (y_top > y_upper_limit)
		            	y_top = y_upper_limit;
		    		if (y_top < y_lower_limit)
		    			y_top = y_lower_limit;
		            
		    		y_bottom = y_top + switch_btn_on.getHeight();
		    		bounds.set(x_left, y_top, x_right, y_bottom);
		            // A y_top greater than pivotY means off, otherwise on; the listener is called
		            // only on a change, and setSwitchState then jumps the button to that side's
		            // stop, so later moves continue from there.
		            if (y_top > pivotY) {
		            	if (switchState) {
		            		setSwitchState(false);
		            		listener.onButtonSwitched(this, switchState);
		            	}
		            } else {
		            	if (!switchState) {
		            		setSwitchState(true);
		            		listener.onButtonSwitched(this, switchState);
		            	}
		            }
		
		            // Remember this touch position for the next move event
		            mLastTouchX = x;
		            mLastTouchY = y;
	        	}
            	break;
	        }
	        
	        case MotionEvent.ACTION_UP: {
	        	if (touchedDown) {
		        	// On release the button snaps to the stop on its side of the pivot, matching
		        	// the state chosen during the move.
		        	if (y_top > pivotY && y_top < y_upper_limit) {
		            	y_top = y_upper_limit;
		            }
		        	if (y_top <= pivotY && y_top > y_lower_limit) {
		            	y_top = y_lower_limit;
		            }
		        	y_bottom = y_top + switch_btn_on.getHeight();
		        	bounds.set(x_left, y_top, x_right, y_bottom);
	        	}
	        	// Cleared on every up, even one that started outside the button.
	        	touchedDown = false;
	        	break;
	        }
	        
	        case MotionEvent.ACTION_CANCEL: {
	        	touchedDown = false;
	        	break;
	        }
        }
	}
	
	private void setPressedState() {
	}
	
}
