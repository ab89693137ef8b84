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

/**
 * A custom toggle button drawn on a canvas that notifies a listener when it is released.
 */
public class MorseCodeButton
{
	private Bitmap btn;
	private Bitmap btn_on_pressed;
	private Bitmap btn_off_pressed;
	private Bitmap btn_on;
	private Bitmap btn_off;
	private Bitmap btn_bg;
	private float cx;
	private float cy;
	private float left;
	private float top;
	private float right;
	private float bottom;
	private int w;
	private int h;
	private int width;
	private int height;
	private MorseButtonListener listener;
	private boolean touchedDown = false;
	private Paint textPaint;
	private RectF bounds;
	private boolean state;
	private char displayCharacter;
	private MySurfaceView mySurfaceView;

	/**
	 * Constructor.
	 *
	 * @param context       Caller activity's {@link Context}.
	 * @param mySurfaceView The {@link MySurfaceView} whose strobe seeker progress is shown
	 *                      when the button is off.
	 * @param left          The top-left x position of the morse button.
	 * @param top           The top-left y position of the morse button.
	 * @param morse_button  Bitmap button icon.
	 * @param display_char  Unused.
	 */
	public MorseCodeButton(Context context, MySurfaceView mySurfaceView, float left, float top,
						   int morse_button, int display_char)
	{
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		w = size.x;
		h = size.y;
		System.out.println("w = " + w);
		System.out.println("h = " + h);

		this.mySurfaceView = mySurfaceView;

		// set bitmaps
		btn_bg = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_freq2);
		// btn_on and btn_off come from the same resource, so on and off look alike until they are
		// replaced.
		btn_on = BitmapFactory.decodeResource(context.getResources(), morse_button);
		btn_off = BitmapFactory.decodeResource(context.getResources(), morse_button);
		state = true;
		if(state) {
			btn = btn_on;
		} else {
			btn = btn_off;
		}

		// cache the bounds of the button
		bounds = new RectF();
		this.left = left;
		this.top = top;
		// The bounds follow the unscaled bitmap until setDimensions rescales it.
		right = this.left + btn.getWidth();
		bottom = this.top + btn.getHeight();
		bounds.set(this.left, this.top, right, bottom);
		width = btn.getWidth();
		height = btn.getHeight();
		displayCharacter = ' ';

		textPaint = new Paint();
		textPaint.setTextAlign(Paint.Align.LEFT);
	}


	public char getDisplayCharacter()
	{
		return displayCharacter;
	}


	public void setDisplayCharacter(char display_character)
	{
		displayCharacter = display_character;
	}


	public int getWidth()
	{
		return width;
	}


	/**
	 * Scales the button bitmaps to the given width, keeping their aspect ratio.
	 *
	 * @param width  The width of the {@link MorseCodeButton}.
	 * @param height Unused.
	 */
	public void setDimensions(int width, int height)
	{
		// scale the bitmaps
		float whRatio = (float) btn.getHeight() / btn.getWidth();
		// whRatio is taken from btn before it is replaced. A 200x100 bitmap scaled to width 300
		// becomes 300x150.
		btn_on = Bitmap.createScaledBitmap(btn_on, width, (int) (width * whRatio), true);
		btn_off = Bitmap.createScaledBitmap(btn_off, width, (int) (width * whRatio), true);
		// The pressed bitmaps are 95% of the width and are drawn centered, so a press shrinks the
		// button in place. Width 300 at ratio 0.5 gives 285x142.
		int pressedWidth = (int) (width * 0.95);
		btn_on_pressed = Bitmap.createScaledBitmap(btn_on, pressedWidth,
				(int) (whRatio * pressedWidth), true);
		btn_off_pressed = Bitmap.createScaledBitmap(btn_off, pressedWidth,
				(int) (whRatio * pressedWidth), true);

		if(state) {
			btn = btn_on;
		} else {
			btn = btn_off;
		}

		// update bounds
		right = left + btn.getWidth();
		bottom = top + btn.getHeight();
		bounds.set(left, top, right, bottom);

		this.width = btn.getWidth();
		this.height = btn.getHeight();

		// The background is scaled to 90% of the bounds, starting from the current one, so each call
		// rescales the bitmap the previous call produced.
		btn_bg = Bitmap.createScaledBitmap(btn_bg, (int) (bounds.width() * 0.9),
				(int) (bounds.height() * 0.9), true);
	}


	public void setLocation(float x, float y)
	{
		this.left = x;
		this.top = y;
		// The bounds take the size of the current btn, which may be a pressed bitmap.
		right = left + btn.getWidth();
		bottom = top + btn.getHeight();
		bounds.set(left, top, right, bottom);

		// cx and cy are set only here and start at 0, so setLocation must run before draw to
		// center the bitmaps.
		cx = (left + right) / 2f;
		cy = (top + bottom) / 2f;
	}


	public int getHeight()
	{
		return height;
	}


	public void setListener(MorseButtonListener listener)
	{
		this.listener = listener;
	}


	public boolean isState()
	{
		return state;
	}


	public void setState(boolean state)
	{
		this.state = state;
		if(state) {
			btn = btn_on;
		} else {
			btn = btn_off;
		}
	}


	public void draw(Canvas canvas)
	{
		// The bitmap background
		drawCenteredBitmap(canvas, btn_bg);

		// Display the morse character when on, or the strobe seeker value when off.
		if(state) {
			String letter = displayCharacter + "";
			float measurements[] = new float[letter.length()];
			// adjust text size, measure the character at it, then draw it on the morse button
			textPaint.setTextSize((float) (bounds.width() * 1.8));
			textPaint.getTextWidths(letter, measurements);
			textPaint.setColor(Color.WHITE);

			float x = (bounds.left + bounds.right) / 2f - measurements[0] / 2;
			float y;
			switch(displayCharacter) {
				case '.':
					// drawText's y is the baseline. With top 100 and height 200, '.' sits at 230.
					y = (float) (bounds.top + (bounds.bottom - bounds.top) * 0.65);
					break;
				case '-':
					// The dash baseline lies below the bottom edge. With top 100 and height 200 it
					// is 394.
					y = (float) (bounds.top + (bounds.bottom - bounds.top) * 1.47);
					break;
				default:
					y = (bounds.top + bounds.bottom) / 2f;
			}

			canvas.drawText(letter, x, y, textPaint);
		} else {
			// Convert progress to string.
			int progress = (int) mySurfaceView.getStrobeSeeker()
					.getProgress() / 10;
			if(progress == 10)
				progress = 9;
			String tmpStringProgress = progress + "";
			// While the button is off, displayCharacter holds this digit; onButtonRelease resets
			// it to a space.
			displayCharacter = tmpStringProgress.charAt(0);
			String letter = displayCharacter + "";
			float measurements[] = new float[letter.length()];
			// adjust text size, measure the digit at it, then draw it on the morse button
			textPaint.setTextSize((float) (bounds.width() * 0.40));
			textPaint.getTextWidths(letter, measurements);
			textPaint.setColor(Color.WHITE);

			float x = (bounds.left + bounds.right) / 2f - measurements[0] / 2;
			float y = (float) (bounds.top + (bounds.bottom - bounds.top) * 0.75);

			canvas.drawText(letter, x, y, textPaint);
		}

		// The button bitmap is drawn last, over the text, so the character shows only through its
		// transparent parts.
		drawCenteredBitmap(canvas, btn);
	}


	/**
	 * Draws a {@link Bitmap} centered on the button.
	 *
	 * @param canvas The {@link Canvas} object used for drawing.
	 * @param bitmap The {@link Bitmap} to draw.
	 */
	private void drawCenteredBitmap(Canvas canvas, Bitmap bitmap)
	{
		canvas.drawBitmap(bitmap, cx - bitmap.getWidth() / 2, cy - bitmap.getHeight() / 2, null);
	}


	public void onTouchEvent(MotionEvent event)
	{
		switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// touchedDown is set only when the press lands inside the bounds. Otherwise
				// setPressedState changes nothing.
				if(bounds.contains(event.getX(), event.getY()))
					touchedDown = true;
				setPressedState();
				break;
			case MotionEvent.ACTION_MOVE:
				// Moving outside the bounds does not clear touchedDown, so after an inside press a
				// release anywhere still toggles.
				setPressedState();
				break;
			case MotionEvent.ACTION_UP:
				if(touchedDown)
					onButtonRelease(!state);
				touchedDown = false;
				break;
			case MotionEvent.ACTION_CANCEL:
				touchedDown = false;
				break;
			case MotionEvent.ACTION_OUTSIDE:
				touchedDown = false;
				break;
		}
	}


	private void setPressedState()
	{
		// Set state characteristics
		if(touchedDown) {
			if(state) {
				btn = btn_on_pressed;
			} else {
				btn = btn_off_pressed;
			}
		}
	}


	public void onButtonRelease(boolean newState)
	{
		displayCharacter = ' ';
		state = newState;
		if(newState) {
			btn = btn_on;
		} else {
			btn = btn_off;
		}

		// A listener must be set before the first release, because it is called without a null
		// check and receives the new state.
		listener.onMorseButtonReleased(this, state);
	}


	/**
	 * Application must implement this interface to respond to the event when a
	 * {@link MorseCodeButton} has been pressed and released.
	 *
	 */
	public interface MorseButtonListener
	{
		public void onMorseButtonReleased(MorseCodeButton button, boolean morseCodeOn);
	}
}
