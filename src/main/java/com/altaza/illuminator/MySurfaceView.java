/*
 * Hosts the flashlight's whole screen: a SurfaceView that builds its controls in the constructor,
 * draws them on its own thread, and routes touches and control callbacks to the flash hardware.
 * The Activity must call onStartMySurfaceView, onResumeMySurfaceView, onPauseMySurfaceView and
 * onStopMySurfaceView in step with its lifecycle. Resume starts the draw thread and restores
 * flash, strobe and morse output, and pause stops the thread. The light is driven by turnOnFlash
 * and turnOffFlash, which use the torch API on Android M and later and the legacy Camera
 * otherwise. These two are called from the UI thread and from java.util.Timer threads for strobe,
 * morse code and the idle black screen, so they are synchronized on the view.
 */
package com.altaza.illuminator;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the listener for every control it creates, so each control reports back here and this
 * class decides how the light, screens and sounds change.
 */
public class MySurfaceView extends SurfaceView implements Runnable, SoundButton.ButtonListener, StrobeSeeker.OnStrobeSeekerChangeListener, FlashSwitch.OnButtonSwitchedListener, MorseCodeButton.MorseButtonListener {
    Thread thread = null;
    SurfaceHolder surfaceHolder;
    /**
     * Read by the draw thread on every pass; set true before a new thread starts and false to end
     * run().
     */
    volatile boolean running = false;

    private Camera camera = null;
    private boolean hasCameraFlash = false;
    /**
     * The user's chosen light state, kept across pauses. turnOnFlash lights the hardware only
     * while it is true, so strobe and morse pulses stay dark when the switch is off. It is read by
     * timer and draw threads, hence volatile.
     */
    volatile boolean flash_status = false;
    private static final long SLEEP_TIME = 25;
    /**
     * Seeker progress that sets the strobe speed; values below a tenth of the seeker's maximum
     * mean no strobe.
     */
    private int strobe_level = 0;
    /**
     * Static so getSoundManager can hand it out; each newly constructed view replaces it with its
     * own instance.
     */
    private static SoundManager soundManager;
    private boolean showColouredScreen = false;
    private boolean showBlackScreen = false;
    /**
     * Idle time in milliseconds before the black screen shows: 120000 is two minutes.
     */
    private static long TIME_OUT = 120000;
    private Activity context;
    private BackGround background;
    private StrobeSeeker strobeSeeker;
    private FlashSwitch flashSwitch;
    private SoundButton settingsButton;
    private SoundButton screenButton;
    private MorseCodeButton morseCodeBtn;
    private Screen screen;
    private boolean cameraIsAvailable = true;
    private BlackScreen blackScreen;
    private CompassView compassView;
    private double compassBearing = 0;
    private boolean isCompassAvailable;
    private String mcString;
    private int mcFrequency;
    private boolean mcLoop;
    private String mcText;
    /**
     * Every Timer of the current morse sequence; null means none is scheduled, which the looping
     * SwitchOff checks before it restarts.
     */
    private ArrayList<Timer> morseCodeTimers;
    private CameraManager cameraManager = null;
    /**
     * Filled only on Android M and later; the torch calls always use its first entry.
     */
    private String[] cameraID = null;

    private Timer screenTimer;
    private Timer strobe_on_timer;
    private Timer strobe_off_timer;


    public MySurfaceView(Activity context) {
        super(context);
        this.context = context;

        hasCameraFlash = context.getPackageManager().
                hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        //// Get Screen Width and Height in a backward compatible way ////
        // WindowManager is not part of context, so we need to type
        // cast the system service to a windowManager
        WindowManager wm = (WindowManager) context.getSystemService(
                Context.WINDOW_SERVICE);
        // Screen size in pixels, used below to place every control as a fraction of the width and
        // height.
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        //////

        // Get last state of flash (on or off)
        flash_status = Tools.isLightOnAtStart(context);

        surfaceHolder = getHolder();
        background = new BackGround(context);
        strobeSeeker = new StrobeSeeker(context);
        strobeSeeker.setListener(this);
        // Starts the seeker at 0, below the strobe threshold, so no strobe runs at launch.
        strobeSeeker.setProgress(strobe_level);
        flashSwitch = new FlashSwitch(context);
        flashSwitch.setListener(this);
        flashSwitch.setSwitchState(flash_status);


        // Position of settings button
        float buttonY = (float) (height * 0.6);
        // The settings button sits an eighth of the way across and 60% of the way down the screen.
        // The screen button sits three quarters across at the same height.
        float buttonX = (float) (width / 8.0);

        // Setup settings button
        settingsButton = new SoundButton(context, buttonX, buttonY,
                R.drawable.settings_onf2, R.drawable.settings_onf2);

        // Create an observer
        settingsButton.setListener(this);

        // Set the state from the sound preference
        settingsButton.setState(Tools.isSoundAllowed(context));


        // Position of screen button
        float screenButtonX = (float) (3.0 * width / 4.0);
        float screenButtonY = (float) (0.6 * height);

        // Setup screen button
        screenButton = new SoundButton(context, screenButtonX, screenButtonY,
                R.drawable.screen_on_f2, R.drawable.screen_on2);

        // Create an observer
        screenButton.setListener(this);


        // Position of the morse button
        float morseX = width/2;
        float morseY = (float) (0.7*height);

        // Setup Morse Button
        morseCodeBtn = new MorseCodeButton(context, MySurfaceView.this,
                morseX, morseY, R.drawable.mc_40, R.drawable.mc_40);
        morseCodeBtn.setListener(this);
        // The morse button is a fifth of the width wide and a fifteenth of the height tall; on a
        // 1080 by 1920 screen that is 216 by 128 pixels.
        morseCodeBtn.setDimensions((int)(0.2*width), height/15);
        // Have to do this after sizing the button
        morseCodeBtn.setLocation((int)(morseX - morseCodeBtn.getWidth()/2), (float) (0.13 * height));
        morseCodeBtn.setState(false);

        // Setup Coloured Screen
        screen = new Screen(context, this);
        // The coloured screen starts off, and the screen button is set to match it.
        screen.setOn(false);
        screenButton.setState(screen.isOn());

        // setup black screen
        blackScreen = new BlackScreen(context, this);

        // setup sound manager
        soundManager = new SoundManager(context);

        compassView = new CompassView(context);

        isCompassAvailable = Tools.isCompassAvailable(context);

        // Setup Morse Code
        mcText = context.getString(R.string.sos);
        // Stored morse defaults are the SOS text, no encoded code yet, frequency 75 and no loop;
        // showMorseCodeDialog offers these to the user.
        mcString = "";
        mcFrequency = 75;
        mcLoop = false;


        // On M and later the torch is driven by camera ID. If listing the IDs fails, the camera is
        // marked unavailable, and resume then shows the coloured screen instead whenever the
        // switch is on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                cameraID = cameraManager.getCameraIdList();
                for (int i = 0; i < cameraID.length; i++) {
                    // Logs each camera ID found, at error level.
                    Log.e("Camera2", cameraID[i]);

                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                cameraIsAvailable = false;
            }
        }
    }

    public void onStartMySurfaceView() {
        soundManager.initializeMediaPlayer();
    }

    public void onResumeMySurfaceView() {
        // sound
        soundManager.start();

        // start thread
        running = true;
        // A fresh Thread is made on each resume, since a finished Thread cannot be started again;
        // pause joins the old one first.
        thread = new Thread(this);
        thread.start();

        // restore
        if (hasCameraFlash && flash_status) {
            // Relights the flash only if the device has one and the switch was left on.
            switchOnFlashlight();
        }
        // The strobe is restarted from a tenth of the seeker's maximum, where blink runs it.
        if (strobe_level >= strobeSeeker.getMax() / 10) {
            blink();
        }
        if(!Tools.isBackgroundLightAllowed(context) && morseCodeBtn.isState()){
            // When background light is not allowed, pause cancelled the morse timers. A sequence
            // whose button is still pressed is therefore rebuilt from the stored text, code,
            // frequency and loop.
            displayMorseCode(mcText, mcString, mcFrequency, mcLoop);
        }
        // With no usable camera or flash, a switched-on light falls back to the full coloured
        // screen, and a toast explains why.
        if((!cameraIsAvailable || !hasCameraFlash) && flash_status){
            setShowColouredScreen(true);
            screen.setOn(true);
            Toast.makeText(context, context.getString(R.string.flash_unavailable), Toast.LENGTH_LONG).show();
        }

        // Starts the idle countdown to the black screen.
        setupScreenTimer();

    }

    public void onPauseMySurfaceView() {
        // When background light is allowed, the flash and any strobe or morse timers keep running
        // while paused. Setting running to false stops the draw loop after its current frame, and
        // it is waited for, so a quick resume never runs two loops.
        if (!Tools.isBackgroundLightAllowed(context))
            switchOffFlashlight();
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void switchOnFlashlight() {
        // Lights the hardware only when flash_status is already true, which onResumeMySurfaceView
        // checks before calling; the switch is then shown on.
        turnOnFlash();
        flashSwitch.setSwitchState(true);
    }

    public void switchOffFlashlight() {
        // Sound and every strobe, idle and morse timer are stopped first, so no timer thread can
        // turn the flash back on after this.
        soundManager.pause();
        cancelStrobeTimers();
        cancelScreenTimer();
        cancelMorseCodeTimers();
        // flash_status itself is left unchanged, so a later onResumeMySurfaceView can relight the
        // flash.
        if (hasCameraFlash && flash_status) {
            turnOffFlash();
            flashSwitch.setSwitchState(false);

        }
        // Releases the legacy camera, so turnOnFlash opens it again on its next use.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }

    public void onStopMySurfaceView() {
        soundManager.stop();
    }

    private synchronized void turnOnFlash() {
        // The screen is set on whatever flash_status holds; only the hardware step below depends
        // on it.
        screen.setOn(true);


        if (flash_status) {
            flashSwitch.setBlinkState(true);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // Each failure marks the camera unavailable. A null cameraID, left by a failed
                    // listing, ends in the NullPointerException branch.
                    cameraManager.setTorchMode(cameraID[0], true);
                    cameraIsAvailable = true;
                } catch (CameraAccessException e) {
                    cameraIsAvailable = false;
                    e.printStackTrace();
                } catch (IllegalArgumentException p) {
                    cameraIsAvailable = false;
                    p.printStackTrace();
                } catch (NullPointerException n) {
                    cameraIsAvailable = false;
                    n.printStackTrace();
                } catch (Exception e) {
                    cameraIsAvailable = false;
                    e.printStackTrace();
                }
            } else {
                // The legacy camera is opened once and kept until switchOffFlashlight releases it;
                // turnOffFlash only stops its preview, so the torch is set up on every call.
                try {
                    if (camera == null)
                        camera = Camera.open();

                    Camera.Parameters parameters = camera.getParameters();
                    // Torch mode is set only when the camera lists it; the preview is started
                    // either way.
                    if (parameters.getSupportedFlashModes().contains(
                            Camera.Parameters.FLASH_MODE_TORCH)) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        camera.setParameters(parameters);
                    }

                    // Starting the preview is part of lighting the torch here, and turnOffFlash
                    // stops it again.
                    camera.startPreview();
                    cameraIsAvailable = true;
                } catch (Exception e) {
                    cameraIsAvailable = false;
                }
            }
        }

    }
    /**
     * Returns the instance made by the most recently constructed view, or null before any view
     * exists.
     */
    public static SoundManager getSoundManager(){
        return soundManager;
    }

    /**
     * Unlike turnOnFlash, it does not check flash_status, so every strobe and morse off-step
     * darkens the light and the screen.
     */
    private synchronized void turnOffFlash() {
        screen.setOn(false);
        flashSwitch.setBlinkState(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // Failures here are only logged, and cameraIsAvailable is left as it was.
                cameraManager.setTorchMode(cameraID[0], false);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException p) {
                p.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // With no open legacy camera there is nothing to switch off.
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();

                    // Look through all of the flash modes
                    List<String> modes = parameters.getSupportedFlashModes();
                    if ((modes != null) && (modes.contains(Camera.Parameters.FLASH_MODE_OFF))) {
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(parameters);
                    }
                    camera.stopPreview();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void blink() {
        // Each call first cancels the old strobe, so moving the seeker never stacks two strobes,
        // and the light starts dark.
        cancelStrobeTimers(); // cancels strobe timers
        turnOffFlash();

        // Below a tenth of the seeker's maximum there is no strobe; if the maximum were 100,
        // levels 0 to 9 would stop here.
        if (strobe_level < strobeSeeker.getMax() / 10)
            return;


        strobe_on_timer = new Timer();
        strobe_off_timer = new Timer();

        // The period in milliseconds falls as the level rises: level 50 gives 1000 - 500 + 100 =
        // 600 ms, and level 100 gives 100 ms.
        long strobe_delay = 1000 - strobe_level * 10 + 100;

        // Two timers share one period: on-steps start at once and off-steps half a period later,
        // so at level 50 the light is lit 300 ms of every 600 ms.
        strobe_on_timer.schedule(new SwitchOn(), 0, strobe_delay);
        strobe_off_timer.schedule(new SwitchOff(), strobe_delay / 2, strobe_delay);

    }

    /**
     * Does nothing when no strobe is running; clearing the fields lets blink start afresh.
     */
    private void cancelStrobeTimers() {
        if(strobe_on_timer != null){
            strobe_on_timer.cancel();
            strobe_on_timer = null;
        }
        if(strobe_off_timer != null){
            strobe_off_timer.cancel();
            strobe_off_timer = null;
        }
    }

    @Override
    public void run() {
        // Draws frame after frame with no sleep between passes until running turns false; while
        // the surface is not yet valid it just keeps looping.
        while (running) {
            if (surfaceHolder.getSurface().isValid()) {
                Canvas canvas = surfaceHolder.lockCanvas();
                if (canvas != null) { // canvas can be null if the screen is off and we click onResume()
                    // The drawing order sets the stacking: controls first, then the compass, then
                    // the coloured screen, with the black screen over everything.
                    background.draw(canvas);
                    strobeSeeker.draw(canvas);
                    flashSwitch.draw(canvas);
                    settingsButton.draw(canvas);
                    screenButton.draw(canvas);
                    morseCodeBtn.draw(canvas);
                    if(isCompassAvailable && Tools.isCompassAllowed(context)){
                        compassView.draw(canvas);
                        // A new bearing is drawn from the next frame on, since it is set after
                        // this frame's draw.
                        compassView.setBearing((float) compassBearing);
                    }
                    if (showColouredScreen) {
                        screen.draw(canvas);
                    }
                    // The black screen covers the view only while the light is switched on and no
                    // coloured screen shows.
                    if (showBlackScreen && !showColouredScreen && flash_status)
                        blackScreen.draw(canvas);

                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    /**
     * Timer task for a light-on step. Given a '.' or '-', it also plays that morse sound; the
     * strobe's no-argument form shows a blank character on the morse button.
     */
    private class SwitchOn extends TimerTask {
        private char displayCharacter = ' ';

        public SwitchOn() {
            super();
        }
        public SwitchOn(char displayCharacter) {
            super();
            this.displayCharacter = displayCharacter;
        }


        @Override
        public void run() {
            switch (displayCharacter) {
                case '.':
                    playDotSound();
                    break;
                case '-':
                    playDashSound();
                    break;
            }
            morseCodeBtn.setDisplayCharacter(displayCharacter);
            turnOnFlash();
        }
    }

    /**
     * Timer task for a light-off step; only the form built with an index and code, scheduled after
     * the last morse character, acts at the end of a sequence.
     */
    private class SwitchOff extends TimerTask {

        /**
         * Minus 1000 never equals a string's length minus one, so the no-argument form never
         * reaches the end-of-sequence branch.
         */
        private int index = -1000;
        private String morseCodeString = "";
        private int frequency = -1;
        private boolean loop = false;

        public SwitchOff() {
            super();
        }

        public SwitchOff(int index, String morseCodeString, int frequency, boolean loop) {
            super();
            this.index = index;
            this.morseCodeString = morseCodeString;
            this.frequency = frequency;
            this.loop = loop;
        }

        @Override
        public void run() {
            morseCodeBtn.setDisplayCharacter(' ');
            turnOffFlash();

            // At the end of the string, either start again or release the morse button
            if (index == (morseCodeString.length()-1)) {
                // The restart runs on this timer's own thread. displayMorseCode cancels this
                // Timer, and a Timer cancelled from its own task lets that task finish.
                if(loop)
                    synchronized (MySurfaceView.this) {
                        // A stop on the UI thread clears the timers; the code then does not restart.
                        if (morseCodeTimers != null)
                            displayMorseCode(mcText, morseCodeString, frequency, loop);
                    }
                else
                    context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                            // Posted to the UI thread so the button is changed there and not from
                            // the timer thread.
                            morseCodeBtn.onButtonRelease(false);
                        }
                    });
            }
        }
    }

    private void setThreadToSleep() {
        try {
            Thread.sleep(SLEEP_TIME);
        } catch (InterruptedException exp) {
            exp.printStackTrace();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // A shown coloured or black screen takes all touches, so the controls beneath cannot be
        // pressed. Always returning true keeps the rest of each gesture coming to this view.
        if (showColouredScreen) {
            screen.onTouchEvent(event);
        } else if (showBlackScreen) {
            blackScreen.onTouchEvent(event);
        } else {
            onSurfaceTouchEvent(event);
            strobeSeeker.onTouchEvent(event);
            flashSwitch.onTouchEvent(event);
            settingsButton.onTouchEvent(event);
            screenButton.onTouchEvent(event);
            morseCodeBtn.onTouchEvent(event);
        }
        return true;
    }

    private void onSurfaceTouchEvent(MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Lifting a finger restarts the idle countdown and pressing cancels it, so the
                    // black screen appears TIME_OUT after the last touch ends; touches on an
                    // overlay never reach here.
                    setupScreenTimer();
                    break;
                case MotionEvent.ACTION_DOWN:
                    cancelScreenTimer();
                    break;
                default:
                    break;
            }

    }

    // Shows the black screen once the screen timer runs out
    private class SetScreen extends TimerTask {
        public SetScreen() {
            super();
        }

        @Override
        public void run() {
            // Runs on the screen timer's thread; the draw thread picks up the flag on its next
            // frame.
            setShowBlackScreen(true);
        }
    }

    private void setupScreenTimer(){
        // Each call replaces the Timer, and with it the thread, cancelling the one before.
        cancelScreenTimer();
        screenTimer = new Timer();
        screenTimer.schedule(new SetScreen(), TIME_OUT);
    }

    private void cancelScreenTimer(){
        if(screenTimer != null){
            screenTimer.cancel();
            screenTimer = null;
        }
    }

    public boolean isShowingColouredScreen() {
        return showColouredScreen;
    }

    public void setShowColouredScreen(boolean show) {
        // Hiding resets the screen's alpha to 0 through setA, and the screen button is kept in
        // step with the shown state.
        if (!show)
            screen.setA(0);

        showColouredScreen = show;
        screenButton.setState(show);
    }


    public boolean isShowingBlackScreen() {
        return showBlackScreen;
    }

    public void setShowBlackScreen(boolean show) {
        if (!show)
            blackScreen.setAlpha(0);
        showBlackScreen = show;
    }


    @Override
    public void onButtonReleased(SoundButton button, boolean isOn) {
        // Releasing the settings button opens preferences. The screen button's state both shows
        // the coloured screen and switches it on.
        if (button == settingsButton)
            showPreferencesDialog();
        if(button == screenButton){
            setShowColouredScreen(isOn);
            screen.setOn(isOn);
        }
    }

    private void showPreferencesDialog() {
        FragmentManager fm = context.getFragmentManager();
        PrefsDialog dialogFragment = new PrefsDialog();
        dialogFragment.show(fm, "summary profile dialog");
    }

    /**
     * Synchronized with displayMorseCode and the looping SwitchOff, so a cancel and a restart
     * cannot interleave; setting the list to null is what stops a looping sequence.
     */
    private synchronized void cancelMorseCodeTimers() {
        if(morseCodeTimers != null) {
            for (Timer timer : morseCodeTimers) {
                timer.cancel();
            }
            morseCodeTimers = null;
        }
    }

    @Override
    public void onProgressChanged(StrobeSeeker seeker, int progress, boolean fromUser) {

        // Every change, even to a low level, goes through blink, which cancels the old strobe and
        // darkens the light.
        strobe_level = progress;
        blink();

        // If there is no strobe on, reset the light state.
        if (strobe_level < strobeSeeker.getMax() / 10)
            resetFlashLightState();
    }

    /**
     * Restores the steady state after a strobe or morse run: the switch's blink state, the
     * hardware and the screen all follow flash_status.
     */
    private void resetFlashLightState(){
        // Reset the flash button and flash screen state.
        flashSwitch.setBlinkState(flash_status);
        if (flash_status)
            turnOnFlash();
        else
            turnOffFlash();
        screen.setOn(flash_status);
    }

    @Override
    public void onStartTrackingTouch(StrobeSeeker seeker) {

    }

    @Override
    public void onStopTrackingTouch(StrobeSeeker seeker) {

    }

    @Override
    public void onButtonSwitched(FlashSwitch fs, boolean f_status) {
        // Gives feedback with a sound and a 50 ms vibration. The new state is stored before
        // turnOnFlash runs, since that method lights the hardware only when flash_status is true.
        soundManager.playSound();
        Tools.vibrate(context, 50);
        flash_status = f_status;
        if (flash_status) {
            turnOnFlash();
        } else {
            turnOffFlash();
        }
    }

    public void playDotSound() {
        soundManager.playDotSound();
    }

    public void playDashSound() {
        soundManager.playDashSound();
    }

    public void setCompassBearing(double bearing) {this.compassBearing = bearing;}

    /**
     * Schedules a whole morse sequence as separate Timers and stores its arguments for resume and
     * the dialog. The characters '.' and '-' light the flash, '|' and '~' add longer gaps, and any
     * other character adds one dot length of dark.
     */
    public synchronized void displayMorseCode(String message, String code, int frequency, boolean loop){
        mcText = message;
        mcString = code;
        mcFrequency = frequency;
        mcLoop = loop;

        // The dot length in milliseconds falls as the frequency rises: the default 75 gives 1000 -
        // 750 + 50 = 300 ms, and a dash lasts 900 ms.
        long dotTime = 1000 - frequency * 10;
        dotTime += 50;
        long dashTime = dotTime * 3;

        // Old timers are cancelled and the light darkened before the new list is made, so two
        // sequences never run together.
        cancelMorseCodeTimers();
        turnOffFlash();
        morseCodeTimers = new ArrayList<>();

        // Start after one dot length
        long time = dotTime;

        // Worked example for ".-" at frequency 75: the dot is on at 300 and off at 600, with a gap
        // to 900. The dash is on at 900 and off at 1800, with a gap to 2100, where the
        // end-of-sequence SwitchOff runs.
        for(int i = 0 ; i < code.length(); i++) {
            char c = code.charAt(i);

            // Initialise on and off timers
            Timer morse_on_timer = new Timer();
            // Each character gets its own pair of Timers, and each Timer has its own background
            // thread.
            Timer morse_off_timer = new Timer();

                // Setup timers for turning on and off flash in dot mode
                if(c == '.'){
                    morse_on_timer.schedule(new SwitchOn(c), time);
                    time += dotTime;
                    morse_off_timer.schedule(new SwitchOff(), time);
                    morseCodeTimers.add(morse_on_timer);
                    morseCodeTimers.add(morse_off_timer);
                }

                // Setup timers for turning on and off flash in dash mode
                if(c == '-'){
                    morse_on_timer.schedule(new SwitchOn(c), time);
                    time += dashTime;
                    morse_off_timer.schedule(new SwitchOff(), time);
                    morseCodeTimers.add(morse_on_timer);
                    morseCodeTimers.add(morse_off_timer);
                }

                // One dot length of space after every character
                time += dotTime;

            // The | and ~ characters get an extra dot length of space
                if(c == '|'){
                    // Together with the gap above, '|' and '~' leave two dot lengths of dark in
                    // all.
                    time += dotTime;
                }

            if(c == '~'){
                time += dotTime;
            }
            // The last character's off Timer also runs the end-of-sequence SwitchOff, which loops
            // or releases the button; for an empty code nothing is scheduled.
            if(i == code.length()-1) {
                morse_off_timer.schedule(new SwitchOff(i, code, frequency, loop), time);

                morseCodeTimers.add(morse_off_timer);
            }
        }
    }

    @Override
    public void onMorseButtonReleased(MorseCodeButton mc, boolean morseCodeOn) {
        // Turning the button on opens the dialog to choose the text and settings; turning it off
        // cancels the sequence and restores the steady light.
        if(morseCodeOn)
            showMorseCodeDialog();
        else{
            cancelMorseCodeTimers();
            resetFlashLightState();
        }
    }

    public void showMorseCodeDialog(){
        FragmentManager fm = context.getFragmentManager();
        MorseCodeDialogFragment dialogFragment = MorseCodeDialogFragment.newInstance();
        Bundle b = new Bundle();
        // The dialog is seeded with the last text, frequency and loop setting.
        b.putString(Tools.MC_TEXT, mcText);
        b.putInt(Tools.MC_FREQUENCY, mcFrequency);
        b.putBoolean(Tools.MC_LOOP, mcLoop);
        dialogFragment.setArguments(b);
        dialogFragment.show(fm, "MorseCodeDialogFragment");
    }

    public StrobeSeeker getStrobeSeeker() {
        return strobeSeeker;
    }

    public MorseCodeButton getMorseCodeBtn() {
        return morseCodeBtn;
    }

    public Activity getMySurfaceViewActivity() {
        return context;
    }
}
