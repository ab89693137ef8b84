/*
 * Robolectric tests that launch the flashlight activity with the Phone helpers, tap the settings
 * button and drive the resulting dialog by view id. Results are checked through the Tools
 * preference readers, MediaPlayer shadows, toasts and started intents. Phone.setUp runs before
 * each test and Phone.tearDown after it. The activity field is filled only by openSettings, so any
 * test that reads it must call openSettings first.
 */
package com.altaza.illuminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The settings dialog, its colour picker, and rating and sharing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	/**
	 * The Robolectric application, which is also the context handed to the Tools preference
	 * readers and writers in every test.
	 */
	private final Application context = RuntimeEnvironment.getApplication();
	/**
	 * Set by openSettings, and null until it runs.
	 */
	private FlashlightActivity activity;

	@Before
	public void setUp() {
		Phone.setUp();
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Starts the app and taps the settings button. */
	private Dialog openSettings() {
		activity = Phone.launch().get();
		// The point (60, 300) on the surface is where the settings button is tapped; the colour
		// test taps it again later to reopen settings.
		LightTest.tap(Phone.surface(activity), 60, 300);
		Phone.idle();
		// getLatestDialog returns the most recently shown dialog, so this relies on the tap having
		// opened the settings dialog.
		return ShadowDialog.getLatestDialog();
	}

	private static void click(Dialog dialog, int id) {
		// Idling runs queued main-looper work, so a click's effects such as stored preferences,
		// toasts, new dialogs or sounds can be seen by the next assertion.
		dialog.findViewById(id).performClick();
		Phone.idle();
	}

	@Test
	public void settingsButtonIsDrawnWhereItIsTouchedAfterItIsResized() {
		SoundButton button = new SoundButton(context, 100, 100, R.drawable.settings_onf2, R.drawable.settings_onf2);
		button.setDimensions(120, 120);
		Bitmap bitmap = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		button.draw(new Canvas(bitmap));
		// The touch bounds now run from 100 to 220 each way.
		FlashlightActivityTest.assertColor(0xff1e88e5, bitmap.getPixel(200, 115));
	}

	@Test
	public void settingsRowsAndSwitchesStoreTheirPreferencesAndSoundOnClicks() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// A shadow is recorded for each MediaPlayer created, so the list's size counts how many
		// sounds were started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Dialog settings = openSettings();
		click(settings, R.id.llSound);
		click(settings, R.id.llVibration);
		click(settings, R.id.swCompass);
		click(settings, R.id.llStartLight);
		click(settings, R.id.llBackgroundLight);
		// One click each leaves sound, vibration and background light off and compass and start
		// light on, so every row or switch flipped its own preference; none of these clicks
		// created a player.
		assertFalse(Tools.isSoundAllowed(context));
		assertFalse(Tools.isVibrationAllowed(context));
		assertTrue(Tools.isCompassAllowed(context));
		assertTrue(Tools.isLightOnAtStart(context));
		assertFalse(Tools.isBackgroundLightAllowed(context));
		assertTrue(players.isEmpty());

		// Switching sound back on plays the kick resource once, and the END state shows that
		// player was released afterwards.
		click(settings, R.id.swSound);
		assertTrue(Tools.isSoundAllowed(context));
		assertEquals(1, players.size());
		assertEquals(DataSource.toDataSource(context, Uri.parse("android.resource://com.altaza.illuminator/" + R.raw.kick)),
				players.get(0).getDataSource());
		assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
	}

	@Test
	public void vibrationAndCompassAreRefusedWhereTheDeviceHasNone() throws Exception {
		// Removing the vibrator and the magnetic field sensor makes both toggles refuse; vibration
		// is stored as off first, so a refused click must leave it off.
		shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(false);
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).removeSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
		Tools.setVibrationAllowed(context, false);
		Dialog settings = openSettings();

		click(settings, R.id.llVibration);
		assertFalse(((SwitchCompat) settings.findViewById(R.id.swVibration)).isChecked());
		assertFalse(Tools.isVibrationAllowed(context));
		assertEquals(context.getString(R.string.error_vibration_unavailable), ShadowToast.getTextOfLatestToast());

		click(settings, R.id.llCompass);
		assertFalse(((SwitchCompat) settings.findViewById(R.id.swCompass)).isChecked());
		assertFalse(Tools.isCompassAllowed(context));
		assertEquals(context.getString(R.string.error_compass_unavailable), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Walks the view tree depth first, adding sliders in layout order; for the picker this gives
	 * alpha, red, green and blue at indexes 0 to 3.
	 */
	private static void findSliders(View view, List<SeekBar> sliders) {
		if (view instanceof SeekBar)
			sliders.add((SeekBar) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				findSliders(((ViewGroup) view).getChildAt(i), sliders);
	}

	@Test
	public void aChosenScreenColourIsStoredPaintsTheButtonAndShowsOnTheColouredScreen() throws Exception {
		Dialog settings = openSettings();
		click(settings, R.id.btnBgColor);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		List<SeekBar> sliders = new ArrayList<>();
		findSliders(picker.getWindow().getDecorView(), sliders);
		// The picker hides its alpha slider by default, so a visible one shows the settings code
		// turned it on; all four at 255 means the initial colour is opaque white.
		assertEquals(View.VISIBLE, sliders.get(0).getVisibility());
		for (SeekBar slider : sliders)
			assertEquals(255, slider.getProgress());
		// Red goes to 0 and green to 128 while alpha and blue stay at 255, giving argb(255, 0,
		// 128, 255).
		sliders.get(1).setProgress(0);
		sliders.get(2).setProgress(128);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();

		int colour = Color.argb(255, 0, 128, 255);
		assertEquals(colour, Tools.getScreenColor(context));
		assertEquals(colour, ((ColorDrawable) settings.findViewById(R.id.btnBgColor).getBackground()).getColor());
		settings.dismiss();
		// Opens the coloured screen and waits until the point (160, 200) shows the chosen colour.
		LightTest.tap(Phone.surface(activity), 250, 290);
		Phone.await(() -> Phone.shows(160, 200, colour));

		// Leaves the coloured screen, reopens settings and the picker, then cancels; Cancel passes
		// no colour, so the stored colour must be unchanged.
		LightTest.tap(Phone.surface(activity), 160, 200);
		LightTest.tap(Phone.surface(activity), 60, 300);
		Phone.idle();
		click(ShadowDialog.getLatestDialog(), R.id.llColor);
		picker = (AlertDialog) ShadowDialog.getLatestDialog();
		picker.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertEquals(colour, Tools.getScreenColor(context));
	}

	@Test
	public void rateRowOpensTheStorePageWhenAnAppHandlesItAndShareSendsTheLinkThroughAChooser() throws Exception {
		Dialog settings = openSettings();
		click(settings, R.id.llRate);
		// With no app that handles the store link, the rate click starts nothing.
		assertNull(shadowOf(activity).getNextStartedActivity());

		Phone.installStore();
		click(settings, R.id.llRate);
		assertEquals(Uri.parse(Phone.STORE_LINK), shadowOf(activity).getNextStartedActivity().getData());

		click(settings, R.id.llShare);
		// Sharing wraps an ACTION_SEND carrying the store link inside a chooser titled "Share
		// Illuminator".
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share Illuminator", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Phone.STORE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));
	}
}
