/*
 * Draws a compass dial bitmap with a needle bitmap on top, the needle turned by the bearing passed
 * to setBearing. Both bitmaps are decoded and scaled once at construction from the display width.
 * onMeasure records the view size, and onDraw combines it with the canvas size to place both
 * images. setBearing only stores the value, which is used at the next onDraw.
 */
package com.altaza.illuminator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public class CompassView extends View {
	/**
	 * Both paints are static, so every CompassView shares them and each initialize call resets
	 * textPaint for all of them.
	 */
	private static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    private Context context;
    private Bitmap compassBitmap, needleBitmap;
    private int width = 0, height = 0;
    private float bearing = 0.0f;
    
    private Matrix compassMatrix;
    private Matrix needleMatrix;
    
    public CompassView(Context context) {
    	super(context);
    	initialize(context);
    }
    
    public CompassView(Context context, AttributeSet attrs) {
    	super(context, attrs);
    	initialize(context);
    }
    
    private void initialize(Context context) {
    	this.context = context;
    	Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		int w = size.x;
    	
    	compassMatrix = new Matrix();
        needleMatrix = new Matrix();
        
        compassBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.compass);
        // The dial becomes a square a quarter of the display width whatever the source aspect
        // ratio; on a 1080-pixel-wide display that is 270 by 270.
        compassBitmap = Bitmap.createScaledBitmap(compassBitmap, (int)(0.5 * 0.5 * w), (int)(0.5 * 0.5 * w), true);
        needleBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.needle);
        // The needle is 0.7 of the dial size: 0.175 × 1080 = 189 pixels square.
        needleBitmap = Bitmap.createScaledBitmap(needleBitmap, (int)(0.7 * 0.25 * w), (int)(0.7 * 0.25 * w), true);
        
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(128);
    }
    
    public void setBearing(float bearing) {
    	this.bearing = bearing;
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
    	width  = MeasureSpec.getSize(widthMeasureSpec);
        height = MeasureSpec.getSize(heightMeasureSpec);
        
        setMeasuredDimension(width, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	int w = canvas.getWidth(), h = canvas.getHeight();
    	int hcw = compassBitmap.getWidth() / 2, hch = compassBitmap.getHeight() / 2;
    	int hw = width / 2, hh = height / 2;
    	
    	int nw = needleBitmap.getWidth(), nh = needleBitmap.getHeight();
    	int hnw = nw / 2, hnh = nh / 2;
    	
    	// 360 − bearing turns the needle against the bearing; the cast truncates, so a bearing of
    	// 90.7 gives 269.
    	int angle = (int) (360.0f - bearing);
    	
    	compassMatrix.reset();
    	needleMatrix.reset();
    	// Rotation is set first, about the needle's own centre, and the translation is appended
    	// after it, so the needle spins in place before it is moved.
    	needleMatrix.setRotate(angle, hnw, hnh);
    	// Centres the image on the view's measured centre, then shifts it by half the canvas width
    	// and 0.88 of the canvas height; the needle uses 0.875, so its centre sits 0.005 of the
    	// height above the dial's.
    	compassMatrix.postTranslate(hw - hcw + w/2, (float)(hh - hch) + (float)(0.88*h));
    	needleMatrix.postTranslate(hw - hnw + w/2, (float)(hh - hnh) + (float)(0.875*h));
    	canvas.drawBitmap(compassBitmap, compassMatrix, bitmapPaint);
    	canvas.drawBitmap(needleBitmap, needleMatrix, bitmapPaint);
    }
}
