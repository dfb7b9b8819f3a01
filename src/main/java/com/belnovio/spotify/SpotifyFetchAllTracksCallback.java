/*
 * Collects every playable track from a list of playlists, adds the user's saved tracks, and hands
 * the result to an OnSpotifyTracksLoaded callback. It caches the result in
 * AmazingApplication.allSpotifyTracks for later calls. The constructor either answers at once from
 * that cache, or shows a cancellable spinner and starts MyTask, whose background step reads the
 * user's ID and country and starts one paged request chain per playlist. Each chain appends tracks
 * to the shared mAllTracks and counts finished playlists in mNumListsHandled. When the count
 * reaches the number of playlists, SpotifyFetchSavedTracks is started with MyTask as its callback,
 * and its result completes the list. Cancelling the dialog sets m_bWillCancel, which stops further
 * pages and ends by finishing the presenting activity.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovio.asdlite.AmazingApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyCallback;
import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.ErrorDetails;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

import retrofit.client.Response;

public class SpotifyFetchAllTracksCallback extends SpotifyFetchBase implements DialogInterface.OnCancelListener {

    /**
     * Hosts the progress dialogs, and is finished when the fetch is cancelled or the profile
     * request fails.
     */
    Activity m_presentingActivity;

    /**
     * Each entry is a playlist ID or "userID/playlistID"; one request chain is started per entry.
     */
    ArrayList<String> mAllUserPlaylistsID;
    private OnSpotifyTracksLoaded mCallBack;
    private SpotifyService mSpotifyService;
    private String mGetMeIDString;
    String mToken; // Passed on to SpotifyFetchSavedTracks
    private String mUserCountry = null;

    /**
     * The list being filled; it may be the same object as the cached
     * AmazingApplication.allSpotifyTracks, which the constructor clears in place when refetching.
     */
    private List<Track> mAllTracks = null;

    private static final String logtag = "SPTFetchAllTracksCB";

    public SpotifyFetchAllTracksCallback(Activity presentingActivity, String token, ArrayList<String> allUserPlaylistsID, OnSpotifyTracksLoaded callBack, boolean bForceRefetch) {
        m_presentingActivity = presentingActivity;
        mAllUserPlaylistsID = allUserPlaylistsID;
        mCallBack = callBack;
        mToken = token;

        // With a cache and no forced refetch, the callback gets the cached list synchronously,
        // before the constructor returns, and no dialog or task is created.
        if (AmazingApplication.allSpotifyTracks == null) {
            mAllTracks = new ArrayList<>();
        }
        else {
            mAllTracks = AmazingApplication.allSpotifyTracks;
            if (bForceRefetch) {
                mAllTracks.clear();
            } else {
                mCallBack.onTracksLoaded(mAllTracks);
                return;
            }
        }
        // The list is cached again only once complete, in onTracksLoaded, so a failed or
        // cancelled fetch leaves no partial list to be reused.
        AmazingApplication.allSpotifyTracks = null;

        mProgressDialog = new ProgressDialog(m_presentingActivity);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(this);

        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(token);

        mSpotifyService = api.getService();

        mStartTimeMS = System.currentTimeMillis();

        new MyTask().execute("");
    }

    /**
     * Replaced by a non-cancelable dialog once a cancel is being cleaned up, so later dismiss
     * calls reach whichever dialog is current.
     */
    ProgressDialog mProgressDialog = null;
    long mStartTimeMS = 0;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only sets the flag; requests already sent still complete and are counted, so the cleanup
        // in the page callbacks can run.
        m_bWillCancel = true;
    }

    // Params, Progress, Result
    private class MyTask extends AsyncTask<String, Integer, List<Track>> implements OnSpotifyTracksLoaded {

        /**
         * Counts every page item, including skipped ones, so the "Collected" message can be higher
         * than the number of tracks kept. mNumListsHandled counts playlists finished by success or
         * failure, and reaching the size of the playlist list is what triggers the final step.
         */
        int mCountCollectedSongs = 0;
        int mNumListsHandled = 0;
        boolean mbQuitDialogShown = false;

        /**
         * Requests one page of up to 100 tracks of playlist whatList, starting at offset, and
         * requests the next page from the success callback. One playlist's pages therefore arrive
         * one after another, while different playlists' chains are in flight at the same time.
         */
        void recursivelyCollectPartialPlaylistTracks(final int whatList, final int offset) {
            try {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("limit", "100");
                map.put("offset", Integer.toString(offset)); // offset of 0 means the starting 100 tracks
                if (mUserCountry != null) {
                    map.put("market", mUserCountry);
                }

                // An entry may be "user/playlist"; otherwise the playlist belongs to the current user
                String userID = mGetMeIDString;
                String playlistID = mAllUserPlaylistsID.get(whatList);

                String playlistEntry = mAllUserPlaylistsID.get(whatList);
                // E.g. "u1/p1" gives user "u1" and playlist "p1"; only the first slash splits.
                int userEndIndex = playlistEntry.indexOf("/");
                if (userEndIndex != -1) {
                    userID = playlistEntry.substring(0, userEndIndex);
                    playlistID = playlistEntry.substring(userEndIndex + 1);
                 }

                mSpotifyService.getPlaylistTracks(userID, playlistID, map, new SpotifyCallback<Pager<PlaylistTrack>>() {
                    @Override
                    public void success(Pager<PlaylistTrack> partialTrackList, Response response) {
                        try {
                            List<PlaylistTrack> items = partialTrackList.items;
                            // Counts all items in the page, including null, local and unplayable
                            // ones, so paging advances by the page size actually received.
                            int NumTracksCollected = 0;

                            for ( PlaylistTrack plt : items )
                            {
                                ++NumTracksCollected;

                                boolean bIsPlayable = true;
                                Track track = plt.track;
                                if (track != null) {
                                    // A null is_playable counts as playable; only an explicit
                                    // false excludes the track.
                                    if (track.is_playable != null) {
                                        bIsPlayable = track.is_playable;
                                    }
                                }

                                // Skip local, missing (removed) and unplayable tracks
                                if (!plt.is_local && bIsPlayable && track != null) {
                                    mAllTracks.add(plt.track);
                                }
                            }

                            mCountCollectedSongs += NumTracksCollected;

                            // The next offset is the current offset plus the items just received;
                            // an empty page ends the playlist even below its total.
                            if (!m_bWillCancel && (offset + NumTracksCollected) < partialTrackList.total && NumTracksCollected > 0) {
                                // More content, download
                                recursivelyCollectPartialPlaylistTracks(whatList, offset + NumTracksCollected);
                            } else {
                                // Reached when a playlist is complete or returned an empty page,
                                // or when a cancel has been requested.
                                mNumListsHandled++;
                                int numListsLeft = mAllUserPlaylistsID.size() - mNumListsHandled;

                                if (!m_bWillCancel) {
                                    String aString = String.format(Locale.getDefault(), "Collected %d songs.\n%d playlists left to download.\nPlease wait...",
                                            mCountCollectedSongs, numListsLeft);
                                    mProgressDialog.setMessage(aString);
                                } else {
                                    // The first playlist to finish after a cancel replaces the
                                    // dialog the user cancelled with one that cannot be cancelled;
                                    // later ones only update its message.
                                    if (!mbQuitDialogShown) {
                                        mbQuitDialogShown = true;

                                        // Show a non-cancelable dialog while cleaning up
                                        mProgressDialog = new ProgressDialog(m_presentingActivity);
                                        mProgressDialog.setCancelable(false);
                                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.show();
                                    }
                                    String aString = String.format(Locale.getDefault(), "Cleaning up %d files.\nPlease wait...", numListsLeft);
                                    mProgressDialog.setMessage(aString);
                                }

                                if (mNumListsHandled == mAllUserPlaylistsID.size()) {
                                    if (m_bWillCancel) {
                                        mProgressDialog.dismiss();

                                        mAllTracks = null;
                                        AmazingApplication.allSpotifyTracks = null;
                                        m_presentingActivity.finish();
                                    } else {
                                        if (mCallBack != null) {
                                            mProgressDialog.dismiss();

                                            // Hands over to the saved tracks;
                                            // MyTask.onTracksLoaded receives them and completes
                                            // the result.
                                            new SpotifyFetchSavedTracks(m_presentingActivity, mToken, MyTask.this);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(logtag, "mSpotifyService.getPlaylistTracks Exception " + e.getMessage());
                        }
                    }

                    @Override
                    public void failure(SpotifyError error) {
                        // A failed page still counts its playlist as handled, so the final step
                        // runs even when some playlists cannot be read; tracks from earlier pages
                        // of that playlist are kept.
                        mNumListsHandled++;
                        try {
                            // Any exception while reading the details is only logged, so the
                            // counting below still runs.
                            ErrorDetails ed = error.getErrorDetails();

                            // A 404 is not logged as an error
                            if (ed.status != 404) {
                                Log.e(logtag, "getPlaylistTracks failure " + error.getMessage());
                            }

                        } catch (Exception e) {
                            Log.e(logtag, "getPlaylistTracks failure Exception " + e.getMessage());
                        }

                        if (mNumListsHandled == mAllUserPlaylistsID.size()) {
                            if (m_bWillCancel) {
                                // A cancel closes the activity here too, as in success above
                                mProgressDialog.dismiss();
                                m_presentingActivity.finish();
                            } else if (mCallBack != null) {
                                mProgressDialog.dismiss();

                                new SpotifyFetchSavedTracks(m_presentingActivity, mToken, MyTask.this);
                            }
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(logtag, "recursivelyCollectPartialPlaylistTracks Exception " + e.getMessage());
            }
        }

        @Override
        protected List<Track> doInBackground(String... params) {
            mNumListsHandled = 0;

            try {
                // Both profile calls run synchronously on the background thread; a failure of
                // either goes to the catch below before any page is requested.
                SpotifyFetchAllTracksCallback.this.mGetMeIDString = mSpotifyService.getMe().id;

                mUserCountry = mSpotifyService.getMe().country;
                Log.d(logtag, "mUserCountry " + mUserCountry);

                // Only starts the first page of each playlist; the list is returned before the
                // pages arrive, and onPostExecute ignores it unless there are no playlists.
                for (int i = 0; i < mAllUserPlaylistsID.size(); ++i) {
                    recursivelyCollectPartialPlaylistTracks(i, 0 );
                }
                return mAllTracks;
            } catch ( Exception e ) {
                Log.e(logtag, "SpotifyFetchAllTracksCallback doInBackground Exception " + e.getMessage());
                // e.g. the profile request failed: no page was asked for, so end as a cancel does
                cancel(false);
            }
            return mAllTracks;
        }

        @Override
        protected void onCancelled() {
            // Runs on the main thread instead of onPostExecute after cancel(false) in
            // doInBackground.
            mProgressDialog.dismiss();
            m_presentingActivity.finish();
        }

        @Override
        protected void onPreExecute() {
            // Shows the dialog built in the constructor before the background work starts.
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(List<Track> tracks) {
            // With no playlists no page callback moves on to the saved tracks, so it is done here
            if (mAllUserPlaylistsID.isEmpty() && !m_bWillCancel && mCallBack != null) {
                mProgressDialog.dismiss();

                new SpotifyFetchSavedTracks(m_presentingActivity, mToken, MyTask.this);
            }
        }

        @Override
        public void onTracksLoaded(List<Track> spotifyTracks) {
            // Called when fetching the saved tracks are done.
            try {
                if (mCallBack != null) {
                    // Saved tracks are appended after the playlist tracks with no removal of
                    // duplicates, so a song that is both saved and in a playlist appears twice.
                    mAllTracks.addAll(spotifyTracks);
                    // Caching only here means a later non-forced fetch reuses exactly this
                    // completed list.
                    AmazingApplication.allSpotifyTracks = mAllTracks;
                    mCallBack.onTracksLoaded(mAllTracks);
                }
            } catch (Exception e) {
                Log.e(logtag, "SpotifyFetchAllTracksCallback() onTracksLoaded Exception " + e.getMessage());
            }
        }

    }
}
