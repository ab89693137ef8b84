/*
 * Checks the flash switch, the strobe seeker, the coloured and black screens, and what happens to
 * the light when the app is left. It sends touches straight to the surface view and watches the
 * simulated torch, sound pool, vibrator and rendered frames. The helpers turn levels and drags
 * into touch coordinates and count torch flashes by polling. The timing tests accept ranges
 * because the strobe and fades run on timers and the render thread. Tests that shorten the idle
 * time-out or lower SDK_INT put the static field back in a finally block, so later tests see the
 * usual value.
 */
package com.altaza.illuminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Vibrator;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The flash switch, the strobe, the coloured and black screens, and the light in the background. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LightTest {
	private final Application context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Fresh hardware for each test; a test may remove some of it before it launches.
		Phone.setUp();
	}

	@After
	public void tearDown() throws Exception {
		// Stops the render thread and switches the light off, so nothing keeps running into the
		// next test.
		Phone.tearDown();
	}

	/** Drags the flash switch's knob (at x 160) from one height to another. */
	static void drag(MySurfaceView surface, float fromY, float toY) {
		Phone.touch(surface, MotionEvent.ACTION_DOWN, 160, fromY);
		Phone.touch(surface, MotionEvent.ACTION_MOVE, 160, toY);
		Phone.touch(surface, MotionEvent.ACTION_UP, 160, toY);
	}

	static void tap(MySurfaceView surface, float x, float y) {
		Phone.touch(surface, MotionEvent.ACTION_DOWN, x, y);
		Phone.touch(surface, MotionEvent.ACTION_UP, x, y);
	}

	/** Moves the strobe seeker to a level: the bar runs from x 32 to 288 at y 25. */
	static void strobe(MySurfaceView surface, int level) {
		// Each level spans 2.56 px of the bar. Level 50 taps at 32 + 128 + 0.5 = 160.5, while
		// level 100 would reach 288.5, so the min keeps the tap on the bar's end at 288.
		tap(surface, Math.min(32 + level * 2.56f + 0.5f, 288), 25);
	}

	/** How often the torch comes on within the given time. */
	static int flashes(long millis) throws InterruptedException {
		int flashes = 0;
		// Starting from the present state means a torch that is already on at the start does not
		// count as a flash.
		boolean on = Phone.torch();
		// Polls about every 2 ms until the time is up and counts only off-to-on changes; a torch
		// that stays on adds nothing.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(2)) {
			if (Phone.torch() && !on)
				flashes++;
			on = Phone.torch();
		}
		return flashes;
	}

	@Test
	public void draggingTheSwitchUpTurnsTheTorchOnWithClickAndVibrationAndDownTurnsItOff() throws Exception {
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		// 296 to 150 is far enough to flip the switch on, which plays the click and vibrates for
		// 50 ms; the frame at 125, 150 is then awaited until it turns the expected colour.
		drag(surface, 296, 150);
		assertTrue(Phone.torch());
		assertTrue(Phone.sounds().wasResourcePlayed(R.raw.kick));
		assertEquals(50, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		Phone.await(() -> Phone.shows(125, 150, 0xffffd600));

		// Dragging back down from 160 to 300 switches off, and the frame at 125, 280 returns to
		// the off colour that the launch check in FlashlightActivityTest also reads.
		drag(surface, 160, 300);
		assertFalse(Phone.torch());
		Phone.await(() -> Phone.shows(125, 280, 0xff263238));
	}

	@Test
	public void switchIsSilentAndStillWhenSoundAndVibrationAreOff() throws Exception {
		// Both settings are stored before launch; the torch still comes on, but with no click and
		// no vibration.
		Tools.setSoundAllowed(context, false);
		Tools.setVibrationAllowed(context, false);
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		drag(surface, 296, 150);
		assertTrue(Phone.torch());
		assertFalse(Phone.sounds().wasResourcePlayed(R.raw.kick));
		assertEquals(0, shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void switchFlipsOnlyPastTheMiddleOfItsTravelAndSnapsBackOnRelease() throws Exception {
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		// A 60 px drag does not flip the switch. Repeating it from the bottom still does not, so a
		// short drag leaves no progress behind; an 80 px drag then flips it.
		drag(surface, 296, 236);
		assertFalse(Phone.sounds().wasResourcePlayed(R.raw.kick));
		drag(surface, 296, 236);
		assertFalse(Phone.sounds().wasResourcePlayed(R.raw.kick));
		drag(surface, 296, 216);
		assertTrue(Phone.torch());
	}

	@Test
	public void withoutAFlashAWantedLightFallsBackToTheColouredScreen() throws Exception {
		// Phone.setUp gave the phone a flash, and removing that feature before launch makes the
		// wanted light fall back to the coloured screen with a toast.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		Tools.setLightOnAtStart(context, true);
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		assertTrue(surface.isShowingColouredScreen());
		assertEquals(context.getString(R.string.flash_unavailable), ShadowToast.getTextOfLatestToast());
		// Awaited rather than read at once, because Screen adds 16 to its alpha each frame: 0, 16,
		// … 240, then capped at 255. Full colour therefore comes after 16 frames, about a quarter
		// second at Phone's 16 ms refresh.
		Phone.await(() -> Phone.shows(160, 200, Color.WHITE));
	}

	@Test
	public void strobeBlinksTheTorchFromLevel10AndBelowItTheSteadyLightComesBack() throws Exception {
		Tools.setLightOnAtStart(context, true);
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		// Level 10 taps at 58.1 and gives a 1000 ms period by the rule of 1100 less 10 per level.
		strobe(surface, 10);
		// A 1000 ms period: the torch comes on at once, then at most twice more in 2.5 s.
		int flashes = flashes(2500);
		assertTrue(flashes + " flashes", flashes >= 1 && flashes <= 3);

		// One level lower the strobe stops and the light stays on steadily, so no flash is counted
		// in 600 ms.
		strobe(surface, 9);
		assertEquals(0, flashes(600));
		assertTrue(Phone.torch());
	}

	@Test
	public void strobePeriodIs1100MsLess10PerLevel() throws Exception {
		Tools.setLightOnAtStart(context, true);
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		// Level 100 is the bar's end, giving a 100 ms period.
		strobe(surface, 100);
		int flashes = flashes(1000);
		// A 100 ms period never gives more than 11 flashes in a second; a busy machine gives fewer.
		assertTrue(flashes + " flashes", flashes >= 3 && flashes <= 11);
	}

	@Test
	public void strobeSeekerTakesItsLevelFromTheTouchAndIgnoresTouchesPastTheBar() throws Exception {
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		strobe(surface, 50);
		assertEquals(50, (int) surface.getStrobeSeeker().getProgress());
		// x 300 lies past the bar's end at 288, so the level stays 50; a tap at the bar's start,
		// 32, gives 0.
		tap(surface, 300, 25);
		assertEquals(50, (int) surface.getStrobeSeeker().getProgress());
		tap(surface, 32, 25);
		assertEquals(0, (int) surface.getStrobeSeeker().getProgress());
	}

	@Test
	public void colouredScreenShowsTheStoredColourBlinksWithTheLightAndATouchClosesIt() throws Exception {
		// Red is stored before launch, and Screen reads the stored colour on every frame.
		Tools.setScreenColor(context, Color.RED);
		Tools.setLightOnAtStart(context, true);
		MySurfaceView surface = Phone.surface(Phone.launch().get());
		tap(surface, 250, 290);
		assertTrue(surface.isShowingColouredScreen());
		Phone.await(() -> Phone.shows(160, 200, Color.RED));
		// Screen closes on any touch, here one at the centre.
		tap(surface, 160, 200);
		assertFalse(surface.isShowingColouredScreen());

		// At level 90 the period is 200 ms. Screen draws black while off and the stored colour
		// while on, so the centre pixel passes through both.
		strobe(surface, 90);
		tap(surface, 250, 290);
		Phone.await(() -> Phone.shows(160, 200, Color.BLACK));
		Phone.await(() -> Phone.shows(160, 200, Color.RED));

		tap(surface, 160, 200);
		assertFalse(surface.isShowingColouredScreen());
		// With the overlay gone, the settings button's colour shows again at 45, 287.
		Phone.await(() -> Phone.shows(45, 287, 0xff1e88e5));
	}

	@Test
	public void blackScreenFadesInWhenIdleWithTheLightOnAndATouchClosesIt() throws Exception {
		// The idle time-out is cut to 300 ms so the black screen arrives within the test; finally
		// restores 120000 because the field is static.
		ReflectionHelpers.setStaticField(MySurfaceView.class, "TIME_OUT", 300L);
		try {
			Tools.setLightOnAtStart(context, true);
			MySurfaceView surface = Phone.surface(Phone.launch().get());
			Phone.await(surface::isShowingBlackScreen);
			// The black overlay over the settings button shows that it is drawn, not merely
			// flagged.
			Phone.await(() -> Phone.shows(45, 287, Color.BLACK));

			tap(surface, 160, 200);
			assertFalse(surface.isShowingBlackScreen());
			Phone.await(() -> Phone.shows(45, 287, 0xff1e88e5));
			assertTrue(Phone.torch());
		} finally {
			ReflectionHelpers.setStaticField(MySurfaceView.class, "TIME_OUT", 120000L);
		}
	}

	@Test
	public void blackScreenIsNotDrawnWhileTheLightIsOff() throws Exception {
		ReflectionHelpers.setStaticField(MySurfaceView.class, "TIME_OUT", 100L);
		try {
			MySurfaceView surface = Phone.surface(Phone.launch().get());
			// With the light off, the flag still turns on after 100 ms, yet 400 ms later the
			// settings button shows through, so nothing dark is drawn over it.
			Phone.await(surface::isShowingBlackScreen);
			Thread.sleep(400);
			assertTrue(Phone.shows(45, 287, 0xff1e88e5));
		} finally {
			ReflectionHelpers.setStaticField(MySurfaceView.class, "TIME_OUT", 120000L);
		}
	}

	@Test
	public void leavingKeepsTheLightOnWhenBackgroundLightIsAllowedAndTurnsItOffWhenNot() throws Exception {
		Tools.setLightOnAtStart(context, true);
		ActivityController<FlashlightActivity> app = Phone.launch();
		// Leaving with background light allowed keeps the torch on and the service started, and
		// unbinding afterwards does not stop the service.
		app.pause().stop();
		assertTrue(Phone.torch());
		assertEquals(FlashlightService.class.getName(),
				shadowOf(context).getNextStartedService().getComponent().getClassName());
		Phone.service.onUnbind(new Intent());
		assertFalse(shadowOf(Phone.service).isStoppedBySelf());

		// With background light disallowed, the next launch lights the torch again; leaving
		// switches it off, and the service stops itself on unbind.
		Tools.setBackgroundLightAllowed(context, false);
		app = Phone.launch();
		assertTrue(Phone.torch());
		app.pause().stop();
		assertFalse(Phone.torch());
		Phone.service.onUnbind(new Intent());
		assertTrue(shadowOf(Phone.service).isStoppedBySelf());
	}

	@Test
	public void below23TheLegacyCameraTorchComesBackOnAfterItWasSwitchedOff() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		// Below 23 the app goes through the legacy Camera API, whose shadowed parameters the test
		// shares.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			// The legacy camera's parameters, which the app's Camera.open gets too, offer the torch.
			Camera camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_TORCH, Camera.Parameters.FLASH_MODE_OFF);
			camera.release();
			MySurfaceView surface = Phone.surface(Phone.launch().get());
			drag(surface, 296, 150);
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
			drag(surface, 160, 300);
			assertEquals(Camera.Parameters.FLASH_MODE_OFF, parameters.getFlashMode());
			// The third drag checks that torch mode is set again after the torch was turned off.
			drag(surface, 296, 150);
			assertEquals(Camera.Parameters.FLASH_MODE_TORCH, parameters.getFlashMode());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void below23TheServiceGoesForegroundAndItsTurnOffActionEndsTheApp() throws Exception {
		int sdk = Build.VERSION.SDK_INT;
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			// The camera permission is granted before launch.
			shadowOf(context).grantPermissions(android.Manifest.permission.CAMERA);
			Tools.setLightOnAtStart(context, true);
			ActivityController<FlashlightActivity> app = Phone.launch();
			app.pause().stop();
			// Unbinding after the activity stops leaves the service in the foreground, with a
			// notification whose first action reads Turn off.
			Phone.service.onUnbind(new Intent());

			Notification notification = shadowOf(Phone.service).getLastForegroundNotification();
			assertEquals(context.getString(R.string.turn_off), notification.actions[0].title.toString());
			// The action's pending intent is unwrapped and delivered to onStartCommand by hand, as
			// a tap would. It switches the flash off, finishes the activity and stops the service.
			Intent turnOff = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
			Phone.service.onStartCommand(turnOff, 0, 2);
			assertFalse(((FlashSwitch) ReflectionHelpers.getField(Phone.surface(app.get()), "flashSwitch")).isSwitchedOn());
			assertTrue(app.get().isFinishing());
			assertTrue(shadowOf(Phone.service).isStoppedBySelf());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}
}
