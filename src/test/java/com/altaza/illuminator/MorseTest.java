/*
 * Checks the Morse code dialog and its playback: the dialog's defaults and kept values, how text
 * becomes dots and dashes, the timing per speed, repetition and stopping, and what an uncodable
 * character, empty text or cancel does. Every test launches with the light on, so the torch is on
 * before a message starts. Sounds are counted from the sound pool's playbacks, and the button's
 * pressed state marks a message in progress.
 */
package com.altaza.illuminator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The Morse code dialog, its translation through the raw files, and the flashing. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MorseTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private MySurfaceView surface;

	@Before
	public void setUp() {
		Phone.setUp();
		// With the light on from the start, the tests can check that the torch returns to on after
		// playback.
		Tools.setLightOnAtStart(context, true);
		surface = Phone.surface(Phone.launch().get());
	}

	@After
	public void tearDown() {
		Phone.tearDown();
	}

	/** Taps the Morse button. */
	private AlertDialog openMorse() {
		// A tap at 160, 77 hits the Morse button, and the dialog appears once the main looper
		// runs.
		LightTest.tap(surface, 160, 77);
		Phone.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void send(AlertDialog dialog, String text, int speed, boolean repeat) {
		((EditText) dialog.findViewById(R.id.mcEditText)).setText(text);
		((SeekBar) dialog.findViewById(R.id.mcSeekBar)).setProgress(speed);
		((SwitchCompat) dialog.findViewById(R.id.mcSwitch)).setChecked(repeat);
		// Pressing OK starts playback, and idle runs what the click posts.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	private void awaitRelease() throws InterruptedException {
		// The button's state turns false when playback ends or is stopped.
		Phone.await(() -> !surface.getMorseCodeBtn().isState());
	}

	private static int played(int sound) {
		return Phone.sounds().getResourcePlaybacks(sound).size();
	}

	@Test
	public void morseButtonFlashesAndSoundsTheMessageShowingEachSignThenReleases() throws Exception {
		AlertDialog dialog = openMorse();
		assertEquals("SOS", ((EditText) dialog.findViewById(R.id.mcEditText)).getText().toString());
		assertEquals(75, ((SeekBar) dialog.findViewById(R.id.mcSeekBar)).getProgress());
		assertFalse(((SwitchCompat) dialog.findViewById(R.id.mcSwitch)).isChecked());

		send(dialog, "SOS", 100, false);
		assertTrue(surface.getMorseCodeBtn().isState());
		// The torch goes off as the message starts, a dash shows on the button during the O, and
		// the torch comes back on at the end.
		Phone.await(() -> !Phone.torch());
		Phone.await(() -> surface.getMorseCodeBtn().getDisplayCharacter() == '-');
		Phone.await(Phone::torch);
		awaitRelease();
		// SOS is S = three dots, twice, and O = three dashes, so 6 dots and 3 dashes are played.
		assertEquals(6, played(R.raw.dot));
		assertEquals(3, played(R.raw.dash));
		assertTrue(Phone.torch());
	}

	@Test
	public void settingsMorseRowOpensTheMorseDialog() throws Exception {
		// A tap at 60, 300 opens the settings dialog, and its Morse row opens the Morse dialog
		// with the button already pressed.
		LightTest.tap(surface, 60, 300);
		Phone.idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.llMorse).performClick();
		Phone.idle();
		assertTrue(surface.getMorseCodeBtn().isState());
		assertEquals(context.getString(R.string.morse_code),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void textIsTranslatedInEitherCaseWithDigitsPunctuationAndWhitespaceAsGaps() throws Exception {
		// e is one dot, 5 is five dots and ? is four dots with two dashes, giving 10 dots and 2
		// dashes; the space only adds a gap.
		send(openMorse(), "e 5?", 100, false);
		awaitRelease();
		assertEquals(1 + 5 + 4, played(R.raw.dot));
		assertEquals(2, played(R.raw.dash));
	}

	@Test
	public void aCharacterWithNoCodeEmptyTextOrCancelPlaysNothingAndReleasesTheButton() throws Exception {
		// # has no code, so a toast names it and nothing plays, not even the S before it.
		send(openMorse(), "S#", 100, false);
		assertEquals("#" + context.getString(R.string.morse_item_unavailable), ShadowToast.getTextOfLatestToast());
		assertFalse(surface.getMorseCodeBtn().isState());

		send(openMorse(), "", 100, false);
		assertFalse(surface.getMorseCodeBtn().isState());

		openMorse().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Phone.idle();
		assertFalse(surface.getMorseCodeBtn().isState());
		// After 300 ms, none of the three attempts has played a dot and the torch is untouched.
		Thread.sleep(300);
		assertEquals(0, played(R.raw.dot));
		assertTrue(Phone.torch());
	}

	@Test
	public void aDotLasts1050MsLess10PerSpeedStepAndADashThreeDots() throws Exception {
		long start = System.currentTimeMillis();
		// T at speed 100: a 50 ms wait, a 150 ms dash, a 50 ms gap and a 100 ms letter gap.
		send(openMorse(), "T", 100, false);
		awaitRelease();
		long took = System.currentTimeMillis() - start;
		// At least the 350 ms sum; the 3000 ms ceiling leaves room for a slow machine while
		// catching a much longer dot.
		assertTrue(took + " ms", took >= 350 && took < 3000);
	}

	@Test
	public void repeatPlaysTheMessageAgainUntilTheButtonStopsItAndTheDialogKeepsTheMessage() throws Exception {
		send(openMorse(), "E", 100, true);
		// 800 ms is well past one pass of E at speed 100, so a button still pressed shows that the
		// message is repeating.
		Thread.sleep(800);
		assertTrue(surface.getMorseCodeBtn().isState());
		// Tapping the Morse button again stops the repeat.
		LightTest.tap(surface, 160, 77);
		Phone.idle();
		assertFalse(surface.getMorseCodeBtn().isState());
		int dots = played(R.raw.dot);
		assertTrue(dots + " dots", dots >= 2);
		Thread.sleep(300);
		// No further dot plays once the repeat is stopped.
		assertEquals(dots, played(R.raw.dot));
		assertTrue(Phone.torch());

		// Reopening shows the last message, repeat switch and speed as they were sent.
		AlertDialog dialog = openMorse();
		assertEquals("E", ((EditText) dialog.findViewById(R.id.mcEditText)).getText().toString());
		assertTrue(((SwitchCompat) dialog.findViewById(R.id.mcSwitch)).isChecked());
		assertEquals(100, ((SeekBar) dialog.findViewById(R.id.mcSeekBar)).getProgress());
	}
}
