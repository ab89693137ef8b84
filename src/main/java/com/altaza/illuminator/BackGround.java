/*
 * Reads the default display's pixel size once at construction, decodes the background drawable
 * through ImageResizer with that width and height as target, and on each draw stretches the bitmap
 * over a rect covering the whole display.
 */
package com.altaza.illuminator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

/**
 * Full-screen background image of the surface, decoded at about the display's size.
 */
public class BackGround {
	private Rect rect;
	private Bitmap bitmap;
	
	public BackGround(Activity context) {
		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		rect = new Rect(0, 0, size.x, size.y);
		
		bitmap = ImageResizer.decodeSampledBitmapFromResource(context.getResources(), R.drawable.background, size.x, size.y);
	}

	public void draw (Canvas canvas) {
		// A null source rect draws the whole bitmap, scaled to fill rect even when the decoded
		// size differs from the display's.
		canvas.drawBitmap(bitmap, null, rect, null);
	}
}
