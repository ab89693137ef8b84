/*
 * Drives FlashlightActivity on Robolectric's simulated phone. It checks what a launch sets up, how
 * the back key unwinds the screens, how the rate prompt follows the run counter, the camera denial
 * snackbar, the interstitial's close path and the compass bearing. Each test gets fresh hardware
 * from Phone.setUp and starts the app through Phone.launch, which first stops any app left
 * running. It then reads back the torch state, stored settings, started intents and rendered
 * frames, and Phone.tearDown stops the render thread and the light afterwards.
 */
package com.altaza.illuminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics mode makes the canvas draw real pixels, which the frame checks below read back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FlashlightActivityTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Phone.setUp();
	}

	@After
	public void tearDown() throws Exception {
		Phone.tearDown();
	}

	/**
	 * Compares colours with Phone.near's tolerance, where each of the four bytes must be within 23
	 * of the expected one, and prints both values in hex when it fails.
	 */
	static void assertColor(int expected, int actual) {
		assertTrue(Integer.toHexString(actual) + " is not " + Integer.toHexString(expected), Phone.near(expected, actual));
	}

	@Test
	public void startShowsTheControlsBindsTheServiceAndCountsTheRun() throws Exception {
		// launch runs the activity up to resumed and drains the main looper, so the service start
		// and the binding have happened before the checks.
		FlashlightActivity activity = Phone.launch().get();

		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(FlashlightService.class.getName(),
				shadowOf(context).getNextStartedService().getComponent().getClassName());
		// After binding, the service reports the very surface view that the activity shows.
		assertEquals(Phone.surface(activity), Phone.service.getMySurfaceView());
		assertEquals(1, Tools.retrieveNRuns(context));
		// frame waits for two more posted frames, so the picture is drawn wholly after launch;
		// every pixel below is sampled from that one copy.
		Bitmap frame = Phone.frame();
		assertColor(0xff0d1b2a, frame.getPixel(5, 460));     // background
		assertColor(0xff4fc3f7, frame.getPixel(32, 25));     // strobe seeker's knob
		assertColor(0xff263238, frame.getPixel(120, 270));   // flash switch, off
		assertColor(0xff1e88e5, frame.getPixel(45, 287));    // settings button
		assertColor(0xff616161, frame.getPixel(260, 287));   // screen button, off
		assertColor(0xffff9800, frame.getPixel(160, 62));    // Morse button's frame
	}

	@Test
	public void recreatingTheActivityKeepsOneSurface() throws Exception {
		ActivityController<FlashlightActivity> app = Phone.launch();
		// recreate tears the activity down and builds it again; a surface added a second time
		// would show up as two children of the frame layout.
		app.recreate();
		Phone.idle();
		assertEquals(1, ((ViewGroup) app.get().findViewById(R.id.frame_layout)).getChildCount());
	}

	@Test
	public void lightOnAtStartTurnsTheTorchOnAtResume() throws Exception {
		// Stored before launch, so it is in place when the activity resumes and the torch check
		// runs.
		Tools.setLightOnAtStart(context, true);
		Phone.launch();
		assertTrue(Phone.torch());
	}

	@Test
	public void backClosesTheColouredScreenThenTheBlackScreenThenLeavesWithTheLightOff() throws Exception {
		Tools.setLightOnAtStart(context, true);
		FlashlightActivity activity = Phone.launch().get();
		MySurfaceView surface = Phone.surface(activity);
		// A tap at 250, 290 opens the coloured screen, as LightTest checks; the black screen is
		// then forced on, so both are up when back is first pressed.
		LightTest.tap(surface, 250, 290);
		surface.setShowBlackScreen(true);

		// Each press closes only the topmost layer: first the coloured screen, then the black
		// screen with the torch still on; only the third press switches the light off and
		// finishes.
		activity.onBackPressed();
		assertFalse(surface.isShowingColouredScreen());
		assertTrue(surface.isShowingBlackScreen());
		activity.onBackPressed();
		assertFalse(surface.isShowingBlackScreen());
		assertTrue(Phone.torch());
		activity.onBackPressed();
		assertFalse(Phone.torch());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void ratePromptComesOnEveryFifthRunUntilNever() throws Exception {
		// Traced through the counter: a stored 3 becomes 4 on launch with no prompt, the next
		// launch makes 5 and prompts, a stored 9 becomes 10 and prompts again, and a stored 14
		// becomes 15.
		Tools.saveNRuns(context, 3);
		Phone.launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(4, Tools.retrieveNRuns(context));

		Phone.launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.rate_us), shadowOf(dialog).getTitle().toString());
		// The neutral button leaves prompting allowed, unlike the negative button used below.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Phone.idle();
		assertTrue(Tools.canPrompt(context));

		Tools.saveNRuns(context, 9);
		Phone.launch();
		// The assignment inside the assertion compares the old dialog with the newly shown one and
		// keeps the new one for the next step.
		assertNotEquals(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertFalse(Tools.canPrompt(context));

		Tools.saveNRuns(context, 14);
		Phone.launch();
		// After the refusal, run 15 shows no new dialog, so the latest one is still the refused
		// dialog.
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratePromptOkOpensTheStorePageAndStopsThePrompts() throws Exception {
		// Registers an app that resolves the store link's view intent before the prompt is
		// answered.
		Phone.installStore();
		// 4 becomes 5 on launch, a run that prompts.
		Tools.saveNRuns(context, 4);
		FlashlightActivity activity = Phone.launch().get();

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertEquals(Uri.parse(Phone.STORE_LINK), shadowOf(activity).getNextStartedActivity().getData());
		assertFalse(Tools.canPrompt(context));
	}

	@Test
	public void cameraDenialBelowApi23ShowsASnackbarWhoseActionOpensTheAppSettings() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is overwritten through reflection so the activity takes its pre-23 path; the
		// finally block restores it because the field is static and later tests share it.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			FlashlightActivity activity = Phone.launch().get();
			// The system answers the request with a denial.
			activity.onRequestPermissionsResult(33, new String[] {Manifest.permission.CAMERA},
					new int[] {PackageManager.PERMISSION_DENIED});
			Phone.idle();
			// The snackbar's text and action views are found by the design library's ids in the
			// activity's view tree.
			TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
			assertEquals(context.getString(R.string.camera_denied), text.getText().toString());
			activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
			// The settings page opens for this app's own package.
			assertEquals(Uri.parse("package:com.altaza.illuminator"), intent.getData());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void adsLoadThroughTheStandInAndClosingTheInterstitialFinishes() throws Exception {
		FlashlightActivity activity = Phone.launch().get();
		assertTrue(activity.findViewById(R.id.bannerAdView) instanceof AdView);
		// The interstitial's listener is read from private fields and fired by hand, as if the
		// user had closed the ad.
		AdListener listener = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mInterstitialAd"), "adListener");
		listener.onAdClosed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void compassTurnsWithTheSensorsAzimuthWrappedInto0To360() throws Exception {
		// The compass setting is switched on before launch.
		Tools.setCompassAllowed(context, true);
		FlashlightActivity activity = Phone.launch().get();
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// With gravity along z the phone lies flat, and a horizontal field along y gives an
		// azimuth of 0 degrees. The field along x sent below gives −90, which the assertion
		// expects as 270 after wrapping into 0 to 360.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 0, 9.81f}).setTimestamp(1).build());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetometer).setValues(new float[] {0, 30, -40}).setTimestamp(2).build());
		// compassBearing is read through reflection and checked to within one degree.
		assertEquals(0.0, (double) ReflectionHelpers.getField(Phone.surface(activity), "compassBearing"), 1);
		Bitmap north = Phone.frame();

		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(magnetometer).setValues(new float[] {30, 0, -40}).setTimestamp(3).build());
		assertEquals(270.0, (double) ReflectionHelpers.getField(Phone.surface(activity), "compassBearing"), 1);
		Bitmap west = Phone.frame();
		// The two frames must differ, yet the pixel at 5, 200 keeps its colour, so turning redraws
		// only part of the screen.
		assertFalse(north.sameAs(west));
		assertColor(north.getPixel(5, 200), west.getPixel(5, 200));
	}
}
