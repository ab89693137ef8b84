package com.altaza.illuminator;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

/**
 * A bound and started service that turns the flashlight off and stops itself when the Turn off
 * action is pressed in the notification shade. When the last client unbinds while the flashlight
 * is on, it may keep running as a foreground service.
 */
public class FlashlightService extends Service
{
	private static final String TAG = FlashlightService.class.getSimpleName();
	private static final int NOTIFICATION_ID = 1234567;
	private static final String PACKAGE_NAME = "com.altaza.illuminator";
	private static final String EXTRA_STARTED_FROM_NOTIFICATION = PACKAGE_NAME
			+ ".started_from_notification";
	private NotificationManager mNotificationManager;
	private final IBinder mBinder = new LocalBinder();
	private boolean mChangingConfiguration = false;
	private Handler mServiceHandler;
	private MySurfaceView mySurfaceView;


	/**
	 * Called when the service was created.
	 *
	 */
	@Override
	public void onCreate()
	{
		// The looper of this thread runs mServiceHandler; onDestroy clears its pending callbacks
		// and messages and quits it.
		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		mServiceHandler = new Handler(handlerThread.getLooper());
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * Executed each time a client explicitly starts the service by calling startService().
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.i(TAG, "Service started");
		// A null intent has no extras to read, so there is nothing to act on.
		if(intent == null)
			return START_NOT_STICKY;

		// Check if this service has been started from the notification.
		boolean startedFromNotification = intent
				.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false);

		// Only the notification's Turn off action sets this extra. The plain start from
		// startFlashlightService leaves it false, so the service keeps running.
		if(startedFromNotification) {
			// mySurfaceView is set only through setMySurfaceView. If none was attached, the
			// service still stops itself.
			if(mySurfaceView != null) {
				mySurfaceView.switchOffFlashlight();
				mySurfaceView.getMySurfaceViewActivity().finish();
			}

			stopSelf();
		}

		// We don't need the service recreated if it gets killed by the system if memory is low.
		return START_NOT_STICKY;
	}

	/**
	 * Notified when configuration changes (e.g Screen rotation).
	 *
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// This tells onUnbind that the unbind comes from the activity being recreated, so the
		// service neither goes foreground nor stops. The next bind or rebind resets it.
		mChangingConfiguration = true;
	}

	/**
	 * Called when a client binds to this service. Leaves the foreground state, since a client is
	 * bound again.
	 *
	 */
	@Nullable
	@Override
	public IBinder onBind(Intent intent)
	{
		Log.i(TAG, "in onBind()");
		// Passing true also removes the foreground notification.
		stopForeground(true);
		mChangingConfiguration = false;
		return mBinder;
	}

	/**
	 * Called when a client binds to this service again after all clients had unbound.
	 *
	 */
	@Override
	public void onRebind(Intent intent)
	{
		Log.i(TAG, "in onRebind()");
		stopForeground(true);
		mChangingConfiguration = false;
		super.onRebind(intent);
	}

	/**
	 * Called when the service is unbound from an activity.
	 *
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// mySurfaceView must be set before the last client unbinds, because the condition below
		// dereferences it.
		Log.i(TAG, "Last client unbound from service");

		// Keep the light on in the background if the unbind is not due to a configuration change,
		// the activity is not finishing, the flashlight is on and background light is allowed.
		// The foreground notification is only used below API 23; otherwise the service stops.
		if(!mChangingConfiguration && !mySurfaceView.getMySurfaceViewActivity().isFinishing()
				&& mySurfaceView.flash_status &&
				Tools.isBackgroundLightAllowed(this)) {
			Log.i(TAG, "Starting foreground service");
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				startForeground(NOTIFICATION_ID, getNotification());
			}
		} else
			stopSelf();

		// Returning true makes the system call onRebind, not onBind, when a client binds again
		// after all clients had unbound.
		return true;
	}

	/**
	 * Called by the system when the service is no longer used.
	 *
	 */
	@Override
	public void onDestroy()
	{
		// A null token removes every pending callback and message on the handler.
		mServiceHandler.removeCallbacksAndMessages(null);
		mServiceHandler.getLooper().quit();
	}

	/**
	 * Starts the flashlight service.
	 *
	 */
	public void startFlashlightService()
	{
		Log.i(TAG, "Starting flashlight service");
		// This intent has no EXTRA_STARTED_FROM_NOTIFICATION, so onStartCommand treats it as a
		// plain start.
		startService(new Intent(getApplicationContext(), FlashlightService.class));
	}

	/**
	 * Returns the {@link android.support.v4.app.NotificationCompat} used as part of the foreground service.
	 *
	 * @return The {@link Notification}
	 */
	private Notification getNotification()
	{
		Intent intent = new Intent(this, FlashlightService.class);
		String text = getString(R.string.flashlight_turned_on);

		// Extra to help us figure out if we arrived in onStartCommand via the notification or not.
		intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);

		// FLAG_UPDATE_CURRENT makes an existing PendingIntent for this service take the new
		// extras.
		PendingIntent servicePendingIntent = PendingIntent
				.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// clicking the notification will open the app
		Intent openIntent = new Intent(this, FlashlightActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, openIntent, 0);

		return new NotificationCompat.Builder(this)
				.setContentIntent(pendingIntent)
				.addAction(R.drawable.ic_cancel, getString(R.string.turn_off), servicePendingIntent)
				.setContentText(text)
				.setContentTitle(getString(R.string.app_name))
				.setOngoing(true)
				.setPriority(Notification.PRIORITY_HIGH)
				.setSmallIcon(R.drawable.ic_launcher_square_grayscale)
				.setLargeIcon(BitmapFactory
						.decodeResource(this.getResources(), R.mipmap.ic_launcher))
				.setTicker(text)
				.setWhen(System.currentTimeMillis())
				.build();
	}

	/**
	 * Returns true if the service is already running as a foreground service.
	 *
	 * @param context Activity or application context.
	 * @return true if service is running as foreground service else false.
	 */
	public boolean serviceIsRunningInForeground(Context context)
	{
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Services are matched by class name, and Integer.MAX_VALUE asks for every running
		// service.
		for(ActivityManager.RunningServiceInfo service :
				manager.getRunningServices(Integer.MAX_VALUE)) {
			if(getClass().getName().equals(service.service.getClassName())) {
				if(service.foreground) {
					return true;
				}
			}
		}
		return false;
	}


	public MySurfaceView getMySurfaceView()
	{
		return mySurfaceView;
	}


	public void setMySurfaceView(MySurfaceView mySurfaceView)
	{
		this.mySurfaceView = mySurfaceView;
	}

	/**
	 * Class used for clients binding to this service.
	 *
	 */
	public class LocalBinder extends Binder
	{
		/**
		 * Returns this service.
		 *
		 * @return {@link FlashlightService}
		 */
		public FlashlightService getService()
		{
			// Clients in the same process get the service instance itself and call its methods
			// directly.
			return FlashlightService.this;
		}
	}
}
