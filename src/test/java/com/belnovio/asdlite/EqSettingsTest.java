/*
 * Drives the EQ screens and the settings screen through their own controls, then checks what they
 * show and what reached the shared PlayerModel or the app's statics. Each test starts at the main
 * screen, opens a screen by clicking its menu item and building the activity from the intent that
 * click started. It then works widgets by synthetic touches, list-row clicks and dialog buttons.
 * Settings live in the default shared preferences, so running the application's onCreate again
 * stands for the next start.
 */
package com.belnovio.asdlite;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MySeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

/** The EQ screens; the settings screen and its dialogs. */
public class EqSettingsTest extends AppTestSupport {

	/**
	 * The linear gain of +12 dB: 10^(12/20) ≈ 3.981, and its inverse ≈ 0.2512 is the gain of -12
	 * dB.
	 */
	private static final float PLUS_12_DB = (float) Math.pow(10, 12 / 20.0);

	@Test
	public void eqFromMenuTogglesMovesResetsAndIsBackAfterRestart() {
		MainActivity main = startMain().get();
		ActivityController<NewEQActivity> eq = open(main, R.id.menu_eq, NewEQActivity.class);
		NewEQActivity a = eq.get();
		PlayerModel model = app().m_playerModel;
		SeekBar band3 = a.findViewById(R.id.seekBarEQ3), volume = a.findViewById(R.id.seekBarEQVolume);
		// The band sliders stay disabled until the EQ is switched on.
		assertFalse(band3.isEnabled());

		a.findViewById(R.id.buttonToggleEQ).performClick();
		assertTrue(model.IsEQEnabled());
		// The top of a vertical slider (fromTop 0) is its maximum, +12 dB; the bottom of the
		// volume slider (fromTop 1) is its minimum, -12 dB.
		touch(band3, 0);
		touch(volume, 1);
		assertEquals("12.0", text(a, R.id.textViewEQ3DB));
		// Band index 2 in the model is the third slider, seekBarEQ3.
		assertEquals(PLUS_12_DB, model.GetEQGain(2), 1e-3f);
		assertEquals("-12.0", text(a, R.id.textViewVolDB));
		assertEquals(1 / PLUS_12_DB, model.GetEQMasterVolume(), 1e-3f);

		a.findViewById(R.id.buttonEQReset).performClick();
		assertEquals("0.0", text(a, R.id.textViewEQ3DB));
		assertEquals("0.0", text(a, R.id.textViewVolDB));
		assertEquals(1f, model.GetEQGain(2), 1e-6f);
		assertEquals(1f, model.GetEQMasterVolume(), 1e-6f);

		// Band 3 is raised to +12 dB again so the restart below has a value other than the default
		// to bring back.
		touch(band3, 0);
		eq.pause().stop().destroy();
		assertEquals(R.drawable.eq_icon_enabled, eqIcon(main));

		// The model is fetched again after this, since the restart may put a new one on the
		// application.
		app().onCreate(); // the next start
		model = app().m_playerModel;
		assertTrue(model.IsEQEnabled());
		assertEquals(PLUS_12_DB, model.GetEQGain(2), 1e-3f);
		main = startMain().get();
		assertEquals(R.drawable.eq_icon_enabled, eqIcon(main));
		NewEQActivity again = open(main, R.id.menu_eq, NewEQActivity.class).get();
		assertEquals("12.0", text(again, R.id.textViewEQ3DB));
		assertTrue(((SeekBar) again.findViewById(R.id.seekBarEQ3)).isEnabled());

		// Switching off on the reopened screen must reach the post-restart model and the main
		// screen's menu icon alike.
		again.findViewById(R.id.buttonToggleEQ).performClick();
		assertFalse(model.IsEQEnabled());
		assertEquals(R.drawable.eq_icon, eqIcon(main));
	}

	/** The second EQ screen: same mapping on plain SeekBars, 0..1000 onto -12..+12 dB; no menu item. */
	@Test
	public void newerEqMapsSliderEndsAndMiddleToDecibels() {
		MainActivity main = startMain().get();
		// The screen has no menu item, so it is started by an explicit intent; resolveActivity
		// shows that it is declared.
		Intent explicit = new Intent(main, NewerEQActivity.class);
		assertNotNull(main.getPackageManager().resolveActivity(explicit, 0));
		NewerEQActivity a = Robolectric.buildActivity(NewerEQActivity.class, explicit).setup().get();
		PlayerModel model = app().m_playerModel;
		assertEquals("0.0", text(a, R.id.textViewEQ1DB));
		a.findViewById(R.id.buttonToggleEQ).performClick();
		SeekBar band1 = a.findViewById(R.id.seekBarEQ1);

		// Progress maps linearly: p in 0..1000 gives (p - 500) / 500 × 12 dB, so 0 → -12, 1000 →
		// +12 and 750 → +6.0.
		band1.setProgress(0);
		assertEquals("-12.0", text(a, R.id.textViewEQ1DB));
		assertEquals(1 / PLUS_12_DB, model.GetEQGain(0), 1e-3f);
		band1.setProgress(1000);
		assertEquals("12.0", text(a, R.id.textViewEQ1DB));
		assertEquals(PLUS_12_DB, model.GetEQGain(0), 1e-3f);
		band1.setProgress(750);
		assertEquals("6.0", text(a, R.id.textViewEQ1DB));
		a.findViewById(R.id.buttonEQReset).performClick();
		// Reset puts the slider back at its middle, 500, which is 0 dB and unit gain.
		assertEquals(500, band1.getProgress());
		assertEquals(1f, model.GetEQGain(0), 1e-6f);

		// No menu item mentions the screen, so the explicit intent above is the way in.
		for (int i = 0; i < optionsMenu(main).size(); i++)
			assertFalse(optionsMenu(main).getItem(i).getTitle().toString().contains("Newer"));
	}

	@Test
	public void settingsShowSummariesAndQualityRebuildsPlayerKeepingFileAndLoop() throws Exception {
		// An 8-second file, so that the total playing time can be checked once the quality has
		// changed.
		File wav = writeWav("prefs.wav", 8);
		ActivityController<MainActivity> controller = startMainWith(wav);
		MainActivity main = controller.get();
		PlayerModel model = app().m_playerModel;
		// A loop over the second quarter of the file, 0.25 to 0.5, which must outlast the quality
		// change.
		model.SetLoopOn(true);
		model.SetStartPosition(0.25f);
		model.SetEndPosition(0.5f);
		PrefsActivity prefs = open(main, R.id.menu_settings, PrefsActivity.class).get();

		// The summaries a fresh install shows before anything is chosen.
		assertEquals("Highest", summary(prefs, "audioProcessingQualityKey"));
		assertEquals("File browser", summary(prefs, "filePickerKey"));
		assertEquals("No delay", summary(prefs, "delayPlaybackPickerKey"));
		assertEquals("No limit", summary(prefs, "stopAfterLoopingPickerKey"));
		assertEquals("Off", summary(prefs, "rewindOnStopPickerKey"));
		assertEquals("1 second", summary(prefs, "rewindInitialTouchValuePickerKey"));
		assertEquals("Off", summary(prefs, "changeSpeedAtNewLoopDialogPreferenceKey"));
		assertEquals("Off", summary(prefs, "changePitchAtNewLoopDialogPreferenceKey"));
		assertEquals("Never", summary(prefs, "waitBetweenLoopsDialogPreferenceKey"));
		assertEquals("On", summary(prefs, "SpotifyDialogPreferenceDialogPreferenceKey"));

		// Item 1 of the quality list is Medium; the file, its length and the loop must be as
		// before once it is applied.
		pickItem(prefs, "audioProcessingQualityKey", 1);
		assertEquals("Medium", summary(prefs, "audioProcessingQualityKey"));
		assertEquals(PlayerModel.kMediumAudioProcessingQuality, model.GetProcessingQuality());
		assertTrue(model.IsOpen());
		assertEquals(8.0f, model.GetTotalPlayingTime(), 0.01f);
		assertTrue(model.GetLoopOn());
		assertEquals(0.25f, model.GetStartPosition(), 1e-4f);
		assertEquals(0.5f, model.GetEndPosition(), 1e-4f);

		// Choices from these lists reach the statics at once, with no restart.
		pickItem(prefs, "filePickerKey", 1);
		assertEquals("System file picker", summary(prefs, "filePickerKey"));
		assertTrue(AmazingApplication.bUseMusicPicker);
		pickItem(prefs, "stopAfterLoopingPickerKey", 2);
		assertEquals(2, PlayerModel.loopsToPlay);
		pickItem(prefs, "rewindOnStopPickerKey", 3);
		assertEquals(3, AmazingApplication.rewindOnStopSec);

		// The keep-screen-on flag of the main screen's content view follows the allowSleep
		// preference.
		View content = main.findViewById(android.R.id.content);
		assertFalse(content.getKeepScreenOn());
		// One tap on each row toggles its check box; the three flags checked next must then be
		// true.
		for (String key : new String[] { "allowSleepKey", "mixWithOtherAudioKey", "limitSpeedRangeKey", "forwardRewindMayExtendLoopKey" })
			clickPref(prefs, key);
		assertTrue(AmazingApplication.bMixWithOtherAudio);
		assertTrue(AmazingApplication.bLimitSpeedRange);
		assertTrue(AmazingApplication.forwardRewindMayExtendLoop);
		controller.pause().resume(); // back on the main screen, which no longer lets the screen sleep
		assertTrue(content.getKeepScreenOn());
	}

	@Test
	public void dialogPreferencesStoreTheirValuesAndSummariesFollow() {
		PrefsActivity prefs = open(startMain().get(), R.id.menu_settings, PrefsActivity.class).get();
		ChangeAtNewLoopData data = app().m_playerModel.changeAtNewLoopData;

		// clickPref returns the latest dialog, here the one this preference opened.
		AlertDialog speed = (AlertDialog) clickPref(prefs, "changeSpeedAtNewLoopDialogPreferenceKey");
		// The enable box starts unchecked, as the Off summary showed, so one click switches the
		// speed change on.
		speed.findViewById(R.id.checkboxEnable).performClick();
		setText(speed, R.id.editTextNumberLoops, "3");
		setText(speed, R.id.editTextIncreasePercent, "10");
		// An increment count of 0 is stored as 1, as asserted below.
		setText(speed, R.id.editTextIncrement, "0");
		ok(speed);
		assertEquals("On", summary(prefs, "changeSpeedAtNewLoopDialogPreferenceKey"));
		assertTrue(data.bChangeSpeedEnabled);
		assertEquals(3, data.iNumberOfLoopsBeforeNewSpeed);
		assertEquals(10, data.iChangeSpeedByPercentAtNewLoop);
		assertEquals(1, data.iChangeSpeedNumberIncrements);

		AlertDialog pitch = (AlertDialog) clickPref(prefs, "changePitchAtNewLoopDialogPreferenceKey");
		pitch.findViewById(R.id.checkboxEnable).performClick();
		// 9 semitones is stored as 7, so the dialog caps the pitch step at 7.
		setText(pitch, R.id.editTextChangeSemitones, "9");
		ok(pitch);
		assertEquals("On", summary(prefs, "changePitchAtNewLoopDialogPreferenceKey"));
		assertTrue(data.bChangePitchEnabled);
		assertEquals(7, data.iChangePitchAtNewLoop);

		AlertDialog wait = (AlertDialog) clickPref(prefs, "waitBetweenLoopsDialogPreferenceKey");
		wait.findViewById(R.id.radio_wbl_seconds).performClick();
		setText(wait, R.id.editTextNumberSeconds, "5");
		ok(wait);
		assertEquals("Wait 5 second(s)", summary(prefs, "waitBetweenLoopsDialogPreferenceKey"));
		assertTrue(PlayerModel.bWaitBetweenLoops);
		// The seconds are kept in shared preferences under waitBetweenLoopsSeconds.
		assertEquals(5, PreferenceManager.getDefaultSharedPreferences(prefs).getInt("waitBetweenLoopsSeconds", 0));

		// Reopening the dialog and choosing loop length needs no number and replaces the seconds
		// summary.
		wait = (AlertDialog) clickPref(prefs, "waitBetweenLoopsDialogPreferenceKey");
		wait.findViewById(R.id.radio_wbl_loop_length).performClick();
		ok(wait);
		assertEquals("Same as loop length", summary(prefs, "waitBetweenLoopsDialogPreferenceKey"));
	}

	@Test
	public void dialogPreferencesKeepTheDefaultForANumberTooLongForAnInt() {
		PrefsActivity prefs = open(startMain().get(), R.id.menu_settings, PrefsActivity.class).get();
		ChangeAtNewLoopData data = app().m_playerModel.changeAtNewLoopData;
		// Eleven digits exceed Integer.MAX_VALUE, 2147483647, so the text cannot be read as an
		// int.
		String tooLong = "99999999999";

		AlertDialog speed = (AlertDialog) clickPref(prefs, "changeSpeedAtNewLoopDialogPreferenceKey");
		setText(speed, R.id.editTextNumberLoops, "2");
		setText(speed, R.id.editTextIncreasePercent, tooLong);
		ok(speed);
		// The valid field in the same dialog is still stored; the too-long percent falls back to
		// its default, 0.
		assertEquals(2, data.iNumberOfLoopsBeforeNewSpeed);
		assertEquals(0, data.iChangeSpeedByPercentAtNewLoop);

		AlertDialog pitch = (AlertDialog) clickPref(prefs, "changePitchAtNewLoopDialogPreferenceKey");
		setText(pitch, R.id.editTextNumberLoops, tooLong);
		ok(pitch);
		// In the pitch dialog, a loop count that does not fit falls back to 1.
		assertEquals(1, data.iNumberOfLoopsBeforeNewPitch);

		AlertDialog wait = (AlertDialog) clickPref(prefs, "waitBetweenLoopsDialogPreferenceKey");
		wait.findViewById(R.id.radio_wbl_seconds).performClick();
		setText(wait, R.id.editTextNumberSeconds, tooLong);
		ok(wait);
		// Seconds that do not fit fall back to 1.
		assertEquals("Wait 1 second(s)", summary(prefs, "waitBetweenLoopsDialogPreferenceKey"));
	}

	/** A quality change with no file open keeps the EQ: a later export is as loud as one at the saved EQ. */
	@Test
	public void qualityChangeWithNoFileOpenKeepsTheEqInTheNewPlayer() throws Exception {
		grantStorage();
		ActivityController<MainActivity> controller = startMain();
		PlayerModel model = app().m_playerModel;
		// EQ on with master volume at -12 dB, set on the model before any file is open.
		model.EnableEQ(true);
		model.SetEQMasterVolume(1 / PLUS_12_DB);
		// The quality changes while no file is open.
		pickItem(open(controller.get(), R.id.menu_settings, PrefsActivity.class).get(), "audioProcessingQualityKey", 1);
		// newIntent gives the running activity a file to open, as a second ACTION_VIEW would,
		// without restarting it.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.fromFile(writeWav("eq.wav", 4))));
		assertTrue(model.IsOpen());

		shadowOf(controller.get()).clickMenuItem(R.id.menu_export_file);
		waitForExport();
		model.EnableEQ(true); // sends the saved EQ to the engine again
		shadowOf(controller.get()).clickMenuItem(R.id.menu_export_file);
		waitForExport();
		// Byte-equal files show the first export already used the saved EQ; the second export is
		// written under a new name beside the first.
		assertArrayEquals(Files.readAllBytes(exported("eq 100%.mp3").toPath()),
				Files.readAllBytes(exported("eq 100% copy 2.mp3").toPath()));
	}

	/** A stored quality outside 0..3 is clamped when the app starts. */
	@Test
	public void storedQualityIsClampedAtStart() {
		// The quality is stored as a string, as list preferences keep their values.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("audioProcessingQualityKey", "7").commit();
		app().onCreate();
		// 7 is clamped to 3, the highest; below, -1 is clamped to 0.
		assertEquals(3, app().m_playerModel.GetProcessingQuality());
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("audioProcessingQualityKey", "-1").commit();
		app().onCreate();
		assertEquals(0, app().m_playerModel.GetProcessingQuality());
	}

	/** Nudge can be switched only while tap anywhere is on; both reach the main screen's sliders. */
	@Test
	public void nudgeIsEnabledOnlyWithTapAnywhere() {
		MainActivity main = startMain().get();
		// The flags of the cue slider show whether a preference reached the main screen's sliders.
		MySeekBar cue = main.findViewById(R.id.cueSlider);
		PrefsActivity prefs = open(main, R.id.menu_settings, PrefsActivity.class).get();
		Preference nudge = prefs.findPreference("nudgeValueKey");
		// Nudge starts enabled, so tap anywhere starts switched on.
		assertTrue(nudge.isEnabled());

		// This tap switches tap anywhere off, which disables the nudge row and clears the slider's
		// tap-anywhere flag.
		clickPref(prefs, "tapAnywhereKey");
		assertFalse(nudge.isEnabled());
		assertFalse(cue.m_bTapAnywhere);
		// A tap on the disabled nudge row changes nothing, so its flag stays false.
		clickPref(prefs, "nudgeValueKey");
		assertFalse(AmazingApplication.bSliderEnableNudgeValue);

		clickPref(prefs, "tapAnywhereKey");
		assertTrue(nudge.isEnabled());
		assertTrue(AmazingApplication.bSliderTapAnywhere);
		// With tap anywhere on again, the same tap now switches nudge on, both in the app and on
		// the slider.
		clickPref(prefs, "nudgeValueKey");
		assertTrue(cue.m_bNudgeValue);
		assertTrue(AmazingApplication.bSliderEnableNudgeValue);
	}

	/**
	 * Clears earlier started intents so the one caught comes from this click; fails unless it
	 * names cls, then builds and sets up that activity with it.
	 */
	private static <T extends Activity> ActivityController<T> open(MainActivity main, int item, Class<T> cls) {
		shadowOf(main).clearNextStartedActivities();
		shadowOf(main).clickMenuItem(item);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** The options menu as the window builds it: created, then prepared. */
	private static Menu optionsMenu(MainActivity main) {
		// The icon is read from this menu, so both steps run on every call and the menu matches
		// the current state.
		Menu menu = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static int eqIcon(MainActivity main) {
		MenuItem item = optionsMenu(main).findItem(R.id.menu_eq);
		// getCreatedFromResId gives the drawable resource the icon was loaded from, which compares
		// with R.drawable ids.
		return shadowOf(item.getIcon()).getCreatedFromResId();
	}

	/** A finger down and up on a vertical slider, at a fraction of its height from the top. */
	private static void touch(View bar, float fromTop) {
		// Down then up at one point with one timestamp reads as a tap.
		long t = SystemClock.uptimeMillis();
		// x is the middle of the width; y = height × fromTop, so 0 is the top edge and 1 the
		// bottom edge.
		float x = bar.getWidth() / 2f, y = bar.getHeight() * fromTop;
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String summary(PrefsActivity prefs, String key) {
		// String.valueOf turns a null summary into "null" instead of throwing.
		return String.valueOf(prefs.findPreference(key).getSummary());
	}

	/** Taps the preference's row in the settings list, as the user does; returns its dialog, if any. */
	private static android.app.Dialog clickPref(PrefsActivity prefs, String key) {
		ListView list = prefs.getListView();
		Preference pref = prefs.findPreference(key);
		// Rows are matched by identity with the adapter's items; when no row matches, nothing is
		// clicked and whatever dialog was latest before is returned.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == pref)
				list.performItemClick(null, i, i);
		// Running what the click posted makes the dialog show before it is fetched.
		shadowOf(getMainLooper()).idle();
		return ShadowDialog.getLatestDialog();
	}

	private static void pickItem(PrefsActivity prefs, String key, int which) {
		AlertDialog dialog = (AlertDialog) clickPref(prefs, key);
		// which is the index of the item in the dialog's list, counted from 0.
		shadowOf(dialog).clickOnItem(which);
		shadowOf(getMainLooper()).idle();
	}

	private static void setText(AlertDialog dialog, int id, String value) {
		((EditText) dialog.findViewById(id)).setText(value);
	}

	private static void ok(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		// A dialog that stays open after OK fails the test here.
		assertFalse(dialog.isShowing());
	}
}
