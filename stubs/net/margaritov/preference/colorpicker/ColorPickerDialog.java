/*
 * Small working replacement for the colour picker library's ColorPickerDialog, which no registry
 * here serves: sliders for alpha, red, green and blue under a swatch of the chosen colour. OK hands
 * the colour to the listener, Cancel hands nothing.
 */
package net.margaritov.preference.colorpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerDialog extends AlertDialog implements SeekBar.OnSeekBarChangeListener {
	/** Slider colours, in the order of the colour's bytes: alpha, red, green, blue. */
	private static final int[] CHANNELS = {Color.GRAY, Color.RED, Color.GREEN, Color.BLUE};
	private final SeekBar[] sliders = new SeekBar[4];
	private final View swatch;
	private OnColorChangedListener listener;

	public interface OnColorChangedListener {
		void onColorChanged(int color);
	}

	public ColorPickerDialog(Context context, int initialColor) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		swatch = new View(context);
		layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
		for (int i = 0; i < sliders.length; i++) {
			sliders[i] = new SeekBar(context);
			sliders[i].setMax(255);
			sliders[i].setProgress(initialColor >>> (24 - 8 * i) & 0xff);
			sliders[i].getProgressDrawable().setColorFilter(CHANNELS[i], PorterDuff.Mode.SRC_IN);
			sliders[i].setOnSeekBarChangeListener(this);
			layout.addView(sliders[i]);
		}
		swatch.setBackgroundColor(getColor());
		setView(layout);
		setAlphaSliderVisible(false);
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null)
					listener.onColorChanged(getColor());
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
	}

	/** A hidden alpha slider keeps the initial colour's alpha. */
	public void setAlphaSliderVisible(boolean visible) {
		sliders[0].setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.listener = listener;
	}

	private int getColor() {
		return Color.argb(sliders[0].getProgress(), sliders[1].getProgress(),
				sliders[2].getProgress(), sliders[3].getProgress());
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		swatch.setBackgroundColor(getColor());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
