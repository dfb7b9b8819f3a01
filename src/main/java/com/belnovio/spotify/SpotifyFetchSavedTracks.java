/*
 * Loads every track the signed-in user has saved, in pages of 50 on a background thread, while a
 * cancelable spinner shows a running count; the complete list then goes to the callback on the UI
 * thread. The constructor builds the dialog and the service and starts the task at once.
 * Cancelling the dialog only sets the shared flag; the worker checks it after each page and
 * cancels itself, which dismisses the dialog and finishes the presenting activity instead of
 * calling the callback. A failed request takes the same cancel path.
 */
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
import kaaes.spotify.webapi.android.models.SavedTrack;
import kaaes.spotify.webapi.android.models.Track;

public class SpotifyFetchSavedTracks extends SpotifyFetchBase implements DialogInterface.OnCancelListener {
    private static final String logtag = "SPTFetchSavedTracks";

    private SpotifyService spotifyService;    // spotifyAPI
    private List<Track> mAllTracks = null;
    /**
     * Counts every item received across pages; it gives both the next request offset and the
     * number still left.
     */
    private int m_numTracksCollected = 0;
    ProgressDialog mProgressDialog = null;
    Activity m_presentingActivity = null;
    private OnSpotifyTracksLoaded mCallBack = null;

    public SpotifyFetchSavedTracks(Activity presentingActivity, String authToken, OnSpotifyTracksLoaded cb)
    {
        super();
        m_presentingActivity = presentingActivity;
        mCallBack = cb;
        mAllTracks = new ArrayList<Track>();

        // progress dialog...
        mProgressDialog = new ProgressDialog(m_presentingActivity);
        mProgressDialog.setCancelable(true); // cancelable
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(this);

        // Spotify service
        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(authToken);
        spotifyService = api.getService();

        // Executing here makes onPreExecute show the dialog on the calling thread, so this object
        // has to be constructed on the UI thread.
        new SpotifyFetchSavedTracks.MyTask().execute("");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        Log.e(logtag, "onCancel");
        // Only sets the flag; the request in flight is not interrupted, so the cancel takes effect
        // once the current page returns.
        m_bWillCancel = true;
    }


    private class MyTask extends AsyncTask<String, Integer, List<Track>> {

        // This is a recursive method that will retrieve ALL saved tracks of the user
        private List<Track> RecursivelyGetSavedTracks(List<Track> ListSoFar, int offset)
        {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("limit", "50");
            map.put("offset", Integer.toString(offset));
            // Example: with a total of 120, requests go out at offsets 0, 50 and 100; after the
            // third page 120 are collected, 0 are left, and recursion stops.
            Pager<SavedTrack> pp = spotifyService.getMySavedTracks(map);
            List<SavedTrack> tracks = pp.items;
            for(SavedTrack st : tracks)
            {
                m_numTracksCollected++;
                // Items are added without filtering, so the count stays equal to the list size for
                // this run.
                ListSoFar.add(st.track);
             }

            // Check for still running...
            if (m_bWillCancel == true) {
                // this will call onCancelled in UI Thread...
                cancel(false);
            }
            // Stops at the server total, or at an empty page when the total changed during paging.
            int tracksLeft = pp.total - m_numTracksCollected;
            // The empty-page test stops endless recursion when the reported total stays above what
            // the server actually returns.
            if (tracksLeft > 0 && !tracks.isEmpty())
            {
                // The cancel(false) above makes this false, so a flagged cancel stops before the
                // next request; each page adds one nested call.
                if (!isCancelled()) {
                    publishProgress(m_numTracksCollected, tracksLeft); // calls onProgressUpdate in GUI thread
                    int newOffset = m_numTracksCollected;
                    ListSoFar = RecursivelyGetSavedTracks(ListSoFar, newOffset);
                }
            }
            return ListSoFar;
        }

        @Override
        protected List<Track> doInBackground(String... strings) {
            try {
                // An exception from any page, however deep, unwinds to here.
                mAllTracks = RecursivelyGetSavedTracks(mAllTracks, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed request ends the task as a cancel does, so no partial list is delivered
                cancel(false);
            }
            // After a cancel, this value goes to onCancelled rather than onPostExecute, so the
            // partial list is dropped.
            return  mAllTracks;
        }

        // will be called in UI thread. lets app user know work is in progress
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values arrive in the order publishProgress passed them: collected first, then left.
            int numSoFar = values[0];
            int numLeft = values[1];

            String progresStr = "Collected %d songs.\n%d Songs left to download.\nPlease wait...";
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
                // Closing the presenting screen means neither a cancelled nor a failed fetch ever
                // reaches the callback.
                m_presentingActivity.finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                Log.e(logtag, "SpotifyFetchSavedTracks" + " onCancelled() Exception " + e.getMessage());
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
                Log.e(logtag, "SpotifyFetchSavedTracks" + " onPostExecute() Exception " + e.getMessage());
            }
        }
    }

  }
