package com.belnovio.asdlite;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.spotify.OnSpotifyPlaylistsLoaded;
import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyFetchAllUserPlaylists;
import com.belnovio.spotify.SpotifyFetchBase;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.PlaylistSimple;

/**
 * Shows three fixed pseudo-lists followed by the user's Spotify playlists; a picked list opens
 * SpotifyTracksActivity.
 */
public class SpotifyPlaylistsActivity extends ListActivity implements OnSpotifyPlaylistsLoaded {
    SpotifyFetchBase mSpotifyFetchBase = null;

    private Button m_buttonHelp, m_buttonRefresh;
    private ArrayList<String> mDisplayName;
    private ArrayList<String> mPlaylistID;
    private int mNumNoneSpotifyLists = 0; // e.g. saved songs make this > 0

    @Override
    public void onPlaylistsLoaded(List<PlaylistSimple> simplePlaylistList) {

        // Each load replaces the lists, so an earlier fetch that is still pending when a refresh
        // starts another does not add its entries a second time.
        mDisplayName.clear();
        mPlaylistID.clear();
        mNumNoneSpotifyLists = 0;

        // These don't fetch from Spotify... so even though they
        // need to be first in the list (order of lists), they
        // won't be returned when SpotifyFetchAllUserPlaylists
        // fetches their user playlists
        mDisplayName.add("\"My Recent Spotify Songs\"");
        mPlaylistID.add("Recent_Tracks_Fake_Identifier");
        // mNumNoneSpotifyLists counts these leading entries; onListItemClick uses it to slice off
        // just the real playlists.
        ++mNumNoneSpotifyLists;

        mDisplayName.add("\"All My Spotify Playlist Files\"");
        mPlaylistID.add("All_Spotify_Tracks_Fake_Identifier");
        ++mNumNoneSpotifyLists;

        mDisplayName.add("Songs (Your Music)");
        mPlaylistID.add("Saved_Tracks_Fake_Identifier");
        ++mNumNoneSpotifyLists;

        for (PlaylistSimple pl : simplePlaylistList) {

            String spotifyUserID = null;

            // Extracts the owner segment of the href: the text between the previous "/" and
            // "/playlists/". An index of 0 (or -1 when absent) yields no user ID and the playlist
            // is skipped.
            int index = pl.href.indexOf("/playlists/");
            if (index > 0) {
                // probe_end starts on the character just before "/playlists/" and is bumped after
                // the scan so it becomes an exclusive end for substring.
                int probe_end = index - 1;
                int probe = probe_end;

                while (probe >= 0 && pl.href.charAt(probe) != '/') {
                    --probe;
                }

                // probe should point to character
                // right after "/" (or to the start of href)
                ++probe;
                ++probe_end;

                // For ".../users/abc/playlists/xyz", "/playlists/" sits at some index i; the scan
                // stops on the "/" before "abc", giving "abc".
                spotifyUserID = pl.href.substring(probe, probe_end);
            }
            if (spotifyUserID != null) {
                // Both lists are appended together only when an ID was found, so the same index
                // always refers to one playlist in each.
                mPlaylistID.add(spotifyUserID + "/" + pl.id);

                mDisplayName.add(pl.name);
            }
        }

        // The adapter was built on mDisplayName, so changing that list and notifying updates the
        // view.
        DragNDropAdapter drag_n_drop_adapter = (DragNDropAdapter) getListAdapter();
        drag_n_drop_adapter.notifyDataSetChanged();
    }

    private void DisplayHelp() {
        Intent intent = new Intent(this, WebViewActivity.class);

        intent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_Spotify_Help_long_Value);

        startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Spotify");

        setContentView(R.layout.three_buttons_listview_layout);

        m_buttonHelp = (Button) findViewById(R.id.buttonLeft);
        m_buttonHelp.setText("Help");

        Button middle = (Button) findViewById(R.id.buttonMiddle);
        middle.setVisibility(View.INVISIBLE);

        m_buttonRefresh = (Button) findViewById(R.id.buttonRight);
        m_buttonRefresh.setText("Refresh");

        mDisplayName = new ArrayList<String>(100);
        mPlaylistID = new ArrayList<String>(100);

        setListAdapter(new DragNDropAdapter(this,
                new int[]{R.layout.dragitem_text_only},
                new int[]{R.id.DnDTextView01}, mDisplayName));

        // The adapter is set before this early exit, so the activity is consistent even when it
        // finishes at once.
        if (MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK) {
            finish();
            return;
        }

        AmazingApplication amazing_application = ((AmazingApplication) SpotifyPlaylistsActivity.this.getApplication());
        SpotifyPlayerModel model = amazing_application.m_spotifyPlayerModel;

        // Fetches only with a valid token and a created player; otherwise login is forced and the
        // fetch starts from onActivityResult.
        if (SpotifyAuthentication.IsTokenValid() && model.IsPlayerCreated()) {
            // start the async operation to get the lists
            mSpotifyFetchBase = new SpotifyFetchAllUserPlaylists(SpotifyPlaylistsActivity.this,
                    SpotifyAuthentication.token, SpotifyPlaylistsActivity.this);
        }
        else {
            // clear so user has to relogin
            SpotifyAuthentication.ForceReAuthentication();

            // the lists are fetched in onActivityResult once a new token arrives
            SpotifyAuthentication.AuthenticateAndLogin(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mSpotifyFetchBase != null) {
            // Flags the pending fetch so onPlaylistsLoaded is not expected after the activity goes
            // away.
            mSpotifyFetchBase.SetCancelFlag();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu items for use in the action bar
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.playlists_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_help) {
            DisplayHelp();
            return true;
        }
        else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int iRequestCode, int iResponseCode,
                                    Intent intent) {
        switch (iRequestCode) {
            // Request code 1 is the SpotifyTracksActivity started in onListItemClick; its OK
            // result is passed on to the caller.
            case 1:
                if (iResponseCode == RESULT_OK) {
                    setResult(RESULT_OK, intent);

                    finish(); // back to main
                }
                break; // from switch, carry on

            default:
                break;

            // Request code 1337 is the login response. Both lists are cleared before refetching so
            // the old entries are not shown while the new ones load.
            case SpotifyAuthentication.REQUEST_CODE:

                StringBuilder errorMsg = new StringBuilder ();

                // On failure HandleResponse fills errorMsg, which is shown to the user.
                if (SpotifyAuthentication.HandleResponse (this, iResponseCode, intent, errorMsg)) {
                    // success
                    mDisplayName.clear();
                    mPlaylistID.clear();
                    mNumNoneSpotifyLists = 0;
                    DragNDropAdapter drag_n_drop_adapter = (DragNDropAdapter) getListAdapter();
                    drag_n_drop_adapter.notifyDataSetChanged();

                    // "Obtained new authentication token, now reconnect"
                    mSpotifyFetchBase = new SpotifyFetchAllUserPlaylists(SpotifyPlaylistsActivity.this,
                            SpotifyAuthentication.token, SpotifyPlaylistsActivity.this);
                }
                else {
                    MyAndroidUtils.showSimpleOKDialog(
                            this, "Spotify Login Failed", errorMsg.toString());
                }
        }
    }

    /**
     * Reached through the layout's buttons, not an OnClickListener set here.
     */
    public void onClick(View v) {
        if (v == m_buttonRefresh) {
            SpotifyAuthentication.AuthenticateAndLogin(this);
        }
        else if (v == m_buttonHelp) {
            DisplayHelp();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Intent onePlaylistIntent;

        try {
            onePlaylistIntent = new Intent(this, SpotifyTracksActivity.class);

            onePlaylistIntent.putExtra("PlaylistID_String", mPlaylistID.get(position));
            onePlaylistIntent.putExtra("Playlist_Name_String", mDisplayName.get(position));

            // shove in the list of lists... that aren't special (notice the special
            // ones are added to the list first)
            if (mPlaylistID.get(position).compareTo("All_Spotify_Tracks_Fake_Identifier") == 0) {
                // The sublist is copied into an ArrayList so it can be put in the Bundle as a
                // Serializable.
                ArrayList<String> spotifyPlaylistIDs = new ArrayList<String>(
                        mPlaylistID.subList(mNumNoneSpotifyLists, mPlaylistID.size()));

                Bundle bundle = new Bundle();
                bundle.putSerializable("objects", spotifyPlaylistIDs);

                onePlaylistIntent.putExtra("extra", bundle);
            }

            startActivityForResult(onePlaylistIntent, 1);
        }
        catch (Exception e) {
            e.printStackTrace();
            MyAndroidUtils.showSimpleOKDialog(this, "Spotify", "This playlist could not be opened.");
        }
    }
}
