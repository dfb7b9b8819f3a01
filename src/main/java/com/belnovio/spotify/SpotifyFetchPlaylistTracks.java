package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

/**
 * Fetches all tracks of one playlist, keeping only playable, non-local tracks.
 */
public class SpotifyFetchPlaylistTracks extends SpotifyFetchBase implements DialogInterface.OnCancelListener {
    private static final String logtag = "SPTFetchPlaylistTracks";

    private SpotifyService mSpotifyService;    // spotifyAPI
    private String mUserCountry = null;
    private List<Track> mAllTracks = null;
    private int m_numTracksCollected = 0;
    private String m_userID;
    private String m_playlistID;
    ProgressDialog mProgressDialog = null;
    Activity m_presentingActivity = null;
    private OnSpotifyTracksLoaded mCallBack = null;

    public SpotifyFetchPlaylistTracks(Activity presentingActivity, String authToken, String userPlaylistID, OnSpotifyTracksLoaded cb)
    {
        super();
        m_presentingActivity = presentingActivity;
        mCallBack = cb;
        // Expects "userID/playlistID"; with no "/" indexOf returns -1 and substring throws, so the
        // constructor fails before the task starts.
        int i = userPlaylistID.indexOf("/"); // user playlist string looks like "userID/playlistID"
        m_userID = userPlaylistID.substring(0, i);
        m_playlistID =  userPlaylistID.substring(i+1); // skip the "/"
        mAllTracks = new ArrayList<Track>();

        // progress dialog...
        mProgressDialog = new ProgressDialog(m_presentingActivity);
        mProgressDialog.setCancelable(true); // cancelable
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(this);

        // Spotify service
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(authToken); // set spotify login
        mSpotifyService = api.getService(); // api interface for web service

        new SpotifyFetchPlaylistTracks.MyTask().execute("");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        m_bWillCancel = true;
    }

    private class MyTask extends AsyncTask<String, Integer, List<Track>> {

        // This is a recursive method that will retrieve ALL songs from a playlist
        private List<Track> RecursivelyGetPlaylistTracks(List<Track> ListSoFar, int offset)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("limit", "100"); // TODO: what are the best values here?
            map.put("offset", Integer.toString(offset));
            // Market is set only after doInBackground reads the user's country, so is_playable is
            // reported for that country.
            if (mUserCountry != null) map.put("market", mUserCountry);
            Pager<PlaylistTrack> pp = mSpotifyService.getPlaylistTracks(m_userID, m_playlistID, map);
            List<PlaylistTrack> tracks = pp.items;
            for (PlaylistTrack plt : tracks)
            {
                // Counts every item returned, including skipped ones, so the offset and remaining
                // count follow the playlist position, not the size of the kept list.
                m_numTracksCollected++;
                boolean bIsPlayable = true;
                Track track = plt.track;
                // A missing is_playable flag counts as playable.
                if ((track != null) && (track.is_playable != null))
                {
                    bIsPlayable = track.is_playable; // TODO: handle more restrictions?
                }
                // skip local files, missing (removed) tracks and tracks that can't be played
                if ((plt.is_local == false) && bIsPlayable && (track != null))
                {
                    ListSoFar.add(plt.track);
                }
            }
            // Check for still running...
            if (m_bWillCancel == true) {
                // this will call onCancelled in UI Thread...
                cancel(false);
            }
            // Compared with the server total, not with ListSoFar.size(), because filtered tracks
            // never enter the list; e.g. 230 items with 10 skipped still stop at 230.
            int tracksLeft = pp.total - m_numTracksCollected;
            // Stops at the total, or at an empty page when items were removed during the fetch.
            if (tracksLeft > 0 && !tracks.isEmpty())
            {
                if (!isCancelled()) {
                    // Sent before the next page, so the dialog shows progress only after the first
                    // page.
                    publishProgress(m_numTracksCollected, tracksLeft); // calls onProgressUpdate in GUI thread
                    int newOffset = m_numTracksCollected;
                    ListSoFar = RecursivelyGetPlaylistTracks(ListSoFar, newOffset);
                }
            }
            return ListSoFar;
        }

        // this code gets run in a background thread
        @Override
        protected List<Track> doInBackground(String... strings) {
            try {
                // find out what country user is in - this is good for most API calls and better be set!
                mUserCountry = mSpotifyService.getMe().country;

                mAllTracks = RecursivelyGetPlaylistTracks(mAllTracks, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed request ends the task as a cancel does, so no partial list is delivered
                cancel(false);
            }
            return  mAllTracks;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            int numSoFar = values[0];
            int numLeft = values[1];

            // this code will run in the GUI thread!
            String progresStr = "Collected %d songs.\n%d Songs left to download.\nPlease wait...";
            // Uses the default locale so the numbers are formatted for the user's region.
            String runStr = String.format(Locale.getDefault(), progresStr, numSoFar, numLeft);
            mProgressDialog.setMessage(runStr);
         }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // TODO: figure out how to deal with interruptions gracefully!
            try {
                mProgressDialog.dismiss();
                // Cancelling finishes the presenting activity too.
                m_presentingActivity.finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(logtag, "SpotifyFetchPlaylistTracks" + " onCancelled() Exception " + e.getMessage());
            }
        }

        @Override
        protected void onPreExecute()
        {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(List<Track> tracks) {
            try
            {
                mProgressDialog.dismiss();
                if (mCallBack != null) mCallBack.onTracksLoaded(tracks); // calls callback!
            }
            catch (Exception e) {
                e.printStackTrace();
                Log.e(logtag, "SpotifyFetchPlaylistTracks" + " onPostExecute() Exception " + e.getMessage());
            }
        }
    }

}
