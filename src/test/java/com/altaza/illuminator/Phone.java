package com.altaza.illuminator;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * The phone's part for the start example and the tests, through Robolectric's shadows: a camera
 * with a flash unit, an accelerometer and a magnetometer, a vibrator, the real FlashlightService's
 * binder for bindService, a display that SurfaceView draws on, and media info for the sounds.
 */
public class Phone {
	static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.altaza.illuminator&hl=en";
	private static final Object lock = new Object();
	private static Bitmap shown;
	private static int frames;
	static FlashlightService service;
	private static ActivityController<FlashlightActivity> app;

	/** Gives the phone its hardware; a test may take some away before launch. */
	public static void setUp() {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		shadowOf((CameraManager) application.getSystemService(Context.CAMERA_SERVICE))
				.addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		shadowOf((Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE)).setHasVibrator(true);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		service = Robolectric.setupService(FlashlightService.class);
		shadowOf(application).setComponentNameAndServiceForBindService(
				new ComponentName(application, FlashlightService.class), service.onBind(null));
		synchronized (lock) {
			shown = null;
			frames = 0;
		}
	}

	/** Installs an app that opens the store link. */
	public static void installStore() {
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "store";
		store.activityInfo.name = "Store";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_LINK)), store);
	}

	/** Starts the app as the launcher does, up to resumed. */
	public static ActivityController<FlashlightActivity> launch() {
		tearDown();
		app = Robolectric.buildActivity(FlashlightActivity.class).setup();
		idle();
		return app;
	}

	/** Stops the render thread and the timers that a test left running. */
	public static void tearDown() {
		if (app != null && surface(app.get()) != null) {
			surface(app.get()).running = false;
			surface(app.get()).switchOffFlashlight();
		}
		app = null;
	}

	/** What the app's sound pool has played. */
	public static ShadowSoundPool sounds() {
		return shadowOf((SoundPool) ReflectionHelpers.getField(MySurfaceView.getSoundManager(), "soundPool"));
	}

	public static MySurfaceView surface(FlashlightActivity activity) {
		return (MySurfaceView) ((ViewGroup) activity.findViewById(R.id.frame_layout)).getChildAt(0);
	}

	public static void touch(MySurfaceView view, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.onTouchEvent(event);
		event.recycle();
	}

	/** Runs what is posted to the main thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits up to ten seconds, running the main thread, until the condition holds. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			idle();
			Thread.sleep(5);
		}
	}

	/** Whether the torch of the first camera is on. */
	public static boolean torch() {
		return shadowOf((CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
	}

	/** Whether the frame shown now has about this colour at x, y. */
	public static boolean shows(int x, int y, int color) {
		synchronized (lock) {
			return shown != null && near(color, shown.getPixel(x, y));
		}
	}

	public static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 32; shift += 8)
			if (Math.abs((expected >>> shift & 0xff) - (actual >>> shift & 0xff)) >= 24)
				return false;
		return true;
	}

	/** A frame drawn wholly after this call. */
	public static Bitmap frame() throws InterruptedException {
		int wanted;
		synchronized (lock) {
			wanted = frames + 2;
		}
		await(() -> {
			synchronized (lock) {
				return frames >= wanted;
			}
		});
		synchronized (lock) {
			return shown.copy(Bitmap.Config.ARGB_8888, false);
		}
	}

	/**
	 * The phone's display: SurfaceView's holder hands out a canvas over a bitmap, waiting for the
	 * next refresh at 60 frames a second as a phone's does, and shows each posted frame.
	 */
	@Implements(SurfaceView.class)
	public static class Display extends ShadowSurfaceView {
		private final SurfaceHolder holder = new FakeSurfaceHolder() {
			private final Surface surface = new Surface() {
				@Override
				public boolean isValid() {
					return true;
				}
			};
			private Bitmap back;

			@Override
			public Surface getSurface() {
				return surface;
			}

			@Override
			public Canvas lockCanvas() {
				try {
					Thread.sleep(16);
				} catch (InterruptedException e) {
					return null;
				}
				if (back == null)
					back = Bitmap.createBitmap(Resources.getSystem().getDisplayMetrics().widthPixels,
							Resources.getSystem().getDisplayMetrics().heightPixels, Bitmap.Config.ARGB_8888);
				return new Canvas(back);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				synchronized (lock) {
					shown = back.copy(Bitmap.Config.ARGB_8888, false);
					frames++;
				}
			}
		};

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}
	}
}
