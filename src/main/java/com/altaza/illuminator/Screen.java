package com.altaza.illuminator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

/**
 * Full-screen coloured overlay that fades in over successive frames: the colour stored by Settings
 * while on, dark while off. Any touch on it dismisses it.
 */
public class Screen {
	private Activity context;
	private Rect rect;
	private int a;
	private boolean on;
	private Paint paint;
	private MySurfaceView mySurfaceView;
	
	public Screen(Activity context, MySurfaceView mse) {
		this.context = context;
		mySurfaceView = mse;
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Covers the whole display, using the size read once at construction.
		rect = new Rect(0, 0, size.x, size.y);

		a = 0;
		
		paint = new Paint();
	}

	public void draw (Canvas canvas) {
		// The colour is read on every frame, so a newly chosen one shows at once.
		int color = on ? Tools.getScreenColor(context) : Color.BLACK;
		paint.setColor(color);
		paint.setAlpha(Color.alpha(color) * a / 255);
		canvas.drawRect(rect, paint);
		
		if (a < 255) {
			a += 16;
		}
		if (a >= 256) {
			a = 255;
		}
	}
	
	public void onTouchEvent(MotionEvent ev) {
		mySurfaceView.setShowColouredScreen(false);
	}
	
	public boolean isOn() {
		return on;
	}
	
	public void setOn(boolean on) {
		this.on = on;
	}
	
	/**
	 * Setting 0 restarts the fade from transparent.
	 */
	public void setA(int a) {
		this.a = a;
	}
}
