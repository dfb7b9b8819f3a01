/*
 * Robolectric tests that drive MainActivity's options menu: exporting the open audio to MP3,
 * exporting and mailing it, when export is enabled, and the help, about, privacy, store and mail
 * items. Each test opens the main screen through the shared support class and clicks a menu item
 * through the activity shadow. It then checks what followed: the latest dialog, the next started
 * intent, the latest toast, or the exported file. Export runs off the main thread, so the tests
 * call waitForExport before they look at its results.
 */
package com.belnovio.asdlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.view.Window;
import android.webkit.WebView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

/** Export from the menu; the menu's pages and links. */
public class ExportMenuTest extends AppTestSupport {

	@Test
	public void exportAtHalfSpeedWritesMp3OfTheFreeQuarterThenACopy() throws Exception {
		MainActivity main = startMainWith(writeWav("export.wav", 8)).get();
		// The export's file name carries the speed as a percent of full speed, which is 100
		// divided by the stretch: 2.0 gives "50%" here, 4.0 gives "25%" below, and the default
		// gives "100%".
		app().m_playerModel.SetTimeStretch(2.0f);
		assertTrue(exportItem(main).isEnabled());

		shadowOf(main).clickMenuItem(R.id.menu_export_file);
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog must already be showing when the click returns, and it must be gone
		// once the export has finished.
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		waitForExport();
		assertFalse(progress.isShowing());

		File mp3 = exported("export 50%.mp3");
		byte[] head = new byte[3];
		try (FileInputStream in = new FileInputStream(mp3)) {
			assertEquals(3, in.read(head));
		}
		// An MP3 file starts either with a frame sync, which is 0xFF followed by a byte whose top
		// three bits are set, or with an ID3v2 tag whose first three bytes are "ID3".
		assertTrue("MP3 frame or ID3 tag", (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0
				|| new String(head, "ISO-8859-1").equals("ID3"));
		// The free quarter (2 s) at half speed is 4 s, at 128 kbit/s 16000 bytes a second.
		assertEquals(4.0, mp3.length() / 16000.0, 0.3);
		// The exported file must be handed to the media scanner so that media apps can find it.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(mp3.getPath()));

		// A second export at the same speed must not overwrite the first: the new name gets a "
		// copy 2" suffix.
		shadowOf(main).clickMenuItem(R.id.menu_export_file);
		waitForExport();
		assertTrue(exported("export 50% copy 2.mp3").isFile());
	}

	@Test
	public void cancelledExportLeavesNoFile() throws Exception {
		MainActivity main = startMainWith(writeWav("cancel.wav", 60)).get(); // 60 s of output: the cancel lands first
		app().m_playerModel.SetTimeStretch(4.0f);

		shadowOf(main).clickMenuItem(R.id.menu_export_file);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		// Cancelling the progress dialog must abort the export, so there is neither a file nor a
		// media-scanner entry under the expected name.
		progress.cancel();
		waitForExport();

		File mp3 = exported("cancel 25%.mp3");
		assertFalse(mp3.exists());
		assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(mp3.getPath()));
	}

	@Test
	public void exportAndMailAttachesTheExportedFile() throws Exception {
		MainActivity main = startMainWith(writeWav("mail.wav", 4)).get();
		shadowOf(main).clearNextStartedActivities();

		shadowOf(main).clickMenuItem(R.id.menu_export_and_mail_file);
		waitForExport();

		// Export-and-mail starts a chooser, and the ACTION_SEND inside it must carry the exported
		// file as its stream.
		Intent send = chooserTarget(shadowOf(main).getNextStartedActivity());
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File mp3 = exported("mail 100%.mp3");
		assertTrue(mp3.isFile());
		assertEquals(Uri.fromFile(mp3), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** Export needs a local file open and playback stopped; the engine refuses with no file. */
	@Test
	public void exportIsDisabledWithNoFileOrWhilePlayingAndFailsWithNoFile() throws Exception {
		MainActivity main = startMain().get();
		assertFalse(exportItem(main).isEnabled());
		assertFalse(optionsMenu(main).findItem(R.id.menu_export_and_mail_file).isEnabled());

		// The click reaches the handler even though the item is disabled, so this checks that the
		// export refuses: an alert appears and no export thread is left running.
		shadowOf(main).clickMenuItem(R.id.menu_export_file);
		assertEquals("Failed to initialize exporting.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertFalse(app().exportFile.m_bIsThreadRunning);

		main = startMainWith(writeWav("playing.wav", 4)).get();
		main.findViewById(R.id.buttonPlayStop).performClick();
		assertTrue(app().m_playerModel.IsPlaying());
		assertFalse(exportItem(main).isEnabled());
	}

	@Test
	public void helpAboutPrivacyStoreAndMailStartTheirIntents() {
		MainActivity main = startMain().get();
		shadowOf(main).clearNextStartedActivities();

		assertPage(main, R.id.menu_help, "Help", "AudioPlayerLiteHelp.htm");
		assertPage(main, R.id.menu_about, "About", "About.htm");

		shadowOf(main).clickMenuItem(R.id.menu_privacy_policy);
		Intent privacy = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertTrue(privacy.getData().toString().endsWith("privacy_policy.htm"));
		shadowOf(main).clickMenuItem(R.id.menu_asd_at_some_app_store);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("com.belnovio.asd", store.getData().getQueryParameter("id"));

		shadowOf(main).clickMenuItem(R.id.menu_send_mail);
		Intent mail = chooserTarget(shadowOf(main).getNextStartedActivity());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("androiddev@vendor.example", mail.getData().getSchemeSpecificPart());

		// From here on, startActivity fails for any intent that nothing resolves, so the privacy
		// link has no browser to open it and a toast must be shown instead.
		shadowOf(app()).checkActivities(true); // no browser installed
		shadowOf(main).clickMenuItem(R.id.menu_privacy_policy);
		assertEquals("Failed to open browser.", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Clicks the item, builds the WebViewActivity from the intent that the click started, and
	 * checks the page title and the asset URL that its WebView loaded.
	 */
	private static void assertPage(MainActivity main, int item, String title, String asset) {
		shadowOf(main).clickMenuItem(item);
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(title, page.getTitle().toString());
		assertEquals("file:///android_asset/" + asset,
				shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	/**
	 * Checks that the intent is a chooser and returns the intent it wraps, which is the one the
	 * tests inspect.
	 */
	private static Intent chooserTarget(Intent chooser) {
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	/**
	 * Builds a fresh menu and runs the panel create and prepare callbacks on it, so the items'
	 * enabled states reflect the player as it is at the time of the call.
	 */
	private static Menu optionsMenu(MainActivity main) {
		Menu menu = new MenuBuilder(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static android.view.MenuItem exportItem(MainActivity main) {
		return optionsMenu(main).findItem(R.id.menu_export_file);
	}
}
