package com.belnovio.asdlite;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belnovio.jniglue.PlayerModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Shared set-up for the app's tests: WAV files, storage access, the main screen, clean-up. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected AmazingApplication app() {
		return (AmazingApplication) RuntimeEnvironment.getApplication();
	}

	/** A file the app's export wrote, in its folder under Music. */
	protected File exported(String name) throws Exception {
		// The folder name is private to ExportFile, so it is read by reflection. Renaming the
		// field breaks this at run time, not at compile time.
		Field folder = ExportFile.class.getDeclaredField("mExportFolderNames");
		folder.setAccessible(true);
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
				folder.get(app().exportFile) + "/" + name);
	}

	protected void waitForExport() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// The export thread runs outside the looper, so this waits on the wall clock, for up to 30
		// s.
		waitUntil("the export's end", () -> !app().exportFile.m_bIsThreadRunning, 30000);
		// Lets what the thread posted as it ended reach the main thread before the test goes on.
		runFor(40);
	}

	/** Writes a 16-bit stereo 44.1 kHz sine WAV of the given seconds into the Music folder. */
	protected static File writeWav(String name, double seconds) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
		dir.mkdirs();
		File file = new File(dir, name);
		// Each frame is 4 bytes: 2 channels of 2 bytes. For example, 8 s is 352800 frames and
		// 1411200 data bytes.
		int rate = 44100, frames = (int) (seconds * rate), dataBytes = frames * 4;
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeBytes("RIFF");
			// DataOutputStream writes big-endian, but WAV is little-endian, hence reverseBytes.
			// The RIFF size counts the 36 header bytes after it plus the data.
			out.writeInt(Integer.reverseBytes(36 + dataBytes));
			out.writeBytes("WAVEfmt ");
			// The fmt chunk is 16 bytes. Format 1 is PCM, with 2 channels.
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) 2));
			out.writeInt(Integer.reverseBytes(rate));
			// Byte rate is rate * 4 = 176400. The block align of 4 is one frame.
			out.writeInt(Integer.reverseBytes(rate * 4));
			out.writeShort(Short.reverseBytes((short) 4));
			out.writeShort(Short.reverseBytes((short) 16));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(dataBytes));
			for (int i = 0; i < frames; i++) {
				// A 440 Hz tone at amplitude 8000 of 32767, well below clipping.
				short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
				out.writeShort(Short.reverseBytes(s));
				out.writeShort(Short.reverseBytes(s));
			}
		}
		return file;
	}

	protected static void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Starts the main screen as the launcher does. */
	protected static ActivityController<MainActivity> startMain() {
		// No permission is granted here, unlike startMainWith.
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
	}

	/** Starts the main screen with a file opened by an ACTION_VIEW intent, storage access granted. */
	protected static ActivityController<MainActivity> startMainWith(File file) {
		grantStorage();
		return Robolectric.buildActivity(MainActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
	}

	/** Lets the engine run for real time, handling what it posted to the main thread meanwhile. */
	protected static void runFor(long millis) throws InterruptedException {
		// Real sleeps, not looper time, since the engine's threads run on the wall clock.
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Idles the main looper every 20 ms until the condition holds; fails naming what was awaited
	 * once capMillis of wall-clock time have passed (the engine runs on the wall clock).
	 */
	protected static void waitUntil(String what, BooleanSupplier condition, long capMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + capMillis;
		while (!condition.getAsBoolean()) {
			// The condition is checked before the deadline, so one that already holds returns at
			// once.
			if (System.currentTimeMillis() > end)
				fail("Not within " + capMillis + " ms: " + what);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * All tests share one sandbox: a test starts as a new process would, with the screens' statics
	 * and the broadcast manager (which still holds earlier tests' screens) new.
	 */
	@Before
	public void freshProcess() throws Exception {
		// Statics live on from test to test in the shared sandbox, so each is put back to its
		// start value.
		setStatic(MainActivity.class, "mCurrentSongTitle", "No Song Loaded");
		setStatic(MainActivity.class, "mLastUsedPlaylistIDString", null);
		MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;
		// With the singleton null, the next getInstance builds a new manager with no receivers
		// from earlier tests.
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		PlayerModel.bReached_EOF_BroadcastHaveBeenSent = false;
		SpotifyTracksActivity.mSelectedSongTitle = null;
		setStatic(SpotifyTracksActivity.class, "mLastUsedPlaylistName", null);
	}

	private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@After
	public void stopEngine() throws Exception {
		AmazingApplication app = app();
		ExportFile export = app.exportFile;
		if (export != null && export.m_bIsThreadRunning) { // as the progress dialog's cancel does
			Field lock = ExportFile.class.getDeclaredField("m_lock");
			lock.setAccessible(true);
			synchronized (lock.get(export)) {
				for (String flag : new String[] { "m_bQuitExportThread", "m_bUserCancelled" }) {
					Field field = ExportFile.class.getDeclaredField(flag);
					field.setAccessible(true);
					field.set(export, true);
				}
			}
			// The thread is given 5 s to see the flags and end.
			waitUntil("the export thread to end", () -> !export.m_bIsThreadRunning, 5000);
		}
		// Stops playback so the engine does not keep running into the next test.
		if (app.m_playerModel != null && app.m_playerModel.IsPlaying())
			app.m_playerModel.StopPlayback();
		// Closes the other player's file so the next test starts without it.
		if (app.m_spotifyPlayerModel != null)
			app.m_spotifyPlayerModel.DestroyPlayerAndCloseFile();
	}
}
