/*
 * Main screen activity: it hosts MySurfaceView through SurfaceViewFragment, binds
 * FlashlightService while started, turns accelerometer and magnetometer readings into a compass
 * azimuth, and shows ads and a rating prompt. mySurfaceView is a static field set in the
 * fragment's onCreateView and read by the service connection, the sensor callback, back handling
 * and the Morse dialog callbacks, so those paths rely on the fragment having built its view.
 * onStart binds the service, and once connected the service is started and handed the surface
 * view. Sensors are registered in onResume and unregistered in onPause, and the service is unbound
 * in onStop.
 */
package com.altaza.illuminator;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class FlashlightActivity extends Activity implements SensorEventListener, PrefsDialog.PrefsDialogListener, MorseCodeDialogFragment.MorseCodeDialogListener {
	/**
	 * Static, so it is shared across activity instances; it stays null until a SurfaceViewFragment
	 * has created its view.
	 */
	private static MySurfaceView mySurfaceView;
	private AdView mAdView;
	private InterstitialAd mInterstitialAd;
	/**
	 * Matched in onRequestPermissionsResult to pick out this activity's camera request.
	 */
	private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 33;
	private static final String STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.altaza.illuminator&hl=en";
	@SuppressWarnings("unused")
	private static final String STORE_HOME_LINK = "https://play.google.com/store/apps/developer?id=Example%20Studio&hl=en";
	
	// Service
	private FlashlightService mService = null;
	/**
	 * True only from onServiceConnected until onServiceDisconnected or the unbind in onStop.
	 */
	private boolean mBound = false;
	
	// Sensors
	private Sensor mSensorAccelerometer, mSensorMagnetic;
	private SensorManager mSensorManager;
	/**
	 * Latest raw readings, overwritten in place by onSensorChanged; both start as zeros until the
	 * first event of each type.
	 */
	private final float[] mAccelerometerReading = new float[3];
	private final float[] mMagnetometerReading = new float[3];

	/**
	 * Nine values hold the 3×3 rotation matrix; the three orientation angles are in radians,
	 * azimuth first.
	 */
	private final float[] mRotationMatrix = new float[9];
	private final float[] mOrientationAngles = new float[3];
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since a window feature cannot be requested once content
        // has been set.
        removeTitleBar();
		SurfaceViewFragment surfaceViewFragment = SurfaceViewFragment.newInstance();
        // commit() runs later, by which time setContentView has supplied R.id.frame_layout. A
        // recreated activity gets its fragment back from the saved state, so none is added then.
        if (savedInstanceState == null)
            getFragmentManager().beginTransaction().add(R.id.frame_layout, surfaceViewFragment).commit();
        setContentView(R.layout.activity_flashlight);
        
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (!checkPermissions()) {
                requestCameraPermissions();
            }
        }
        // Keeps the display on as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Check the number of times the user has run the app, and prompt for a rating on every 5th run
        int nRuns = Tools.retrieveNRuns(this);
        // Checks the count before it is raised: a stored 9 gives 9 % 5 == 4, so the dialog may
        // show, and 10 is saved.
        if ((nRuns % 5) == 4) {
        	if (Tools.canPrompt(this))
        		showRateUsDialog();
        }
        Tools.saveNRuns(this, ++nRuns);
        
        // Get the Sensor Manager
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        
        // AdMob initialize
        MobileAds.initialize(this, getString(R.string.live_admob_app_id));
        mAdView = findViewById(R.id.bannerAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        
        // Create the interstitial ads and set the adListener
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.live_interstitial_ad_unit_id));
        AdRequest interstitialRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(interstitialRequest);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.i("Ads", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
                // Closing the interstitial ends the activity.
                finish();
            }
        });
    }
    
    /**
     * Check the permission to use the camera
     * @return true if the camera permission is granted
     */
    private boolean checkPermissions() {
        int permissionState = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return permissionState == PackageManager.PERMISSION_GRANTED;
    }
    
    /**
     * Request the camera permission
     */
    private void requestCameraPermissions() {
        // True when the user denied the camera before without choosing not to be asked again, so
        // an explanation is shown first.
        boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
        if (shouldProvideRationale) {
            // The indefinite snackbar stays until its OK action sends the same request as the else
            // branch.
            Snackbar.make(findViewById(R.id.rl), R.string.camera_request, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Request permission
                            ActivityCompat.requestPermissions(FlashlightActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    REQUEST_PERMISSIONS_REQUEST_CODE);
                        }
                    })
                    .show();
        } else {
            // Request permission. It's possible this can be auto answered if device policy sets the permission in a given state or the user denied the permission previously and checked "Never ask again".
            ActivityCompat.requestPermissions(FlashlightActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSIONS_REQUEST_CODE);
        }
    }
    
    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            // An empty result means the request was interrupted and is ignored; only an explicit
            // denial offers the settings shortcut.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // Permission denied.
                Snackbar.make(findViewById(R.id.rl), R.string.camera_denied, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Build intent that displays the App settings screen.
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package URI points the settings screen at this app's details
                                // page.
                                Uri uri = Uri.fromParts("package", "com.altaza.illuminator", null);
                                intent.setData(uri);
                                // NEW_TASK opens the settings screen in its own task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(intent);
                            }
                        })
                        .show();
            }
        }
    }
	
	/**
	 * Remove the Title bar
	 */
	private void removeTitleBar() {
		// Remove the title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Together with the missing title bar this makes the window fullscreen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
    
    @Override
    protected void onStart() {
		super.onStart();
		
        // Bind to the FlashlightService
        Intent intent = new Intent(this, FlashlightService.class);
        // BIND_AUTO_CREATE creates the service if needed; the connection callbacks arrive later,
        // so mService is unusable until then.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }
    
	@Override
    protected void onPause() {
        super.onPause();
        // Sensor updates stop while the activity is not in the foreground and resume in onResume.
        unregisterSensorListeners();
    }
	
    private void unregisterSensorListeners() {
		mSensorManager.unregisterListener(this);
	}
    
    @Override
    protected void onResume() {
        super.onResume();
        registerSensorListeners();
    }
    
    @Override
    protected void onStop() {
        // Unbinding a connection that is not bound throws, so the flag guards the call.
        if (mBound) {
            // Unbind from the service.
            unbindService(mServiceConnection);
            mBound = false;
        }
        super.onStop();
    }

	private void registerSensorListeners() {
		// The has* checks also store the sensors in fields, so they must run before the
		// registrations; nothing is registered unless both sensors exist.
		if (hasAccelerometer() && hasMagnetometer()) {
			mSensorManager.registerListener(this, mSensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mSensorMagnetic, SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	public boolean hasMagnetometer() {
		mSensorMagnetic = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		// getDefaultSensor returns null when the device has no sensor of that type.
		return (mSensorMagnetic == null) ? false : true;
	}
	
	public boolean hasAccelerometer() {
		mSensorAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		return (mSensorAccelerometer == null) ? false : true;
	}
	
    @Override
    public void onSensorChanged(SensorEvent event) {
	    // Handle the event case.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies three values into the reused array; each event still triggers a recompute
            // with the other sensor's last reading.
            System.arraycopy(event.values, 0, mAccelerometerReading, 0, mAccelerometerReading.length);
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, mMagnetometerReading, 0, mMagnetometerReading.length);
        }
        updateOrientationAngles();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Accuracy changes are ignored.
	}
	
	// Compute the three orientation angles based on the most recent readings from
    // the device's accelerometer and magnetometer.
    public void updateOrientationAngles() {
        // Update rotation matrix, which is needed to update orientation angles.
        SensorManager.getRotationMatrix(mRotationMatrix, null, mAccelerometerReading, mMagnetometerReading);
        SensorManager.getOrientation(mRotationMatrix, mOrientationAngles);
        // getOrientation gives azimuth in the range −π to π, so degrees fall between −180 and 180;
        // a −90 becomes 270.
        double azimuth = Math.toDegrees(mOrientationAngles[0]);
        if (azimuth < 0)
        	azimuth = 360.0 + azimuth;
        if (azimuth > 360.0)
        	azimuth %= 360.0;
        // Needs mySurfaceView to be set, which the fragment does before the activity reaches
        // onResume.
        mySurfaceView.setCompassBearing(azimuth);
    }
	
	/**
	 * This fragment embeds the main screen for the app
	 */
	public static class SurfaceViewFragment extends Fragment {
		/**
		 * Factory returning a fresh fragment with no arguments.
		 */
		public static SurfaceViewFragment newInstance() {
			return new SurfaceViewFragment();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A VerifyError while building the view is shown in a toast and printed, and the
			// static field keeps whatever it held before.
			try {
				mySurfaceView = new MySurfaceView(getActivity());
			} catch (VerifyError e) {
				Toast.makeText(getActivity(), "VerifyError: " + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
			
			return mySurfaceView;
		}
		
		@Override
		public void onStart() {
			super.onStart();
			// Each fragment lifecycle step is passed on to the surface view after the framework
			// call.
			mySurfaceView.onStartMySurfaceView();
		}
		
		@Override
	    public void onResume() {
			super.onResume();
			mySurfaceView.onResumeMySurfaceView();
		}
		
		@Override
	    public void onPause() {
			super.onPause();
			mySurfaceView.onPauseMySurfaceView();
		}
		
		@Override
	    public void onStop() {
			super.onStop();
			mySurfaceView.onStopMySurfaceView();
		}
	}
	
	/**
	 * Defines callbacks for service binding, passed to bindService().
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The cast holds only for a binder handed out in this process by FlashlightService.
			FlashlightService.LocalBinder binder = (FlashlightService.LocalBinder) service;
			mService = binder.getService();
			mBound = true;
			// Runs on every connection, so each bind in onStart starts the service and hands it
			// the surface view again.
			mService.startFlashlightService();
			mService.setMySurfaceView(mySurfaceView);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Called only when the service's process is lost, not when onStop unbinds, which
			// clears mBound itself.
			mService = null;
			mBound = false;
		}
	};
	
	/**
	 * This method is called when the user presses the Back Button
	 */
	@Override
	public void onBackPressed() {
		// Back first closes the coloured screen, then the black screen; only when neither is
		// showing does it switch off the flashlight and leave.
		if (mySurfaceView.isShowingColouredScreen())
			mySurfaceView.setShowColouredScreen(false);
		else if (mySurfaceView.isShowingBlackScreen())
			mySurfaceView.setShowBlackScreen(false);
		else {
			mySurfaceView.switchOffFlashlight();
		    super.onBackPressed();
        }
	}
	
	public void goToDeveloperApps(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		
		// Only open the link if some app can handle it
		if (getPackageManager().queryIntentActivities(intent, 0).size() > 0)
			startActivity(intent);
	}
	
	/**
	 * "Never" and OK both stop future prompts through Tools.setCanPrompt, and OK also opens the
	 * store page; "Later" does nothing, so the prompt can return at the next matching run count.
	 */
	private void showRateUsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_us)
                .setIcon(R.mipmap.ic_launcher)
                .setMessage(R.string.rate_us_prompt)
                .setNegativeButton(R.string.never,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Tools.setCanPrompt(FlashlightActivity.this, false);
                            }
                        }
                )
                .setNeutralButton(R.string.later,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                )
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                goToDeveloperApps(STORE_APP_LINK);
                                Tools.setCanPrompt(FlashlightActivity.this, false);
                            }
                        }
                )
                .show();
	}
	
	@Override
	public void onMorseCodeSelected() {
		// Toggles the Morse code button by releasing it with the opposite of its current state.
		mySurfaceView.getMorseCodeBtn().onButtonRelease(!mySurfaceView.getMorseCodeBtn().isState());
	}
	
	@Override
	public void displayMorseCodeTranslation(String translation, String translatedText, int transitionTime, boolean dotDash) {
		// Forwards the dialog's translation and timing settings unchanged to the surface view.
		mySurfaceView.displayMorseCode(translation, translatedText, transitionTime, dotDash);
	}
	
	@Override
	public void onMorseCodeButtonReleased(boolean state) {
		// Passes the dialog's chosen state straight to the Morse code button.
		mySurfaceView.getMorseCodeBtn().onButtonRelease(state);
	}
}
