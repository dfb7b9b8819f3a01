package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;

/**
 * Fetches every playlist of the logged-in user on a background task; the work starts from the
 * constructor, so building an instance is enough to begin it.
 */
public class SpotifyFetchAllUserPlaylists extends SpotifyFetchBase implements DialogInterface.OnCancelListener {
    private List<PlaylistSimple> mAllLists = null;
    private SpotifyService spotifyService;    // spotifyAPI
    ProgressDialog mProgressDialog = null;
    Activity m_presentingActivity = null;
    private OnSpotifyPlaylistsLoaded mCallBack = null;

    public SpotifyFetchAllUserPlaylists(Activity presentingActivity, String authToken, OnSpotifyPlaylistsLoaded cb)
    {
        super();
        m_presentingActivity = presentingActivity;
        mCallBack = cb;
        mAllLists = new ArrayList<PlaylistSimple>();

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

        // Started last so the dialog and service exist before onPreExecute and doInBackground use
        // them.
        new SpotifyFetchAllUserPlaylists.MyTask().execute("");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Only sets the flag; the task checks it after each page, so the page being fetched still
        // finishes.
        m_bWillCancel = true;
    }


    private class MyTask extends AsyncTask<String, Integer, List<PlaylistSimple>> {

        // This is a recursive method that will retrieve ALL playlists from a user. what a pain...
        private List<PlaylistSimple> RecursivelyGetPlaylists(List<PlaylistSimple> ListSoFar,  int offset)
        {
            // Pages of 50, each next offset equals the count gathered so far, e.g. total 120 gives
            // offsets 0, 50, 100.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("limit", "50");
            map.put("offset", Integer.toString(offset));
            // getMe() is called again on every page, so each page costs two requests.
            Pager<PlaylistSimple> pp = spotifyService.getPlaylists(spotifyService.getMe().id, map);
            List<PlaylistSimple> playlists = pp.items;
            for(PlaylistSimple pl : playlists)
            {
                ListSoFar.add(pl);
            }

            // Check for still running...
            if (m_bWillCancel == true) {
                // this will call onCancelled in UI Thread...
                cancel(false);
            }
            int gotSoFar = ListSoFar.size();
            int playlistsLeft = pp.total - gotSoFar;
            // Stops at pp.total, or at an empty page when a playlist was deleted during the fetch.
            if (playlistsLeft > 0 && !playlists.isEmpty())
            {
                if (!isCancelled()) {
                    int newOffset = ListSoFar.size();
                    ListSoFar = RecursivelyGetPlaylists(ListSoFar, newOffset);
                }
            }
            return ListSoFar;
        }

        @Override
        protected List<PlaylistSimple> doInBackground(String... strings) {
            try {
                mAllLists = RecursivelyGetPlaylists(mAllLists, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed request ends the task as a cancel does, so no partial list is delivered
                cancel(false);
            }
            return mAllLists;
        }

        // runs in UI thread
        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            // TODO: figure out how to deal with interruptions gracefully!
            try {
                mProgressDialog.dismiss();
                // Cancelling closes the presenting activity as well as the dialog.
                m_presentingActivity.finish();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute()
        {
            mProgressDialog.show();
        }

        @Override
        protected void onPostExecute(List<PlaylistSimple> lists) {
            try
            {
                mProgressDialog.dismiss();
                // Called on the UI thread with the complete list.
                if (mCallBack != null) mCallBack.onPlaylistsLoaded(lists); // calls callback!
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
