package com.belnovio.spotify;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import com.belnovio.asdlite.AllPlaylistsActivity;
import com.belnovio.asdlite.OnePlaylistActivity;
import com.belnovio.asdlite.OnePlaylistSQLiteHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kaaes.spotify.webapi.android.SpotifyApi;
import kaaes.spotify.webapi.android.SpotifyService;
import kaaes.spotify.webapi.android.models.Track;
import kaaes.spotify.webapi.android.models.Tracks;

/**
 * Looks up, in one request, the tracks whose IDs are stored in the local recent-tracks playlist.
 */
public class SpotifyFetchRecentTracks extends SpotifyFetchBase implements DialogInterface.OnCancelListener {
    private static final String logtag = "SPTFetchRecentTracks";

    private OnePlaylistSQLiteHelper mDBHelper;
    private SQLiteDatabase mDatabase;
    private SpotifyService spotifyService;    // spotifyAPI
    private List<Track> mAllTracks = null;
    ProgressDialog mProgressDialog = null;
    ArrayList<String> mTrackID;
    Activity m_presentingActivity = null;
    private OnSpotifyTracksLoaded mCallBack = null;

    public SpotifyFetchRecentTracks(Activity presentingActivity, String authToken, OnSpotifyTracksLoaded cb)
    {
        super();
        mCallBack = cb;
        m_presentingActivity = presentingActivity;

        mAllTracks = new ArrayList<Track>();    // our internal storage
        try {
            // Failures are only printed; mTrackID then stays null and doInBackground throws inside
            // its own catch, which ends the task as a cancel does.
            getDataBaseStuff();    // get the id's from  local playlist
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // progress dialog...
        mProgressDialog = new ProgressDialog(m_presentingActivity);
        mProgressDialog.setCancelable(true); // cancelable
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(this);

        SpotifyApi api = new SpotifyApi();
        api.setAccessToken(authToken);
        spotifyService = api.getService();

        new SpotifyFetchRecentTracks.MyTask().execute("");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        m_bWillCancel = true;
    }

    // will place all track IDs from local DB file in our internal storage
    private void getDataBaseStuff()
    {
        mDBHelper = new OnePlaylistSQLiteHelper(m_presentingActivity);
        // get reference to writable DB
        mDatabase = mDBHelper.getWritableDatabase();

        // The ID is joined into the WHERE clause as it is, with no quoting or selection arguments.
        String WHERE_ID_column = "internal_ID_string=" + AllPlaylistsActivity.mSpotifyRecentTracksIDString;
        Cursor cursor = mDatabase.query("playlists", OnePlaylistActivity.ALL_COLUMS,
                WHERE_ID_column, null, null, null, null);

        mTrackID = new ArrayList<String>(cursor.getCount());

        // iterate over rows of cursor and add the IDs to the list
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // the track ID is stored in the "path" column
            final String id = cursor.getString(cursor.getColumnIndex("path"));
            mTrackID.add(id);
            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        // The cursor is closed before the helper, and both only on the success path.
        mDBHelper.close();

        // we must reverse the array because we want newest added song at start of recent's list
        Collections.reverse(mTrackID);

    }


    // This class does the fetching from spotify. this code gets run in its own background thread!
    // needs to run in the background because its time consuming...


    private class MyTask extends AsyncTask<String, Integer, List<Track>> {

        @Override
        protected List<Track> doInBackground(String... strings) {
            try {
                // we call the get tracks version that will retrieve multiple tracks
                // limited to 50 track IDs per request!
                int numFiles = Math.min(50, mTrackID.size());
                String IDs = "";

                // create comma separated list of Track ID's
                for (int i = 0; i < numFiles; i++) {
                    // Builds e.g. "a,b,c" with commas only between IDs.
                    if (i > 0) IDs = IDs + "," ;
                    IDs = IDs + mTrackID.get(i);
                }

                // we now use the spotify API to fetch the tracks. hopefully they all exist...
                if (numFiles > 0) {
                    Tracks tracks = spotifyService.getTracks(IDs);
                    // IDs the server cannot resolve come back as null entries, which are left out.
                    tracks.tracks.removeAll(Collections.singleton(null));
                    mAllTracks.addAll(tracks.tracks); // copy the new stuff into our global storage
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // A failed read or request is not delivered as an empty list
                cancel(false);
            }

            // Checked only after the single request, so cancelling cannot shorten it, only stop
            // the callback.
            if (m_bWillCancel == true) {
                // this will call onCancelled in UI Thread...
                cancel(false);
            }

            return mAllTracks;
        }

        // runs in UI thread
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
                Log.e(logtag, "SpotifyFetchRecentTracks" + " onCancelled() Exception " + e.getMessage());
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
                Log.e(logtag, "SpotifyFetchRecentTracks" + " onPostExecute() Exception " + e.getMessage());
            }
        }
    }

}
