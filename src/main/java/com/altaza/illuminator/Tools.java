/*
 * Keeps the app's user settings in the context's default SharedPreferences and wraps device checks
 * for a vibrator and for compass-related sensors. Each setting has a getter and setter pair that
 * share one private key, and each getter supplies a default when nothing has been stored yet.
 * vibrate joins the hardware check with the stored vibration setting, so callers need not check
 * either first.
 */
package com.altaza.illuminator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

/**
 * Holds no state of its own; every method is static and fetches the default preferences again on
 * each call, so any context from the same app sees the same values.
 */
public class Tools {
    public static final String MC_TEXT = "bundle_mc_string";
    public static final String MC_FREQUENCY = "bundle_mc_frequency";
    public static final String MC_LOOP = "bundle_mc_loop";
    /**
     * These key strings are what is actually persisted; changing one makes earlier saved values
     * unreachable, and the getter then falls back to its default.
     */
    private static final String SAVED_SOUND_STATUS = "spielen der audio";
    private static final String SAVED_BACKGROUND_LIGHT_STATUS = "keep light on when app is stopped";
    private static final String SAVED_VIBRATION_STATUS = "should I do the vibration sire?";
    private static final String SAVED_START_LIGHT_STATUS = "start light status";
    private static final String SAVED_COLOUR = "com.altaza.illuminator.screen_colour_pref";
    private static final String SAVED_COMPASS_STATUS = "compass status";
    private static final String PROMPT_RATE_APP = "Mbabuuze";
    private static final String NUMBER_OF_RUNS = "Emirundi ezi app ya kozesbwa";
    private static final String SAVED_SCREEN_COLOR = "saved_screen_color";


    public static void setCanPrompt(Context context, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following canPrompt call already sees the new value.
        spe.putBoolean(PROMPT_RATE_APP, b).apply();
    }

    public static boolean canPrompt(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true, so prompting stays allowed until setCanPrompt(context, false) has been
        // stored.
        return sp.getBoolean(PROMPT_RATE_APP, true);
    }

    public static void saveNRuns(Context context, int i) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        // Stores the given count as-is; incrementing is left to the caller, typically
        // retrieveNRuns plus one and then this method.
        spe.putInt(NUMBER_OF_RUNS, i).apply();
    }

    public static int retrieveNRuns(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 0 before anything has been saved, for example on first launch.
        return sp.getInt(NUMBER_OF_RUNS, 0);
    }

    public static boolean isSoundAllowed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Sound defaults to on when no choice has been saved.
        return sp.getBoolean(SAVED_SOUND_STATUS, true);
    }

    public static void setSoundAllowed(Context context, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(SAVED_SOUND_STATUS, b).apply();
    }

    public static boolean isVibrationAllowed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(SAVED_VIBRATION_STATUS, true);
    }

    public static void setVibrationAllowed(Context context, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(SAVED_VIBRATION_STATUS, b).apply();
    }

    public static boolean isCompassAllowed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Unlike sound and vibration, compass defaults to off, so it must be enabled explicitly.
        return sp.getBoolean(SAVED_COMPASS_STATUS, false);
    }

    public static void setCompassAllowed(Context context, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(SAVED_COMPASS_STATUS, b).apply();
    }

    public static boolean isLightOnAtStart(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to false, so the light is off at start unless this was set.
        return sp.getBoolean(SAVED_START_LIGHT_STATUS, false);
    }

    public static void setLightOnAtStart(Context context, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(SAVED_START_LIGHT_STATUS, b).apply();
    }

    public static boolean isBackgroundLightAllowed(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when never set.
        return sp.getBoolean(SAVED_BACKGROUND_LIGHT_STATUS, true);
    }

    public static void setBackgroundLightAllowed(Context context, boolean b) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putBoolean(SAVED_BACKGROUND_LIGHT_STATUS, b).apply();
    }

    public static int getScreenColor(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns an ARGB color int; white is used until setScreenColor stores another value.
        return sp.getInt(SAVED_SCREEN_COLOR, Color.WHITE);
    }

    public static void setScreenColor(Context context, int i) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(SAVED_SCREEN_COLOR, i).apply();
    }

    public static void vibrate(Context context, long duration) {
        Vibrator vibrator;
        // Vibrates only if the service exists, the device has a vibrator, and the stored setting
        // allows it; if any check fails, the call returns without doing anything.
        if ((vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)) != null) {
            if (vibrator.hasVibrator()) {
                if (Tools.isVibrationAllowed(context)) {
                    vibrator.vibrate(duration);
                }
            }
        }
    }

    public static boolean isVibrationAvailable(Context context) {
        Vibrator vibrator;
        if ((vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)) != null) {
            // Ignores the user setting and reports only hardware presence; a missing service gives
            // false.
            return vibrator.hasVibrator();
        }
        return false;
    }

    public static boolean isCompassAvailable(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // True only when both a default magnetic-field sensor and an accelerometer exist; if
        // either is absent, the result is false.
        return magnetic != null && accelerometer != null;
    }
}
