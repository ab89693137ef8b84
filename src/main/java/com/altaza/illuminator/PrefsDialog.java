package com.altaza.illuminator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import net.margaritov.preference.colorpicker.ColorPickerDialog;

/** Dialog to set application preferences
 */
public class PrefsDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ColorPickerDialog.OnColorChangedListener {
    /**
     * Serves both as the page opened by the rate row and as the text sent by the share action.
     */
    private static final String STORE_APP_LINK = "https://play.google.com/store/apps/details?id=com.altaza.illuminator&hl=en";
    private MySurfaceView mySurfaceView;
    PrefsDialogListener mListener;
    private LinearLayout soundLL, vibrationLL, compassLL, startLightLL, bgLightLL, colorLL, morseLL, rateLL, shareLL;
    private SwitchCompat soundSwitch, vibrationSwitch, compassSwitch, startLightSwitch, bgLightSwitch;
    private AlertDialog alertDialog;
    private Button btnRate, btnScreenColor;
    private Button btnBgColor;
    private Button btnShare;

    /**
     * The hosting activity must implement this; onAttach casts the host to it and fails otherwise.
     */
    public interface PrefsDialogListener {
                void onMorseCodeSelected();
    }

    @Override
    public void onClick(View v) {

        // Rows are matched by view id and registered in onCreateView. A switch row only flips its
        // switch here. The preference is written by onCheckedChanged when the switch changes.
        switch (v.getId()) {
            case R.id.llSound:  // toggle switch only
                toggleSwitch(soundSwitch);
                break;
            case R.id.llVibration:  // toggle switch only
                toggleSwitch(vibrationSwitch);
                break;
            case R.id.llCompass:  // toggle switch only
                toggleSwitch(compassSwitch);
                break;
            case R.id.llStartLight:  // toggle switch only
                toggleSwitch(startLightSwitch);
                break;
            case R.id.llBackgroundLight:
                toggleSwitch(bgLightSwitch);
                break;
            case R.id.llColor:
                changeColor();
                break;
            case R.id.llMorse:  // Start Morse Code activity
                // dismiss the dialog
                this.dismiss();
                // The dialog is dismissed first, so it is already closing when the host reacts to
                // the Morse choice.
                mListener.onMorseCodeSelected();
                break;
            case R.id.llRate:
                // open the store page if some app can handle it
                goToDeveloperApps(STORE_APP_LINK);
                break;
            case R.id.llShare: // send the intent to share the app URL (link)
                shareAppUrl();
                break;
            // The color row and this button open the same picker.
            case R.id.btnBgColor:  // change background color
                changeColor();
                break;
        }
    }

    /** Toggles the SwitchCompat widget (for sound, vibration, compass, etc) which is part of a linear layout
      */
    private void toggleSwitch(SwitchCompat sw) {

        // setChecked fires onCheckedChanged, so a row tap stores the new value exactly as tapping
        // the switch does.
        if (sw.isChecked()) {
            sw.setChecked(false);
        } else {
            sw.setChecked(true);
        }
    }

    /** Opens a color picker for the screen color */
    private void changeColor() {

        // The picker starts from the stored screen color. The alpha slider lets the chosen color
        // carry transparency.
        ColorPickerDialog colorPickerDialog = new ColorPickerDialog(getActivity(), Tools.getScreenColor(getActivity()));
        colorPickerDialog.setAlphaSliderVisible(true);
        colorPickerDialog.setOnColorChangedListener(this);
        colorPickerDialog.show();  // show color picker here
    }

    /** Opens the given URL, but only if some activity can handle it */
    public void goToDeveloperApps(String url){
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without this check, startActivity throws ActivityNotFoundException when no app handles
        // the link. With no handler, the tap does nothing.
        if(getActivity().getPackageManager().queryIntentActivities(intent, 0).size() > 0)startActivity(intent);
    }

    /** Sharing app's URL in the Google Play Store */
    private void shareAppUrl() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, STORE_APP_LINK);
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(R.string.app_name));
        intent.setType("text/plain");
        // The chooser title is the share string, a space, then the app name.
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share)
                + " " + getResources().getText(R.string.app_name)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Attaching to a host that does not implement the listener fails with a
            // ClassCastException naming the host.
            mListener = (PrefsDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement PrefsDialogListener");
        }
    }


    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        try {
            // Same check for the Activity-typed callback, so the listener is set whichever
            // overload the platform invokes.
            mListener = (PrefsDialogListener) act;
        } catch (ClassCastException e) {
            throw new ClassCastException(act.toString()
                    + " must implement PrefsDialogListener");
        }
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment adds the returned view itself.
        View view = inflater.inflate(R.layout.flashlight_settings, container, false);

        // Initialize LinearLayout button for sound and add listener to make switch on/off
        soundLL = view.findViewById(R.id.llSound);
        soundLL.setOnClickListener(this);

        // Initialize LinearLayout button for vibration and add listener to make switch on/off
        vibrationLL = view.findViewById(R.id.llVibration);
        vibrationLL.setOnClickListener(this);

        // Initialize LinearLayout button for compass and add listener to make switch on/off
        compassLL = view.findViewById(R.id.llCompass);
        compassLL.setOnClickListener(this);

        // Initialize LinearLayout button for "Start Light" and add listener to make switch on/off
        startLightLL = view.findViewById(R.id.llStartLight);
        startLightLL.setOnClickListener(this);

        // Initialize LinearLayout button for background light and add listener to make switch on/off
        bgLightLL = view.findViewById(R.id.llBackgroundLight);
        bgLightLL.setOnClickListener(this);

        // Initialize LinearLayout button for background light change color and add listener
        colorLL = view.findViewById(R.id.llColor);
        colorLL.setOnClickListener(this);

        // Initialize LinearLayout button for starting Morse code
        morseLL = view.findViewById(R.id.llMorse);
        morseLL.setOnClickListener(this);

        // Initialize LinearLayout button for redirecting to Play Store
        rateLL = view.findViewById(R.id.llRate);
        rateLL.setOnClickListener(this);

        // Initialize LinearLayout button for sharing the app link
        shareLL = view.findViewById(R.id.llShare);
        shareLL.setOnClickListener(this);


        // Set the switches and listeners
        soundSwitch = view.findViewById(R.id.swSound);
        // Each switch is seeded from the stored value before its listener is attached. This keeps
        // the initial setChecked calls from writing preferences back, playing a sound or
        // vibrating.
        soundSwitch.setChecked(Tools.isSoundAllowed(getActivity()));
        soundSwitch.setOnCheckedChangeListener(this);

        vibrationSwitch = view.findViewById(R.id.swVibration);
        // Shown off on a device without a vibrator, even if the stored flag is on.
        vibrationSwitch.setChecked(Tools.isVibrationAvailable(getActivity())
                && Tools.isVibrationAllowed(getActivity()));
        vibrationSwitch.setOnCheckedChangeListener(this);

        compassSwitch = view.findViewById(R.id.swCompass);
        // Shown off on a device without a compass, even if the stored flag is on.
        compassSwitch.setChecked(Tools.isCompassAvailable(getActivity())
                && Tools.isCompassAllowed(getActivity()));
        compassSwitch.setOnCheckedChangeListener(this);

        startLightSwitch = view.findViewById(R.id.swStartLight);
        startLightSwitch.setChecked(Tools.isLightOnAtStart(getActivity()));
        startLightSwitch.setOnCheckedChangeListener(this);

        bgLightSwitch = view.findViewById(R.id.swBackgroundLight);
        bgLightSwitch.setChecked(Tools.isBackgroundLightAllowed(getActivity()));
        bgLightSwitch.setOnCheckedChangeListener(this);

        // Set the button for light background and when selected launch new dialog with more colors
        btnBgColor = view.findViewById(R.id.btnBgColor);
        btnBgColor.setOnClickListener(this);
        // The button shows the current screen color.
        btnBgColor.setBackgroundColor(Tools.getScreenColor(getActivity()));

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {

        switch (cb.getId()) {
            case R.id.swSound: // turn the sound ON or OFF
                // The flag is stored first. playOneOffSound checks it, so the sound plays only
                // when switching on.
                Tools.setSoundAllowed(getActivity(), isChecked);
                // play a sound when the sound turns ON
                SoundManager.playOneOffSound(getActivity());
                break;
            case R.id.swVibration: // turn the vibration ON or OFF

                // we must check if vibration is available on this device or not
                if (isChecked && !Tools.isVibrationAvailable(getActivity())) {
                    // disable the switch and show warning message that vibration is unavailable
                    vibrationSwitch.setChecked(false);

                    // Toast message to show user that vibration is unavailable
                    Toast.makeText(getActivity(), getString(R.string.error_vibration_unavailable), Toast.LENGTH_LONG).show();
                } else {
                    // Also reached through the nested onCheckedChanged fired by setChecked(false)
                    // above, which stores false.
                    Tools.setVibrationAllowed(getActivity(), isChecked);

                    // vibrate briefly
                    Tools.vibrate(getActivity(),100L);
                }
                break;
            case R.id.swCompass: // turn the compass ON or OFF

                // Turning on is refused without a compass. setChecked(false) re-enters this
                // method, and the else branch stores false.
                if (isChecked && !Tools.isCompassAvailable(getActivity())) {
                    // disable the switch and show warning message that compass is unavailable
                    compassSwitch.setChecked(false);

                    // Toast message to show user that compass is unavailable
                    Toast.makeText(getActivity(), getString(R.string.error_compass_unavailable), Toast.LENGTH_LONG).show();
                } else {
                    Tools.setCompassAllowed(getActivity(), isChecked);
                }
                break;
            case R.id.swStartLight: // turn the light at start ON or OFF
                Tools.setLightOnAtStart(getActivity(), isChecked);
                break;
            case R.id.swBackgroundLight: // turn the background light ON or OFF
                Tools.setBackgroundLightAllowed(getActivity(), isChecked);
                break;

            default:
                break;
        }
    }


    @Override
    public void onColorChanged(int color) {
        // The picker's result only updates the stored color and this button's background.
        Tools.setScreenColor(getActivity(), color);  // set current screen color
        btnBgColor.setBackgroundColor(color);  // set button background color too
    }
}
