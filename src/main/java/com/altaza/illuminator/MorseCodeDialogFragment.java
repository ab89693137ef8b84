package com.altaza.illuminator;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * A dialog fragment for the morse code utility.
 *
 */
public class MorseCodeDialogFragment extends DialogFragment implements View.OnClickListener,
		DialogInterface.OnCancelListener
{
	private Button playBtn;
	private Button cancelBtn;
	private EditText mEditText;
	private SwitchCompat mSwitchCompat;
	private SeekBar mSeekBar;
	private HashMap<String, String> lettersToMorseCode;
	MorseCodeDialogListener mListener;


	interface MorseCodeDialogListener
	{
		void onMorseCodeButtonReleased(boolean state);

		void displayMorseCodeTranslation(String stringToTranslate, String translatedMorseCode,
				int signalBeepFrequency, boolean repeatAfterFinished);
	}


	public static MorseCodeDialogFragment newInstance()
	{

		return new MorseCodeDialogFragment();
	}


	@Override
	public void onAttach(Context context)
	{
		// From API 23 the super call also dispatches to onAttach(Activity), so both casts run.
		// Older platforms call only onAttach(Activity).
		super.onAttach(context);
		try {
			mListener = (MorseCodeDialogListener) context;
		} catch(ClassCastException e) {
			// A host that does not implement MorseCodeDialogListener makes attaching fail.
			throw new ClassCastException(context.toString()
					+ " must implement PrefsDialogListener");
		}
	}


	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		try {
			mListener = (MorseCodeDialogListener) activity;
		} catch(ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement PrefsDialogListener");
		}
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// map reloads all three raw files each time the dialog is created.
		map();

		// Arguments must be set before the dialog is shown, since the bundle is read without a
		// null check.
		Bundle bundle = getArguments();
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View dialogView = layoutInflater.inflate(R.layout.mc_dialog, null);
		mEditText = dialogView.findViewById(R.id.mcEditText);
		mSwitchCompat = dialogView.findViewById(R.id.mcSwitch);
		mSeekBar = dialogView.findViewById(R.id.mcSeekBar);

		// With no saved values, the defaults are the SOS text, no repeat and frequency 75.
		mEditText.setText(bundle.getString(Tools.MC_TEXT, getString(R.string.sos)));
		mSwitchCompat.setChecked(bundle.getBoolean(Tools.MC_LOOP, false));
		mSeekBar.setProgress(bundle.getInt(Tools.MC_FREQUENCY, 75));

		// Fall back to the activity if no listener was set in onAttach.
		if(mListener == null)
			mListener = (MorseCodeDialogListener) getActivity();

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.morse_code)
				.setView(dialogView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Invalid or empty input keeps the dialog result negative, and the
						// listener is told the button is off.
						if(!playMorseCode()) {
							mListener.onMorseCodeButtonReleased(false);
						}
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int whichButton)
					{
						mListener.onMorseCodeButtonReleased(false);
					}
				})
				.create();
	}


	private void map()
	{

		// A mapping of ordinary English letters, digits and punctuation characters to Morse Code.
		lettersToMorseCode = new HashMap<String, String>();

		// Add corresponding Morse codes to the lettersToMorseCode HashMap.
		Vector<String> morse_code_letters = getVectorFromFile(R.raw.morse_code_letters);
		Vector<String> morse_code_digits = getVectorFromFile(R.raw.morse_code_numbers);
		Vector<String> morse_code_punctuation
				= getVectorFromFile(R.raw.morse_code_characters);
		int index = 0;
		// The letters file needs at least 26 lines in A to Z order. The digits file needs at least
		// 10 lines in 0 to 9 order, or elementAt throws.
		for(char letter = 'A'; letter <= 'Z'; letter++) {
			lettersToMorseCode.put(letter + "", morse_code_letters.elementAt(index++));
		}

		for(int i = 0; i < 10; i++) {
			lettersToMorseCode.put(i + "", morse_code_digits.elementAt(i));
		}

		for(int i = 0; i < morse_code_punctuation.size(); i++) {
			String str = morse_code_punctuation.elementAt(i);
			// On each line, the first character is the key and the rest is its code. An empty line
			// makes charAt(0) throw.
			char punctuation = str.charAt(0);
			lettersToMorseCode.put(punctuation + "", str.substring(1));
		}
	}


	/**
	 * A convenience method that reads the lines of a raw resource file into a {@link Vector}.
	 *
	 * @param fileRsrcId The raw resource id of the file.
	 * @return A {@link Vector} containing the lines of the file.
	 */
	private Vector<String> getVectorFromFile(int fileRsrcId)
	{
		Vector<String> input = new Vector<String>();
		String line = null;
		BufferedReader br = getBufferedReaderFromFile(fileRsrcId);

		while(true) {
			try {
				line = br.readLine();
			} catch(IOException e) {
				e.printStackTrace();
			}
			if(line == null) {
				break;
			} else {
				input.add(line);
			}
		}

		try {
			br.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
		return input;
	}


	/**
	 * A convenience method that initializes the {@link BufferedReader} from a given file.
	 *
	 * @param fileRsrcId The raw resource id of the file.
	 * @return A {@link BufferedReader} of the file.
	 */
	private BufferedReader getBufferedReaderFromFile(int fileRsrcId)
	{
		InputStream is = getResources().openRawResource(fileRsrcId);
		return new BufferedReader(new InputStreamReader(is));
	}


	@Override
	public void onClick(View v)
	{
		if(v == playBtn) {
			if(!playMorseCode()) {
				return;
			}
			dismiss();
		}
		if(v == cancelBtn) {

		}
	}


	public boolean playMorseCode()
	{
		// The input is uppercased, alike in every locale, so that lowercase letters match the A to Z
		// keys.
		String stringToTranslate = mEditText.getText().toString().toUpperCase(Locale.ROOT);

		for(int x = 0; x < stringToTranslate.length(); x++) {
			char key = stringToTranslate.charAt(x);
			// Whitespace is allowed and becomes a gap. Any other character without a code aborts
			// with a toast that names it.
			if(!Character.isWhitespace(key) && !lettersToMorseCode.containsKey(key + "")) {
				String invalidMorseCharMsg = key + getString(R.string.morse_item_unavailable);
				Toast.makeText(getActivity(), invalidMorseCharMsg, Toast.LENGTH_LONG).show();
				return false;
			}
		}

		// Empty input returns false without a toast, and the listener is not called.
		if(stringToTranslate.equals(""))
			return false;

		String translatedMorseCode = translateToMorseCode(stringToTranslate);
		mListener.displayMorseCodeTranslation(stringToTranslate, translatedMorseCode,
				mSeekBar.getProgress(), mSwitchCompat.isChecked());

		return true;
	}


	/**
	 * Converts a given string to Morse code.
	 *
	 * @param stringToTranslate The word to translate.
	 * @return The Morse code of the word.
	 */
	private String translateToMorseCode(String stringToTranslate)
	{
		String output = "";
		for(int x = 0; x < stringToTranslate.length(); x++) {
			String key = stringToTranslate.charAt(x) + "";
			// Each code is followed by "|", and each whitespace character adds "250". "A B" yields
			// A's code, "|", "250", B's code, "|".
			if(lettersToMorseCode.containsKey(key))
				output += lettersToMorseCode.get(key) + "|";
			else
				output += "250";    // add a space
		}
		return output;
	}


	@Override
	public void onCancel(DialogInterface dialog)
	{
		// onAttach may not have set a listener, so the host activity is used.
		if(mListener == null)
			mListener = (MorseCodeDialogListener) getActivity();

		super.onCancel(dialog);
		// Cancelling always reports the morse button as off.
		mListener.onMorseCodeButtonReleased(false);
	}
}
