/*
 * Full-display black overlay whose opacity rises on each draw until fully opaque, and any touch
 * tells the MySurfaceView it was given to stop showing it.
 */
package com.altaza.illuminator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

public class BlackScreen {
	private int w, h;
	private Rect rect;
	private int alpha;
	private Paint paint;
	private MySurfaceView mySurfaceView;
	
	public BlackScreen(Activity context, MySurfaceView mse) {
		mySurfaceView = mse;
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		w = size.x;
		h = size.y;
		rect = new Rect(0, 0, w, h);

		alpha = 0;
		
		paint = new Paint();
	}

	public void draw (Canvas canvas) {
		paint.setARGB(alpha, 0, 0, 0);
		canvas.drawRect(rect, paint);
		
		// The colour is set before alpha rises, so starting from 0 the draws use 0, 16, …, 240;
		// the step to 256 is clamped, and the seventeenth draw is the first at 255, where alpha
		// then stays.
		if (alpha < 255) {
			alpha += 16;
		}
		if (alpha >= 256) {
			alpha = 255;
		}
	}
	
	public void onTouchEvent(MotionEvent ev) {
		mySurfaceView.setShowBlackScreen(false);
	}
	
	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
}
