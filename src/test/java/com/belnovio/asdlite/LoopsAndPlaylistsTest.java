/*
 * Robolectric tests for stored loops (ManageLoopsActivity) and playlists (AllPlaylistsActivity and
 * OnePlaylistActivity), reached through MainActivity's store and Lists buttons. Each screen is
 * built by hand from the intent the previous screen started, and results travel back with
 * receiveResult, so a test walks main screen, list of playlists, one playlist, file browser and
 * back. List contents are read straight from the adapters. Rows are tapped, deleted or dragged by
 * laying the window out at a fixed size and sending touch events to the row handles. The reopen
 * checks read what each screen kept after it was paused or destroyed.
 */
package com.belnovio.asdlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDLoop;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Stored loops and playlists, through the store and Lists buttons. */
public class LoopsAndPlaylistsTest extends AppTestSupport {

	@Test
	public void storedLoopsAreRenamedReorderedDeletedKeptPerFileAndApplied() throws Exception {
		ActivityController<MainActivity> m = startMainWith(writeWav("loops.wav", 8));
		PlayerModel player = app().m_playerModel;
		// Loop mode is switched on before any loop is stored.
		m.get().findViewById(R.id.buttonLoop).performClick();
		ActivityController<ManageLoopsActivity> c = openLoops(m);
		// Each press of the left button stores the current loop, and new loops are listed first,
		// so three presses give Loop 3, Loop 2, Loop 1. Loop 3 holds start 0.3.
		for (float start : new float[] { 0.1f, 0.2f, 0.3f }) {
			player.SetStartPosition(start);
			click(c.get(), R.id.buttonLeft);
		}
		assertEquals(Arrays.asList("Loop 3", "Loop 2", "Loop 1"), rows(c.get()));

		// The right button enters edit mode, where tapping a row opens the rename dialog instead
		// of applying the loop.
		click(c.get(), R.id.buttonRight);
		tapRow(c.get(), 0);
		rename("Chorus");
		// After the rename, the list reads Chorus, Loop 2, Loop 1. Moving row 0 to position 2 then
		// gives Loop 2, Loop 1, Chorus.
		drag(c.get(), 0, 2);
		assertEquals(Arrays.asList("Loop 2", "Loop 1", "Chorus"), rows(c.get()));
		// Press and release on row 0's delete handle removes Loop 2 without asking, leaving Loop 1
		// and Chorus.
		touch(c.get(), 0, R.id.ImageViewDelete, 0);
		// The loops screen is paused and the main screen resumed before the loops screen is
		// destroyed, and the reopen below must still show the edited list.
		c.pause();
		m.resume();
		c.stop().destroy();

		c = openLoops(m);
		assertEquals(Arrays.asList("Loop 1", "Chorus"), rows(c.get()));
		// The start is reset first, so that applying Chorus visibly restores the 0.3 it was stored
		// with. Applying a loop also closes the loops screen.
		player.SetStartPosition(0f);
		tapRow(c.get(), 1);
		assertEquals(0.3f, player.GetStartPosition(), 1e-4f);
		assertTrue(c.get().isFinishing());
		c.pause();
		m.resume();

		// Stored loops belong to one file, so a different file opens with an empty list.
		m.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeWav("other.wav", 8))));
		m.get().findViewById(R.id.buttonLoop).performClick();
		assertEquals(0, rows(openLoops(m).get()).size());
	}

	@Test
	public void defaultLoopComesBackOnReopenAndNextStart() throws Exception {
		File verse = writeWav("verse.wav", 8), bridge = writeWav("bridge.wav", 8);
		ActivityController<MainActivity> c = startMainWith(verse);
		PlayerModel player = app().m_playerModel;
		c.get().findViewById(R.id.buttonLoop).performClick();
		// Moving the start slider with loop mode on makes 0.5 the file's default loop start.
		player.SetStartSliderAction(0.5f, false);

		// Opening another file switches looping off, and opening the first file again must bring
		// back both loop mode and start 0.5.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(bridge)));
		assertFalse(player.GetLoopOn());
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(verse)));
		assertTrue(player.GetLoopOn());
		assertEquals(0.5f, player.GetStartPosition(), 1e-4f);

		player.SetStartSliderAction(0.25f, false);
		// After the screen is destroyed, the player is cleared by hand. The fresh start must
		// therefore reload the last file and its default loop from what was kept, this time with
		// start 0.25.
		c.pause().stop().destroy();
		player.SetLoopOn(false);
		player.SetStartPosition(0f);
		player.CloseFile();
		startMain();
		assertEquals(verse.getPath(), player.GetPathAsString());
		assertTrue(player.GetLoopOn());
		assertEquals(0.25f, player.GetStartPosition(), 1e-4f);
	}

	@Test
	public void playlistIsMadeFilledPlayedAndReopened() throws Exception {
		File wav = writeWav("tune.wav", 4);
		grantStorage();
		MainActivity main = startMain().get();
		IntentForResult toLists = openLists(main);
		ActivityController<AllPlaylistsActivity> lists = Robolectric.buildActivity(AllPlaylistsActivity.class, toLists.intent).setup();
		// A new list screen shows only the two built-in lists.
		assertEquals(Arrays.asList("\"My Spotify Playlists\"", "\"My Recent Files\""), rows(lists.get()));
		// The help page's extra tells the screens apart: 3 for the list of playlists, 4 for a
		// single playlist.
		assertEquals(3L, helpPage(lists.get()));
		// Left adds a new playlist at row 2. Right enters edit mode so the tap renames it, and the
		// second Right leaves edit mode so the next tap opens it.
		click(lists.get(), R.id.buttonLeft);
		click(lists.get(), R.id.buttonRight);
		tapRow(lists.get(), 2);
		rename("Practice");
		click(lists.get(), R.id.buttonRight);
		tapRow(lists.get(), 2);
		IntentForResult toOne = shadowOf(lists.get()).getNextStartedActivityForResult();
		lists.pause();

		ActivityController<OnePlaylistActivity> one = Robolectric.buildActivity(OnePlaylistActivity.class, toOne.intent).setup();
		assertEquals("Practice", one.get().getTitle().toString());
		assertEquals(4L, helpPage(one.get()));
		click(one.get(), R.id.buttonLeft);
		IntentForResult toBrowser = shadowOf(one.get()).getNextStartedActivityForResult();
		// Plays the file browser's part by returning the file's URI to the playlist, which must
		// add the file as a track.
		shadowOf(one.get()).receiveResult(toBrowser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
		assertEquals(Arrays.asList("tune.wav"), rows(one.get()));
		// Tapping a track returns it as the playlist screen's result. The test passes that result
		// up by hand to the list screen, which must finish, and then on to the main screen, which
		// must open the file.
		tapRow(one.get(), 0);
		Intent track = shadowOf(one.get()).getResultIntent();
		one.pause().stop().destroy();
		shadowOf(lists.get()).receiveResult(toOne.intent, Activity.RESULT_OK, track);
		assertTrue(lists.get().isFinishing());
		shadowOf(main).receiveResult(toLists.intent, Activity.RESULT_OK, shadowOf(lists.get()).getResultIntent());
		lists.stop().destroy();

		assertEquals(wav.getPath(), app().m_playerModel.GetPathAsString());
		assertEquals("tune.wav", ((TextView) main.findViewById(R.id.textViewSongTitle)).getText().toString());
		// With a playlist last used, the Lists button starts two screens, the single playlist and
		// the list of playlists. The playlist screen must get the same playlist id as before.
		main.findViewById(R.id.buttonLists).performClick();
		Intent back = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(OnePlaylistActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(AllPlaylistsActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals(toOne.intent.getStringExtra("PlaylistID_String"), back.getStringExtra("PlaylistID_String"));
		assertEquals(Arrays.asList("tune.wav"), recentFiles(main));
	}

	@Test
	public void playlistTracksReorderedAndRemovedInEditModeStaySoAfterReopening() throws Exception {
		grantStorage();
		// Three files are added in order a, b, c. Moving row 0 to row 2 gives b, c, a, and
		// deleting row 0 leaves c, a.
		File a = writeWav("a.wav", 1), b = writeWav("b.wav", 1), c = writeWav("c.wav", 1);
		ActivityController<AllPlaylistsActivity> lists = Robolectric.buildActivity(AllPlaylistsActivity.class).setup();
		click(lists.get(), R.id.buttonLeft);
		tapRow(lists.get(), 2);
		Intent toOne = shadowOf(lists.get()).getNextStartedActivityForResult().intent;
		lists.pause();
		ActivityController<OnePlaylistActivity> one = Robolectric.buildActivity(OnePlaylistActivity.class, toOne).setup();
		for (File f : new File[] { a, b, c }) {
			click(one.get(), R.id.buttonLeft);
			Intent toBrowser = shadowOf(one.get()).getNextStartedActivityForResult().intent;
			shadowOf(one.get()).receiveResult(toBrowser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		}
		click(one.get(), R.id.buttonRight);
		drag(one.get(), 0, 2);
		touch(one.get(), 0, R.id.ImageViewDelete, 0);
		assertEquals(Arrays.asList("c.wav", "a.wav"), rows(one.get()));
		one.pause().stop().destroy();

		// Reopening from the same intent must show the saved order, and tapping row 0 must return
		// c's URI.
		OnePlaylistActivity again = Robolectric.buildActivity(OnePlaylistActivity.class, toOne).setup().get();
		assertEquals(Arrays.asList("c.wav", "a.wav"), rows(again));
		tapRow(again, 0);
		assertEquals(Uri.fromFile(c), shadowOf(again).getResultIntent().getData());
	}

	@Test
	public void playlistScreenStartedWithoutExtrasOpensEmpty() {
		OnePlaylistActivity one = Robolectric.buildActivity(OnePlaylistActivity.class).setup().get();
		assertFalse(one.isFinishing());
		assertTrue(rows(one).isEmpty());
	}

	@Test
	public void deletingAPlaylistAsksFirst() {
		ActivityController<AllPlaylistsActivity> c = Robolectric.buildActivity(AllPlaylistsActivity.class).setup();
		click(c.get(), R.id.buttonLeft);
		click(c.get(), R.id.buttonRight);
		// Deleting a playlist opens a confirmation. NO must keep all three rows, and YES must
		// remove the row so that a reopened screen shows only the built-in lists.
		touch(c.get(), 2, R.id.ImageViewDelete, 2);
		answer("NO");
		assertEquals(3, rows(c.get()).size());
		touch(c.get(), 2, R.id.ImageViewDelete, 2);
		answer("YES");
		c.pause().stop().destroy();
		c = Robolectric.buildActivity(AllPlaylistsActivity.class).setup();
		assertEquals(Arrays.asList("\"My Spotify Playlists\"", "\"My Recent Files\""), rows(c.get()));
	}

	@Test
	public void newLoopNumberFollowsTheCountSkippingNamesInUse() throws Exception {
		ActivityController<MainActivity> m = startMainWith(writeWav("names.wav", 8));
		m.get().findViewById(R.id.buttonLoop).performClick();
		ManageLoopsActivity loops = openLoops(m).get();
		// Three stores, then in edit mode the delete on row 2 removes Loop 1, leaving Loop 3 and
		// Loop 2. With two loops the next name would be Loop 3, which is in use, so the store
		// after leaving edit mode must produce Loop 4.
		for (int i = 0; i < 3; i++)
			click(loops, R.id.buttonLeft);
		click(loops, R.id.buttonRight);
		touch(loops, 2, R.id.ImageViewDelete, 2);
		click(loops, R.id.buttonRight);
		click(loops, R.id.buttonLeft);
		assertEquals(Arrays.asList("Loop 4", "Loop 3", "Loop 2"), rows(loops));
	}

	@Test
	public void builtInListsCannotBeRenamedAndSpotifyOnlyWhenEnabled() {
		ActivityController<AllPlaylistsActivity> c = Robolectric.buildActivity(AllPlaylistsActivity.class).setup();
		click(c.get(), R.id.buttonLeft);
		click(c.get(), R.id.buttonRight);
		// In edit mode, tapping the two built-in rows must open no rename dialog, while the user
		// playlist at row 2 does.
		for (int row = 0; row < 2; row++) {
			ShadowAlertDialog.reset();
			tapRow(c.get(), row);
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
		}
		tapRow(c.get(), 2);
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		c.pause().stop().destroy();

		// With the flag off, the first built-in list is left out, and the playlist made above must
		// still be listed.
		AmazingApplication.bSpotifyEnabled = false;
		assertEquals(Arrays.asList("\"My Recent Files\"", "New playlist"),
				rows(Robolectric.buildActivity(AllPlaylistsActivity.class).setup().get()));
	}

	@Test
	public void recentFilesListEachFileOnceNewestFirst() throws Exception {
		File a = writeWav("a.wav", 2), b = writeWav("b.wav", 2);
		Robolectric.buildActivity(AllPlaylistsActivity.class).setup().pause();
		ActivityController<MainActivity> c = startMainWith(a);
		// Opening a, b, then a again must list a once, at the top.
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(b)));
		c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
		assertEquals(Arrays.asList("a.wav", "b.wav"), recentFiles(c.get()));
	}

	// ---- driving the screens

	/** The store button; the player pauses as the loops screen comes up. */
	private static ActivityController<ManageLoopsActivity> openLoops(ActivityController<MainActivity> m) {
		// Clearing first makes sure the intent read back is the one the store button started. The
		// main screen is then paused, as it would be once the loops screen covers it.
		shadowOf(m.get()).clearNextStartedActivities();
		m.get().findViewById(R.id.buttonStoreLoop).performClick();
		Intent intent = shadowOf(m.get()).getNextStartedActivity();
		m.pause();
		return Robolectric.buildActivity(ManageLoopsActivity.class, intent).setup();
	}

	private static IntentForResult openLists(MainActivity main) {
		shadowOf(main).clearNextStartedActivities();
		main.findViewById(R.id.buttonLists).performClick();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** The names in "My Recent Files", reached from the Lists button. */
	private static List<String> recentFiles(MainActivity main) {
		// Finds the recent-files row by its name rather than by position, because the built-in
		// rows depend on a flag.
		ActivityController<AllPlaylistsActivity> lists = Robolectric.buildActivity(AllPlaylistsActivity.class, openLists(main).intent).setup();
		tapRow(lists.get(), rows(lists.get()).indexOf("\"My Recent Files\""));
		Intent intent = shadowOf(lists.get()).getNextStartedActivityForResult().intent;
		lists.pause();
		return rows(Robolectric.buildActivity(OnePlaylistActivity.class, intent).setup().get());
	}

	private static long helpPage(Activity activity) {
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// Gives -1 when the help intent has no such extra.
		return intent.getLongExtra("Is_Web_View_Intent_String", -1);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Loop screens hold ASDLoop items and playlist screens hold strings, so both kinds are turned
	 * into display names.
	 */
	private static List<String> rows(ListActivity activity) {
		ListAdapter adapter = activity.getListAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof ASDLoop ? ((ASDLoop) item).getName() : (String) item);
		}
		return names;
	}

	/**
	 * Runs pending main-looper work, then measures and lays out the window at 480 by 1600. Without
	 * this the list has no child views to tap or touch, and getChildAt returns null.
	 */
	private static ListView layOut(ListActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 1600);
		return activity.getListView();
	}

	private static void tapRow(ListActivity activity, int row) {
		ListView list = layOut(activity);
		// The row number is passed as both position and id.
		list.performItemClick(list.getChildAt(row), row, row);
	}

	/** Presses the handle of one row and lets go over another row. */
	private static void touch(ListActivity activity, int row, int handleId, int toRow) {
		ListView list = layOut(activity);
		View handle = list.getChildAt(row).findViewById(handleId);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		list.offsetDescendantRectToMyCoords(handle, r);
		View target = list.getChildAt(toRow);
		// When the release row equals the press row, the finger does not move, which gives a tap
		// on the handle such as a delete. Otherwise it moves to the middle of the target row,
		// which gives a drag.
		int toY = toRow == row ? r.centerY() : target.getTop() + target.getHeight() / 2;
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		int[] ys = { r.centerY(), toY, toY };
		// Down, move and up are sent 1 ms apart, all at the handle's x, in the list's own
		// coordinates.
		for (int i = 0; i < 3; i++) {
			MotionEvent ev = MotionEvent.obtain(t, t + i, actions[i], r.centerX(), ys[i], 0);
			list.dispatchTouchEvent(ev);
			ev.recycle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void drag(ListActivity activity, int from, int to) {
		touch(activity, from, R.id.ImageViewMove, to);
	}

	/**
	 * Types the name into the latest dialog's text field and confirms with the positive button.
	 */
	private static void rename(String name) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void answer(String button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Presses the positive button if its label matches and the negative one otherwise, so any
		// label other than the positive one selects the negative button.
		int which = dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals(button)
				? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE;
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
