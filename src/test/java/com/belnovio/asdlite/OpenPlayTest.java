/*
 * Robolectric tests that drive the player's main screen, the bundled file browser, a test content
 * provider and the app's services, then check what the user would see and what the shared player
 * model reports. Each test builds its screens by hand, acts through the helpers below and checks
 * labels, dialogs, toasts and the model. Clicks and touches idle the main looper so posted work
 * has run before an assert. Work that finishes off the main thread is awaited with waitUntil.
 * Positions from the model are fractions of the file, so 0.125 of an 8-second file is 1 s.
 */
package com.belnovio.asdlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.FileBrowserActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Opening a file, play and stop, the playhead, the background service, media buttons. */
public class OpenPlayTest extends AppTestSupport {

	/** Serves the Music folder's files as content://openplaytest/NAME, as a picker or a file manager does. */
	public static class WavProvider extends ContentProvider {
		/**
		 * Every descriptor the provider hands out is kept here so a test can later check that each
		 * one was closed; being static, it outlives any provider instance, which is why the import
		 * test clears it first.
		 */
		static final List<AssetFileDescriptor> opened = new ArrayList<>();
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}
		/**
		 * Opens the same-named file in the Music folder read-only over its whole length.
		 * ParcelFileDescriptor.open throws FileNotFoundException when that file does not exist.
		 */
		@Override public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
			File f = new File(music(), uri.getLastPathSegment());
			AssetFileDescriptor fd = new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
			opened.add(fd);
			return fd;
		}
		/**
		 * Every URI reports the same type, whatever its name.
		 */
		@Override public String getType(Uri uri) { return "audio/wav"; }
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/**
	 * The folder the tests write their files into and the provider serves from.
	 */
	private static File music() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
	}

	private PlayerModel player() {
		return app().m_playerModel;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * Idling the main looper after the click runs what the click posted, such as started dialogs
	 * or delivered results, before the caller asserts.
	 */
	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * x and y are relative to the view and are shifted by its on-screen location. The down time
	 * and event time are both `time`, so a gesture's steps are timed by the values the caller
	 * passes.
	 */
	private static void touch(View v, int action, float x, float y, long time) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		MotionEvent e = MotionEvent.obtain(time, time, action, at[0] + x, at[1] + y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String item(ListView list, int i) {
		return list.getAdapter().getItem(i).toString();
	}

	@Test
	public void fileBrowserBrowsesFiltersSearchesAndOpensTheChosenWav() throws Exception {
		// The permission is granted first; without it, Pick asks for storage access instead of
		// opening the browser (see the last test).
		grantStorage();
		writeWav("song.wav", 2);
		new FileOutputStream(new File(music(), "notes.txt")).close();
		new File(music(), "sub").mkdirs();
		File deep = writeWav("sub/deep.wav", 2);
		Robolectric.buildActivity(AllPlaylistsActivity.class).setup().pause(); // Lists was opened once
		MainActivity main = startMain().get();

		click(main, R.id.buttonPick);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, pick).setup().get();
		ListView list = browser.findViewById(R.id.fileListView);
		assertEquals(2, list.getAdapter().getCount()); // no notes.txt
		assertEquals("sub", item(list, 0));
		assertEquals("song.wav", item(list, 1));
		// Position 0 is the folder "sub", so this click enters it.
		list.performItemClick(null, 0, 0);
		assertEquals("deep.wav", item(list, 0));
		assertTrue(text(browser, R.id.currentDirectoryTextView).endsWith("/sub/"));
		// Going up returns to Music, where the file is again the second entry after the folder.
		click(browser, R.id.upDirectoryButton);
		assertEquals("song.wav", item(list, 1));

		click(browser, R.id.searchDirectoryButton);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(search).getView()).setText("dee");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The search collects its results off the main thread, so the list fills only some time
		// after OK.
		waitUntil("the search's results", () -> list.getAdapter().getCount() > 0, 5000);
		// Only sub/deep.wav contains "dee": the search covers subfolders, and song.wav does not
		// match.
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);
		// Delivers the browser's result to the main screen, as the system would when the browser
		// closes.
		shadowOf(main).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());

		assertEquals("deep.wav", text(main, R.id.textViewSongTitle));
		// The second argument of writeWav is the length in seconds, so the file opened here runs 2
		// s.
		assertEquals(2.0f, player().GetTotalPlayingTime(), 0.01f);
		assertEquals("This free version will play the first 1/4 of a file only.", ShadowToast.getTextOfLatestToast());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// The last opened file and its folder are both saved, so the next pick can start from that
		// folder.
		assertEquals(deep.getPath(), prefs.getString("LastUsedMusicFilePathKey", null));
		assertEquals(deep.getParent(), prefs.getString("FileBrowserDefaultMusicPathKey", null));
	}

	@Test
	public void fileBrowserSearchTakesTheTextLiterallyAndACancelledSearchShowsNoneOfItsFiles() throws Exception {
		grantStorage();
		writeWav("song.wav", 2);
		// The name holds '+' and brackets, which have special meaning in a regular expression.
		writeWav("a+b [live].wav", 2);
		new File(music(), "sub").mkdirs();
		writeWav("sub/deep.wav", 2);
		MainActivity main = startMain().get();
		click(main, R.id.buttonPick);
		FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		ListView list = browser.findViewById(R.id.fileListView);

		click(browser, R.id.searchDirectoryButton);
		AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(search).getView()).setText("dee");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued tasks one at a time and stops as soon as the progress dialog is up, so the
		// search has started but not yet delivered anything.
		while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog))
			shadowOf(Looper.getMainLooper()).runOneTask(); // up to OK starting the collection
		Dialog progress = ShadowDialog.getLatestDialog();
		click(browser, R.id.upDirectoryButton); // Cancel Search before the files arrive
		waitUntil("the collection's end", () -> !progress.isShowing(), 5000);
		// After the cancel, the list shows Music as before: the folder first, then the files by
		// name. deep.wav, the cancelled search's only match, is not listed.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("sub", item(list, 0));
		assertEquals("a+b [live].wav", item(list, 1));
		assertEquals("song.wav", item(list, 2));

		click(browser, R.id.searchDirectoryButton);
		search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(search).getView()).setText("A+B [LIVE");
		search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("a+b [live].wav", item(list, 0));
	}

	@Test
	public void pickerContentUriIsCopiedToAReadableFileAndOpened() throws Exception {
		grantStorage();
		writeWav("picked.wav", 2);
		Robolectric.setupContentProvider(WavProvider.class, "openplaytest");
		// With this setting, Pick sends the system's content picker rather than the bundled
		// browser.
		AmazingApplication.bUseMusicPicker = true; // file picker setting "1"
		MainActivity main = startMain().get();

		click(main, R.id.buttonPick);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("audio/*", pick.getType());
		// Stands in for the picker: returns a content URI served by the provider above.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://openplaytest/picked.wav")));

		assertEquals("picked.wav", text(main, R.id.textViewSongTitle));
		// The player's path is a local file rather than the URI; equal lengths show the content
		// was copied in full.
		assertEquals(new File(music(), "picked.wav").length(), new File(player().GetPathAsString()).length());
	}

	@Test
	public void viewIntentWithContentUriImportsIntoMusicFolderAndOpens() throws Exception {
		grantStorage();
		writeWav("shared.wav", 2);
		// Cleared so the check below sees only the descriptors opened during this import.
		WavProvider.opened.clear();
		Robolectric.setupContentProvider(WavProvider.class, "openplaytest");
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("content://openplaytest/shared.wav"))).setup().get();

		assertEquals("shared.wav", text(main, R.id.textViewSongTitle));
		// The file's location inside the app's own folder under Music, as the comment shows.
		File imported = new File(player().GetPathAsString()); // Music/<app folder>/Imported Files/shared.wav
		assertEquals("Imported Files", imported.getParentFile().getName());
		// Three parents up: Imported Files, then the app's folder, then Music.
		assertEquals(music(), imported.getParentFile().getParentFile().getParentFile());
		assertEquals(new File(music(), "shared.wav").length(), imported.length());
		assertFalse(WavProvider.opened.isEmpty());
		for (AssetFileDescriptor fd : WavProvider.opened)
			assertFalse(fd.getFileDescriptor().valid()); // the import closed what it opened
	}

	@Test
	public void fileTheEngineCannotReadShowsFailedToOpenDialog() throws Exception {
		File broken = new File(music(), "broken.wav");
		// The file holds only text, so it exists and can be read but is not audio.
		music().mkdirs();
		try (FileOutputStream out = new FileOutputStream(broken)) {
			out.write("not audio at all".getBytes());
		}
		MainActivity main = startMainWith(broken).get();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Failed to open file", shadowOf(dialog).getTitle().toString());
		assertEquals(broken.getPath(), shadowOf(dialog).getMessage().toString());
		assertEquals("Failed to open file", text(main, R.id.textViewSongTitle));
		assertFalse(main.findViewById(R.id.buttonPlayStop).isEnabled());
		// The browser's default folder becomes the failed file's folder, which here is Music.
		assertEquals(music().getPath(), MainActivity.mFileBrowserDefaultMusicPath);
	}

	@Test
	public void playShowsTimeMovingThenFreeQuarterStopsAndRewindsToStart() throws Exception {
		// An 8-second file, so its free quarter ends at 2 s.
		MainActivity main = startMainWith(writeWav("play.wav", 8)).get();
		android.widget.SeekBar cue = main.findViewById(R.id.cueSlider);

		click(main, R.id.buttonPlayStop);
		assertTrue(player().IsPlaying());
		waitUntil("the position label at 0:01", () -> text(main, R.id.textViewCurrentPosition).equals("0:01"), 5000);
		// The label shows -0:06 rather than -0:07 while the position label shows 0:01.
		assertEquals("-0:06", text(main, R.id.textViewTimeLeft));
		assertTrue(cue.getProgress() >= 1250);

		waitUntil("the end of the free quarter", () -> !player().IsPlaying(), 8000); // 2 s of 8
		// Reaching the end of the free part rewinds to 0 exactly, not just close to it.
		assertEquals(0.0f, player().GetCurrentPosition(), 0.0f);
		assertEquals(0, cue.getProgress());
		assertEquals("0:00", text(main, R.id.textViewCurrentPosition));
	}

	@Test
	public void delayCountsDownBeforePlayingAndStopRewindsBySetting() throws Exception {
		MainActivity main = startMainWith(writeWav("delay.wav", 8)).get();
		// Both settings are static and are read when Play is pressed, so setting them after the
		// screen opened still applies.
		AmazingApplication.rewindOnStopSec = 1;
		AmazingApplication.delayBeforePlaybackSeconds = 1;
		// 0.125 of 8 s is 1 s, so the stop's 1-second rewind has room to go back.
		player().SetCurrentPosition(0.125f);

		long clicked = System.currentTimeMillis();
		click(main, R.id.buttonPlayStop);
		assertFalse(player().IsPlaying());
		assertEquals("Delay Playback", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		waitUntil("playback after the delay", () -> player().IsPlaying(), 8000);
		// 900 rather than 1000 ms leaves room for timer jitter while still showing that the delay
		// was waited out.
		assertTrue(System.currentTimeMillis() - clicked >= 900);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		runFor(300);
		float before = player().GetCurrentPosition();
		click(main, R.id.buttonPlayStop);
		assertFalse(player().IsPlaying());
		// Stopping moves back rewindOnStopSec, 1 s or 1/8 of the file. The 0.02 tolerance, about
		// 0.16 s, covers playback between reading `before` and the stop.
		assertEquals(before - 1.0f / 8, player().GetCurrentPosition(), 0.02f); // it plays on until the stop
	}

	@Test
	public void playKeyDuringTheDelayCountdownStartsItAgainInOneDialog() throws Exception {
		MainActivity main = startMainWith(writeWav("redelay.wav", 8)).get();
		// A 4-second countdown, so a restart is easy to tell from the original one running out.
		AmazingApplication.delayBeforePlaybackSeconds = 4;
		click(main, R.id.buttonPlayStop);
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		runFor(300);

		long again = System.currentTimeMillis(); // a headset's play key, as the media session sends it
		LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("Play_Stop_Playback_Intent_String"));
		shadowOf(Looper.getMainLooper()).idle();
		// The second press closes the first countdown dialog rather than opening a second one on
		// top of it.
		assertFalse(first.isShowing());
		waitUntil("playback after the second delay", () -> player().IsPlaying(), 8000);
		// Measured from the second press, so the countdown started over. Continuing the first
		// countdown would have played about 3.7 s after this press.
		assertTrue(System.currentTimeMillis() - again >= 3900);
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void controlsWorkAfterAWindowResizeTheScreenTakesInPlaceAndAfterARotation() throws Exception {
		ActivityController<MainActivity> controller = startMainWith(writeWav("resize.wav", 8));
		Configuration resized = new Configuration(controller.get().getResources().getConfiguration());
		resized.windowConfiguration.setBounds(new Rect(0, 0, 320, 400)); // split screen: no restart
		controller.configurationChange(resized);
		MainActivity main = controller.get();
		// The same screen object kept its song and speed labels through the resize.
		assertEquals("resize.wav", text(main, R.id.textViewSongTitle));
		assertEquals("100 %", text(main, R.id.textViewSpeedValue));
		click(main, R.id.buttonPlayStop);
		assertTrue(player().IsPlaying());
		// Stopped again, so the rotation below starts from a stopped player.
		click(main, R.id.buttonPlayStop);

		// Adding the landscape qualifier and then calling configurationChange recreates the
		// screen, unlike the resize above.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(); // the screen is made again, with the DSP button
		click(controller.get(), R.id.buttonDSP);
		// The DSP button exists in the landscape layout and opens DSPOverlayActivity.
		assertEquals(DSPOverlayActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
		click(controller.get(), R.id.buttonPlayStop);
		assertTrue(player().IsPlaying());
	}

	@Test
	public void audioFocusLossAndRingingPauseAndTheirEndResumes() throws Exception {
		MainActivity main = startMainWith(writeWav("focus.wav", 8)).get();
		click(main, R.id.buttonPlayStop);
		// The listener the app passed with its latest audio-focus request, called directly here as
		// the system would call it.
		AudioManager.OnAudioFocusChangeListener focus =
				shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		// A transient loss pauses, and regaining focus resumes with the button showing the pause
		// image again.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player().IsPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player().IsPlaying());
		assertEquals(R.drawable.pause, shadowOf(((ImageButton) main.findViewById(R.id.buttonPlayStop)).getDrawable()).getCreatedFromResId());

		ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
		// A ringing call pauses, and going back to idle resumes.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertFalse(player().IsPlaying());
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(player().IsPlaying());
	}

	@Test
	public void forwardBackwardRewindAndCueSliderMoveThePlayhead() throws Exception {
		MainActivity main = startMainWith(writeWav("seek.wav", 8)).get();
		View forward = main.findViewById(R.id.buttonForward), backward = main.findViewById(R.id.buttonBackward);
		// One base time for the touch events below, which are timed as offsets from it.
		long t = android.os.SystemClock.uptimeMillis();

		touch(forward, MotionEvent.ACTION_DOWN, 5, 5, t);
		// Pressing forward shows a 1-second step on the label at once, before any release.
		assertEquals("0:01", text(main, R.id.textViewCurrentPosition));
		// Holding the button keeps stepping the label forward.
		waitUntil("a held step", () -> !text(main, R.id.textViewCurrentPosition).equals("0:01"), 5000);
		assertEquals(0.0f, player().GetCurrentPosition(), 0.0f); // set only on release
		touch(forward, MotionEvent.ACTION_UP, 5, 5, t + 10);
		float held = player().GetCurrentPosition();
		// The label shows minutes and seconds, and seconds are the fraction times 8: a position of
		// 0.375 shows "0:03".
		assertEquals(String.format("0:%02d", Math.round(held * 8)), text(main, R.id.textViewCurrentPosition));
		// At least two 1-second steps were taken while the button was held.
		assertTrue(held >= 2.0f / 8);
		touch(backward, MotionEvent.ACTION_DOWN, 5, 5, t);
		touch(backward, MotionEvent.ACTION_UP, 5, 5, t + 10);
		// A tap on backward moves back a single 1-second step, 1/8 of the file.
		assertEquals(held - 1.0f / 8, player().GetCurrentPosition(), 0.001f);
		click(main, R.id.buttonRewind);
		// Rewind always goes to exactly 0 in this test.
		assertEquals(0.0f, player().GetCurrentPosition(), 0.0f);

		android.widget.SeekBar cue = main.findViewById(R.id.cueSlider);
		// x is 75% of the way along the slider's track, measured between the thumb offsets at each
		// end. A width of 200 with an offset of 10 gives 10 + 0.75 * 180 = 145.
		float y = cue.getHeight() / 2f, x = cue.getThumbOffset() + 0.75f * (cue.getWidth() - 2 * cue.getThumbOffset());
		touch(cue, MotionEvent.ACTION_DOWN, x, y, t); // a tap
		touch(cue, MotionEvent.ACTION_UP, x, y, t + 100);
		assertEquals(0.75f, player().GetCurrentPosition(), 0.01f);
		t += 1000; // a drag from the thumb to the right
		touch(cue, MotionEvent.ACTION_DOWN, x, y, t);
		for (int i = 1; i <= 4; i++)
			touch(cue, MotionEvent.ACTION_MOVE, x + 10 * i, y, t + 60 * i);
		touch(cue, MotionEvent.ACTION_UP, x + 40, y, t + 700);
		assertTrue(player().GetCurrentPosition() > 0.76f);
		// The position after the drag matches the slider's progress over its max, so the drag is
		// applied through the slider.
		assertEquals((float) cue.getProgress() / cue.getMax(), player().GetCurrentPosition(), 0.001f);
	}

	@Test
	public void leavingWhilePlayingRunsForegroundServiceUntilAScreenStarts() throws Exception {
		ActivityController<MainActivity> controller = startMainWith(writeWav("bg.wav", 8));
		shadowOf(app()).clearStartedServices(); // the media session's, started by the app
		click(controller.get(), R.id.buttonPlayStop);

		// Leaving the screen while playing starts the background service.
		controller.pause().stop();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(BackgroundIntentService.class.getName(), service.getComponent().getClassName());
		// The service is built and started by hand so that its foreground notification can be
		// read.
		BackgroundIntentService running = Robolectric.buildService(BackgroundIntentService.class, service).create().startCommand(0, 1).get();
		Notification n = shadowOf(running).getLastForegroundNotification();
		assertNotNull(n);
		// Tapping the notification opens the main screen.
		assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		// Coming back to the screen stops the background service.
		controller.restart().resume();
		assertEquals(BackgroundIntentService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		click(controller.get(), R.id.buttonPlayStop); // stopped: leaving starts nothing
		controller.pause().stop();
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void mediaButtonsReachReceiverAndSessionStopAndPlayControlPlayback() throws Exception {
		MainActivity main = startMainWith(writeWav("media.wav", 8)).get();
		// A key-down for the media Stop key, as a headset or remote sends it.
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
		main.sendBroadcast(button);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Detected stop event", ShadowToast.getTextOfLatestToast());

		click(main, R.id.buttonPlayStop);
		// Starting playback starts the media session's service.
		Intent started = shadowOf(app()).getNextStartedService(); // the app starts the session's service
		assertEquals(ASDMediaSessionService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(ASDMediaSessionService.class, started).create();
		// The session is kept in a static field, hence get(null) below.
		Field session = ASDMediaSessionService.class.getDeclaredField("s_mediaSession");
		session.setAccessible(true);
		Field binder = MediaSession.class.getDeclaredField("mCbStub"); // what the system calls for a controller's stop
		binder.setAccessible(true);
		MediaSession.CallbackStub controls = (MediaSession.CallbackStub) binder.get(session.get(null));
		// The arguments are the caller's package, pid and uid.
		controls.onStop("com.android.systemui", 1, 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player().IsPlaying());
		controls.onPlay("com.android.systemui", 1, 1000); // also what a headset's play/pause key arrives as
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(player().IsPlaying());
		// A second onPlay while playing stops playback, so play acts as a toggle.
		controls.onPlay("com.android.systemui", 1, 1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(player().IsPlaying());
	}

	@Test
	public void endOfPlaybackWhileScreenIsPausedIsHandledOnResume() throws Exception {
		// A 4-second file, so the end comes soon after Play.
		ActivityController<MainActivity> controller = startMainWith(writeWav("paused.wav", 4));
		click(controller.get(), R.id.buttonPlayStop);
		controller.pause();
		// The static flag is set once the end-of-playback notice has gone out while the screen is
		// paused.
		waitUntil("the end-of-playback notice", () -> PlayerModel.bReached_EOF_BroadcastHaveBeenSent, 5000);
		assertTrue(player().IsPlaying()); // the engine waits for the Java side

		// On resume the screen handles the pending end: it stops, clears the flag and rewinds to
		// 0.
		controller.resume();
		assertFalse(player().IsPlaying());
		assertFalse(PlayerModel.bReached_EOF_BroadcastHaveBeenSent);
		assertEquals(0.0f, player().GetCurrentPosition(), 0.0f);
	}

	@Test
	public void withoutStoragePermissionPickAndViewAskForItAndOpenNothing() throws Exception {
		// Storage is not granted in this test.
		File wav = writeWav("denied.wav", 2);
		ActivityController<MainActivity> controller = startMain();
		MainActivity main = controller.get();
		// Startup activities are cleared so the next check sees only what Pick started.
		shadowOf(main).clearNextStartedActivities();

		click(main, R.id.buttonPick); // the system's permission screen, not the browser
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		// The permission screen is the only activity Pick started; the browser was not opened.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
		// A view intent for a local file also does nothing without the permission.
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(wav)));
		assertEquals("No Song Loaded", text(main, R.id.textViewSongTitle));
		assertFalse(player().IsOpen());

		grantStorage();
		click(main, R.id.buttonPick);
		// With the permission granted, Pick now opens the bundled browser.
		assertEquals(FileBrowserActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
