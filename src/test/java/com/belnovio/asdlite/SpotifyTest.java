/*
 * Robolectric tests that walk the Spotify screens: the lists screen's Spotify entry, the playlists
 * screen, a playlist's tracks and the settings dialog. No system back stack runs here, so helpers
 * find each started intent, build its screen by hand and hand results back with back(), the way a
 * finished screen's result returns to its caller. Sign-in goes through the started LoginActivity,
 * and fetched lists arrive asynchronously, so each step waits for a list count or for a dialog to
 * close. The tests share static state: the token and its expiry in SpotifyAuthentication,
 * SpotifyTracksActivity.searchType, AmazingApplication.allSpotifyTracks and the application's
 * player models.
 */
package com.belnovio.asdlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyPlayerModel;
import com.spotify.sdk.android.authentication.LoginActivity;
import com.spotify.sdk.android.player.PlaybackBitrate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kaaes.spotify.webapi.android.models.Track;

/** Spotify sign-in, playlists, tracks, a pick played by the main screen, and the Spotify settings. */
public class SpotifyTest extends AppTestSupport {

	@Test
	public void signInListsAccountPlaylistsAndRefreshListsThemOnceWithAllTracks() throws Exception {
		SpotifyPlaylistsActivity spotify = openSpotify(allPlaylists());
		// The two quoted names are the screen's own entries, listed before the account's
		// playlists.
		List<String> expected = Arrays.asList("\"My Recent Spotify Songs\"", "\"All My Spotify Playlist Files\"",
				"Songs (Your Music)", "Playlist One", "Playlist Two", "Playlist Three", "Long Playlist");
		assertEquals(expected, names(spotify));
		assertTrue(app().m_spotifyPlayerModel.IsLogedIn());

		spotify.findViewById(R.id.buttonLeft).performClick();
		// The left button opens WebViewActivity with the extra value 5.
		assertEquals(5L, next(spotify, WebViewActivity.class).getLongExtra("Is_Web_View_Intent_String", 0));

		// Refresh starts a new sign-in before it fetches again.
		spotify.findViewById(R.id.buttonRight).performClick();
		signIn(spotify);
		// After the refresh the list matches the one before it, with nothing listed twice.
		assertEquals(expected, names(spotify));
		// after the refresh, all tracks are every playlist's and saved track once, sorted by name
		SpotifyTracksActivity all = openList(spotify, "\"All My Spotify Playlist Files\"");
		assertEquals(Arrays.asList("Track Eight", "Track Five", "Track Four", "Track One", "Track Seven",
				"Track Six", "Track Three", "Track Two"), names(all));
		// fast scroll to "F", where no name starts, lands on the next entry: the first "T"
		assertEquals(0, ((SectionIndexer) all.getListAdapter()).getPositionForSection(5));
	}

	@Test
	public void doubleTappedRefreshListsPlaylistsAndTracksOnce() throws Exception {
		SpotifyPlaylistsActivity spotify = openSpotify(allPlaylists());
		// Taken from the first listing, so the checks below only compare refreshed lists with it.
		List<String> expected = names(spotify);
		refreshTwice(spotify);
		assertEquals(expected, names(spotify));

		SpotifyTracksActivity tracks = openList(spotify, "Playlist One");
		refreshTwice(tracks);
		// Playlist One has 5 tracks, and two quick refreshes still list them only once.
		assertEquals(5, names(tracks).size());
	}

	@Test
	public void pickedTrackOpensOnMainScreenPlaysAndFillsRecentSongs() throws Exception {
		grantStorage();
		MainActivity main = startMain().get();
		main.findViewById(R.id.buttonLists).performClick();
		AllPlaylistsActivity all = open(main, AllPlaylistsActivity.class);
		SpotifyPlaylistsActivity spotify = openSpotify(all);
		SpotifyTracksActivity tracks = openList(spotify, "Playlist One");
		assertEquals(5, names(tracks).size());

		// The left button shows the search field.
		tracks.findViewById(R.id.buttonLeft).performClick();
		((EditText) tracks.findViewById(R.id.mySearchEditTextView)).setText("five");
		// "five" finds "Track Five", so the filter ignores case.
		assertEquals(Arrays.asList("Track Five"), names(tracks));
		click(tracks, "Track Five");
		// The results go back up the chain in order until the main screen has the pick.
		back(spotify, tracks);
		back(all, spotify);
		back(main, all);

		// The track opens on the main screen asynchronously after the result arrives.
		waitUntil("the track open on the main screen", () -> app().m_playerModel.IsOpen(), 5000);
		assertEquals("Track Five - Album Z - Artist C", ((TextView) main.findViewById(R.id.textViewSongTitle)).getText().toString());
		assertEquals(197.5f, app().m_playerModel.GetTotalPlayingTime(), 0.01f);
		main.findViewById(R.id.buttonPlayStop).performClick();
		// The position is a fraction of 197.5 s, so this waits until more than 0.3 s has played.
		waitUntil("0.3 s played", () -> app().m_playerModel.GetCurrentPosition() * 197.5f > 0.3f, 5000);
		assertTrue(app().m_playerModel.IsPlaying());

		// Lists again leads back to the playlist; its Spotify screen lists the song as recent
		main.findViewById(R.id.buttonLists).performClick();
		// With a Spotify track open, Lists goes to that track's playlist screen, identified by its
		// playlist id.
		assertEquals("user_a/pl1", next(main, SpotifyTracksActivity.class).getStringExtra("PlaylistID_String"));
		SpotifyPlaylistsActivity again = open(main, SpotifyPlaylistsActivity.class);
		waitUntil("the playlists listed", () -> again.getListAdapter().getCount() > 0, 5000);
		assertEquals(Arrays.asList("Track Five"), names(openList(again, "\"My Recent Spotify Songs\"")));
	}

	@Test
	public void savedSongsListTheAccountsSavedTracks() throws Exception {
		// Saved tracks keep the account's order rather than sorting by name, unlike the all-tracks
		// list.
		assertEquals(Arrays.asList("Track One", "Track Three", "Track Five", "Track Seven", "Track Eight"),
				names(openList(openSpotify(allPlaylists()), "Songs (Your Music)")));
	}

	@Test
	public void settingsDialogDisablesSetsBitrateAndSearchAndLogsOut() throws Exception {
		openSpotify(allPlaylists());
		SpotifyPlayerModel model = app().m_spotifyPlayerModel;
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class).setup().get();
		PreferenceScreen screen = prefs.getPreferenceScreen();
		ListAdapter rows = screen.getRootAdapter();
		// The dialog preference is found by row index in the root adapter, and that row is clicked
		// to open the dialog.
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == screen.findPreference("SpotifyDialogPreferenceDialogPreferenceKey"))
				prefs.getListView().performItemClick(null, i, i);
		Dialog dialog = ShadowDialog.getLatestDialog();

		dialog.findViewById(R.id.radio_spt_quality_high).performClick();
		dialog.findViewById(R.id.checkboxTitle).performClick();
		dialog.findViewById(R.id.checkboxEnableSpotify).performClick();
		assertEquals(PlaybackBitrate.BITRATE_HIGH, model.GetPlaybackBitrate());
		// After the title checkbox is clicked, only the artist and album flags remain set, so the
		// click cleared the title flag.
		assertEquals(SpotifyTracksActivity.SearchType.ARTIST.value | SpotifyTracksActivity.SearchType.ALBUM.value,
				SpotifyTracksActivity.searchType);
		SharedPreferences saved = PreferenceManager.getDefaultSharedPreferences(app());
		assertEquals(PlaybackBitrate.BITRATE_HIGH.ordinal(), saved.getInt("spotifyBitrate", -1));
		assertEquals(SpotifyTracksActivity.searchType, saved.getInt("spotifySearchSetting", -1));
		// Unchecking Enable Spotify is saved, and the lists screen then leaves out its Spotify
		// entry.
		assertFalse(saved.getBoolean("spotifySupportKey", true));
		assertFalse(names(allPlaylists()).contains("\"My Spotify Playlists\""));

		dialog.findViewById(R.id.buttonLogout).performClick();
		// Gives logging out 40 ms to complete before the checks.
		runFor(40);
		assertFalse(model.IsLogedIn());
		assertFalse(SpotifyAuthentication.IsTokenValid());
		assertEquals("Player has been logged out from Spotify.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPlaylistIsPagedToItsLastPage() throws Exception {
		// 105 tracks listed means every page of the playlist was fetched.
		assertEquals(105, names(openList(openSpotify(allPlaylists()), "Long Playlist")).size());
	}

	@Test
	public void searchMatchesOnlyTheFieldsItsFlagsSelect() throws Exception {
		SpotifyTracksActivity tracks = openList(openSpotify(allPlaylists()), "Playlist One");
		tracks.findViewById(R.id.buttonLeft).performClick();
		EditText field = tracks.findViewById(R.id.mySearchEditTextView);

		// Title only: "Album Y" matches no title, while "three" matches one title with any case.
		SpotifyTracksActivity.searchType = SpotifyTracksActivity.SearchType.TITLE.value;
		field.setText("Album Y");
		assertEquals(new ArrayList<String>(), names(tracks));
		field.setText("three");
		assertEquals(Arrays.asList("Track Three"), names(tracks));

		SpotifyTracksActivity.searchType = SpotifyTracksActivity.SearchType.ALBUM.value;
		// Album only, with any case: Album Y holds tracks Three and Four.
		field.setText("ALBUM Y");
		assertEquals(Arrays.asList("Track Three", "Track Four"), names(tracks));

		SpotifyTracksActivity.searchType = SpotifyTracksActivity.SearchType.ARTIST.value;
		field.setText("artist a");
		assertEquals(Arrays.asList("Track One", "Track Two"), names(tracks));

		// A second tap on the left button leaves search, and all 5 tracks show again.
		tracks.findViewById(R.id.buttonLeft).performClick();
		assertEquals(5, names(tracks).size());
	}

	@Test
	public void expiredTokenMakesAPlaylistSignInBeforeFetching() throws Exception {
		SpotifyPlaylistsActivity spotify = openSpotify(allPlaylists());
		// The expiry is set 1 s in the past, so the token counts as expired.
		Field expiry = SpotifyAuthentication.class.getDeclaredField("m_sessionExpirationTimeMS");
		expiry.setAccessible(true);
		expiry.set(null, System.currentTimeMillis() - 1000);

		click(spotify, "Playlist One");
		SpotifyTracksActivity tracks = open(spotify, SpotifyTracksActivity.class);
		// The tracks screen, not the playlists screen, starts the new sign-in before it fetches.
		signIn(tracks);
		assertEquals(5, names(tracks).size());
		assertTrue(SpotifyAuthentication.IsTokenValid());
	}

	@Test
	public void refusedTokenClosesEachSpotifyScreenInsteadOfListingItEmpty() throws Exception {
		SpotifyPlaylistsActivity spotify = openSpotify(allPlaylists());
		SpotifyAuthentication.token = ""; // not expired, but every request is now refused
		for (String name : Arrays.asList("Playlist One", "\"All My Spotify Playlist Files\"")) {
			click(spotify, name);
			closesEmpty(open(spotify, SpotifyTracksActivity.class));
		}
		// The failed fetch of all tracks stores nothing in the shared cache.
		assertNull(AmazingApplication.allSpotifyTracks);
		AllPlaylistsActivity all = allPlaylists();
		click(all, "\"My Spotify Playlists\"");
		closesEmpty(open(all, SpotifyPlaylistsActivity.class));
	}

	@Test
	public void allTracksOfAnAccountWithoutPlaylistsAreItsSavedTracks() throws Exception {
		SpotifyPlaylistsActivity spotify = openSpotify(allPlaylists());
		// the intent the playlists screen sends for "All" when the account has no playlists
		Bundle playlists = new Bundle();
		// An empty list of playlist ids, so only saved tracks can be collected.
		playlists.putSerializable("objects", new ArrayList<String>());
		Intent intent = new Intent(spotify, SpotifyTracksActivity.class)
				.putExtra("PlaylistID_String", "All_Spotify_Tracks_Fake_Identifier").putExtra("extra", playlists);
		SpotifyTracksActivity tracks = Robolectric.buildActivity(SpotifyTracksActivity.class, intent).setup().get();
		waitUntil("the tracks listed", () -> tracks.getListAdapter().getCount() > 0, 5000);
		// The five saved tracks, sorted by name here.
		assertEquals(Arrays.asList("Track Eight", "Track Five", "Track One", "Track Seven", "Track Three"), names(tracks));
	}

	/** Waits for the screen to close on its failed fetch, with its spinner gone and nothing listed. */
	private static void closesEmpty(ListActivity activity) throws InterruptedException {
		// A failed fetch is expected to close the screen, with its progress dialog gone and
		// nothing listed.
		waitUntil("the screen closed", activity::isFinishing, 5000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(0, activity.getListAdapter().getCount());
	}

	private AllPlaylistsActivity allPlaylists() {
		// A new lists screen each call, so it reflects the current settings.
		return Robolectric.buildActivity(AllPlaylistsActivity.class).setup().get();
	}

	/** Taps the Spotify entry of the lists screen and signs in; returns once the playlists are listed. */
	private static SpotifyPlaylistsActivity openSpotify(AllPlaylistsActivity all) throws InterruptedException {
		click(all, "\"My Spotify Playlists\"");
		SpotifyPlaylistsActivity spotify = open(all, SpotifyPlaylistsActivity.class);
		// Returns only after the playlists have been fetched and listed.
		signIn(spotify);
		return spotify;
	}

	/** Runs the sign-in screen the activity started and waits for its list to fill again. */
	private static void signIn(ListActivity activity) throws InterruptedException {
		back(activity, open(activity, LoginActivity.class));
		// A signed-in screen fetches again, so its list empties and fills again; the wait ends
		// once it has entries.
		waitUntil("the list filled after sign-in", () -> activity.getListAdapter().getCount() > 0, 5000);
	}

	/** Taps Refresh twice before the sign-in screen shows, returns both sign-ins and waits for both fetches. */
	private static void refreshTwice(ListActivity activity) throws InterruptedException {
		activity.findViewById(R.id.buttonRight).performClick();
		activity.findViewById(R.id.buttonRight).performClick();
		// Each tap started its own sign-in screen, taken here in the order they were started.
		LoginActivity first = open(activity, LoginActivity.class), second = open(activity, LoginActivity.class);
		back(activity, first);
		back(activity, second);
		// the two fetches run one after the other; the second one's progress dialog closes last
		waitUntil("both fetches back", () -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
	}

	private static SpotifyTracksActivity openList(SpotifyPlaylistsActivity spotify, String name) throws InterruptedException {
		click(spotify, name);
		SpotifyTracksActivity tracks = open(spotify, SpotifyTracksActivity.class);
		// The tracks are fetched after the screen opens, so this waits until at least one is
		// listed.
		waitUntil("the tracks listed", () -> tracks.getListAdapter().getCount() > 0, 5000);
		return tracks;
	}

	private static List<String> names(ListActivity activity) {
		List<String> names = new ArrayList<>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Tracks give their names; any other item must be a String, otherwise the cast throws
			// ClassCastException.
			names.add(item instanceof Track ? ((Track) item).name : (String) item);
		}
		return names;
	}

	private static void click(ListActivity activity, String name) {
		int position = names(activity).indexOf(name);
		// The message names the missing entry when the assert fails.
		assertTrue(name, position >= 0);
		activity.getListView().performItemClick(null, position, position);
	}

	/** The latest not yet taken activity of this class started from the given one (later ones of other classes are passed over). */
	private static Intent next(Activity from, Class<?> cls) {
		Intent intent;
		// Intents for other classes are taken and dropped. Null, when none is left, fails the
		// assert below.
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && !intent.getComponent().getClassName().equals(cls.getName()));
		assertNotNull(cls.getSimpleName() + " not started", intent);
		return intent;
	}

	private static <T extends Activity> T open(Activity from, Class<T> cls) {
		// The screen is built from the intent that started it, as the system would do.
		return Robolectric.buildActivity(cls, next(from, cls)).setup().get();
	}

	/** Hands a finished screen's result to the screen that started it. */
	private static void back(Activity parent, Activity child) {
		// The child must have finished, since only a finished screen has a result to return. Its
		// own intent is passed as the request the parent is answering.
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

}
