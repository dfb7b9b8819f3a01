/*
 * Shows the tracks of one Spotify source as a list, lets the user filter them by text, and returns
 * the chosen track's URI to the calling activity. onCreate reads the playlist ID from the intent
 * and maps the sentinel IDs to a PlaylistType. It then builds the adapter over mAllTracks and
 * either fetches at once or starts Spotify login, whose success comes back through
 * onActivityResult and triggers a refetch. Each fetcher reports to onTracksLoaded, which refills
 * mAllTracks and, for the all-tracks source, sorts and deduplicates it. Search mode points the
 * adapter at mSearchedTracks, which onSearchTextChanged rebuilds from mAllTracks on every text
 * change.
 */
package com.belnovio.asdlite;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MySearchEditTextView;
import com.belnovio.myjavalibrary.OnSearchTextChanged;
import com.belnovio.spotify.OnSpotifyTracksLoaded;
import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyFetchAllTracksCallback;
import com.belnovio.spotify.SpotifyFetchBase;
import com.belnovio.spotify.SpotifyFetchPlaylistTracks;
import com.belnovio.spotify.SpotifyFetchRecentTracks;
import com.belnovio.spotify.SpotifyFetchSavedTracks;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import kaaes.spotify.webapi.android.models.Track;

public class SpotifyTracksActivity extends ListActivity implements OnSpotifyTracksLoaded, View.OnClickListener, OnSearchTextChanged {
	
	/**
	 * Key for the optional title extra; Track_ID_Intent_String is the key under which the chosen
	 * track URI goes back to the caller.
	 */
	public final static String Playlist_Name_Intent_String = "Playlist_Name_String";
	public final static String Track_ID_Intent_String = "TrackID_String";
	/**
	 * Static, so the title is kept for a later launch that omits the name extra; onCreate falls
	 * back to it.
	 */
	private static String mLastUsedPlaylistName = null;
	/**
	 * Static and public; set to "title - album - artist" when a row is picked, so it is readable
	 * without an instance.
	 */
	public static String mSelectedSongTitle = null;
	private static String logtag = "ASD_app";
	
	/**
	 * Each value is its own bit, so several can be combined in one int such as searchType.
	 */
	public enum SearchType {
		TITLE(1),
	    ARTIST(2),
	    ALBUM(4);
		
	    public final int value;
	    
    	private SearchType(final int newValue) { value = newValue;}
	}
	
	/**
	 * All three bits set (1 | 2 | 4 = 7), so by default a search matches on title, album or
	 * artist.
	 */
	public final static int defaultSearchType = SearchType.TITLE.value | SearchType.ALBUM.value | SearchType.ARTIST.value; 
	/**
	 * Static, so a change here applies to every instance; onSearchTextChanged tests each bit of
	 * it.
	 */
	public static int searchType = defaultSearchType;
	 
	/**
	 * Sentinel values passed as "PlaylistID_String" in place of a real playlist ID; onCreate
	 * compares against them to pick the PlaylistType.
	 */
	public final static String All_Spotify_Tracks_Fake_ID_String = "All_Spotify_Tracks_Fake_Identifier";
	public final static String Recent_Tracks_Fake_ID_String = "Recent_Tracks_Fake_Identifier";
	public final static String Saved_Tracks_Fake_ID_String = "Saved_Tracks_Fake_Identifier";
	
	private enum PlaylistType {
		SPOTIFY_PLAYLIST,
		SAVED_TRACKS,
		RECENT_TRACKS,
		ALL_SPOTIFY_TRACKS
	}
	
	/**
	 * The adapter holds a reference to one of the two lists below, switched by ToggleSearch; both
	 * are created once in onCreate and afterwards only cleared and refilled, so that reference
	 * stays valid.
	 */
	private SpotifyTracksAdapter mAdapter;
	private ArrayList<Track> mAllTracks = null;
	private ArrayList<Track> mSearchedTracks = null;

	private boolean mbSearchMode = false;
	
	private Button m_buttonRefresh;
    private Button m_buttonSearch;
	private MySearchEditTextView mySearchEditTextView;
	
	private String m_playlistIDString;
	private PlaylistType mPlaylistType = PlaylistType.SPOTIFY_PLAYLIST;

	/**
	 * Filled only for ALL_SPOTIFY_TRACKS, from the serialized "objects" entry of the "extra"
	 * bundle, and handed to the all-tracks fetcher.
	 */
	ArrayList<String> mAllPlaylists = null;
	/**
	 * The most recent fetcher, kept so onDestroy can set its cancel flag.
	 */
	SpotifyFetchBase mSpotifyFetchBase = null;
	

	@Override
	public void onTracksLoaded(List<Track> allTracks) {
		// Empties and fills the existing list rather than replacing it, so this list stays the
		// same object the adapter was built with, and a fetch still pending when a refresh starts
		// another does not add its tracks a second time.
		mAllTracks.clear();
		for (Track tr : allTracks) {
			mAllTracks.add(tr);
		}
		
		// Only the merged all-tracks list is reordered; every other source keeps the order its
		// fetcher delivered.
		if (mPlaylistType == PlaylistType.ALL_SPOTIFY_TRACKS) {
			// ALL_SPOTIFY_TRACKS should be sorted
			Collections.sort(mAllTracks, new Comparator<Track>() {
				// Names starting with an ASCII letter come before all others; inside each group
				// String.compareTo decides, which is case-sensitive, e.g. "Zoo" sorts before
				// "1999" and "Abba" before "abba". A track whose comparison throws is treated as
				// equal (0).
				public int compare(Track t1, Track t2) {
					int ret = 0;
					try {
						boolean boolT1Alpha = !t1.name.isEmpty() && MyAndroidUtils.isAsciiAlpha(t1.name.charAt(0));
						boolean boolT2Alpha = !t2.name.isEmpty() && MyAndroidUtils.isAsciiAlpha(t2.name.charAt(0));
						if (boolT1Alpha && boolT2Alpha) {
							ret = t1.name.compareTo(t2.name);
						} else if (!boolT1Alpha && !boolT2Alpha) {
							ret = t1.name.compareTo(t2.name);
						} else if (boolT1Alpha && !boolT2Alpha) {
							ret = -1;
						} else { // (!boolT1Alpha && boolT2Alpha)
							ret = 1;
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(logtag, "SpotifyTracksActivity onTracksLoaded sort Exception");
					}
					return ret;
				}
			});
			
			// All_Spotify_Tracks should not contain duplicates at this point
			for (int i = 0; i < mAllTracks.size(); ) {
				try {
					String T1 = mAllTracks.get(i).name;
					String T1Album = mAllTracks.get(i).album.name;
					String T1Artist = mAllTracks.get(i).artists.get(0).name;
					
					int nextItem = i + 1;
					if (nextItem < mAllTracks.size()) {
						String T2 = mAllTracks.get(nextItem).name;
						String T2Album = mAllTracks.get(nextItem).album.name;
						String T2Artist = mAllTracks.get(nextItem).artists.get(0).name;
						
						if (T1.equals(T2) && T1Album.equals(T2Album) && T1Artist.equals(T2Artist)) {
							mAllTracks.remove(nextItem);
							// i should not be increased
						} else {
							i++;
						}
					} else {
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(logtag, "SpotifyTracksActivity onTracksLoaded() Exception PlaylistType.ALL_SPOTIFY_TRACKS item " + i);
					i++;
				}
			}
		}
		
		mAdapter.notifyDataSetChanged();
		// An empty result is explained to the user as either no network or an empty source.
		if (mAllTracks.isEmpty()) {
			if (!MyAndroidUtils.isConnectedToInternet(SpotifyTracksActivity.this)) {
				Toast.makeText(SpotifyTracksActivity.this, "Device doesn't seem to be connected to internet.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(SpotifyTracksActivity.this, "This playlist is empty.", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	@Override
	public void onSearchTextChanged(String newText) 
	{		

		// Results are rebuilt from scratch on each change; while searching, the adapter already
		// reads this list (see ToggleSearch).
		mSearchedTracks.clear();
		// show all if empty
		if (newText.compareTo("") == 0) { 
			mAdapter.notifyDataSetChanged();
			return;
		}
		
		for (Track t : mAllTracks) {
			try {
				
		         boolean bSearchTitle, bSearchArtist, bSearchAlbum;
		         if ((searchType & SearchType.TITLE.value) != 0)
		        	 bSearchTitle = true;
		         else 
		        	 bSearchTitle = false;
		         if ((searchType & SearchType.ARTIST.value) != 0)
		        	 bSearchArtist = true;
		         else 
		        	 bSearchArtist = false;
		         if ((searchType & SearchType.ALBUM.value) != 0)
		        	 bSearchAlbum = true;
		         else 
		        	 bSearchAlbum = false;
				
				
				// Only the first artist of a track is searched.
				String searchedTitle = t.name;
				String searchedAlbum = t.album.name;
				String searchedArtist = t.artists.get(0).name;
				
				// Case-insensitive substring match in the default locale; the else-if chain adds a
				// track at most once even when several fields match, e.g. "love" matches a title
				// "Lovesong" with the default searchType.
				if (bSearchTitle && searchedTitle.toLowerCase(Locale.getDefault()).contains(newText.toLowerCase(Locale.getDefault()))) {
					mSearchedTracks.add(t); // Match found
				}
				else if (bSearchAlbum && searchedAlbum.toLowerCase(Locale.getDefault()).contains(newText.toLowerCase(Locale.getDefault()))) {
					mSearchedTracks.add(t); // Match found
				}
				else if (bSearchArtist && searchedArtist.toLowerCase(Locale.getDefault()).contains(newText.toLowerCase(Locale.getDefault()))) {
					mSearchedTracks.add(t); // Match found
				}
			} catch (Exception e) {
				Log.e(logtag, "Exception SpotifyTracksActivity onSearchTextChanged()");
			}
		
		} // for
		mAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Uses the search field's window token, so mySearchEditTextView must be assigned first, as
	 * onCreate does.
	 */
	void HideKeyboard() {
		InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mySearchEditTextView.getWindowToken(), 0);
	}
	
	/**
	 * Focus is requested first so that typed input lands in v once the keyboard is toggled.
	 */
	void RequestFocusAndShowKeyboard(View v) {
		v.requestFocus();
		InputMethodManager mgr = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
		mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	
	/**
	 * Entering search mode clears the field and the results and points the adapter at
	 * mSearchedTracks; leaving hides the keyboard and points it back at mAllTracks. The final
	 * notifyDataSetChanged redraws in both cases.
	 */
	private void ToggleSearch()
	{
		mbSearchMode = !mbSearchMode;
		if (mbSearchMode) { // begins search
			m_buttonSearch.setText("Done");
			mySearchEditTextView.setVisibility(View.VISIBLE);
			mySearchEditTextView.setText("");
			RequestFocusAndShowKeyboard(mySearchEditTextView);
			mSearchedTracks.clear();
			mAdapter.setDataSource(mSearchedTracks);
		} else { // ends search
			HideKeyboard();
			m_buttonSearch.setText("Search");
			mySearchEditTextView.setVisibility(View.INVISIBLE);
			mSearchedTracks.clear();
			mAdapter.setDataSource(mAllTracks);
		}
		mAdapter.notifyDataSetChanged();
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState)
    {    	    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_button_search_field_listview_layout);
        
        m_buttonSearch = (Button) findViewById(R.id.buttonLeft);
        m_buttonSearch.setText("Search");

        
        mySearchEditTextView = (MySearchEditTextView) findViewById(R.id.mySearchEditTextView);
        mySearchEditTextView.SetOnSearchTextChangeCallBack(this);
		mySearchEditTextView.setVisibility(View.INVISIBLE);
		

	    m_buttonRefresh = (Button) findViewById(R.id.buttonRight);
	    m_buttonRefresh.setText("Refresh");

	   
	    
		// No null checks: the extras bundle and this entry must be present, since compareTo is
		// called on it below.
		m_playlistIDString = getIntent().getExtras().getString("PlaylistID_String");		
		
		// A supplied name is remembered in the static field; without one, the last remembered
		// name, if any, becomes the title.
		if (getIntent().getExtras().getString(SpotifyTracksActivity.Playlist_Name_Intent_String) != null) {
			mLastUsedPlaylistName = getIntent().getExtras().getString(SpotifyTracksActivity.Playlist_Name_Intent_String);
			setTitle(mLastUsedPlaylistName);
		} else if (mLastUsedPlaylistName != null) {
			setTitle(mLastUsedPlaylistName);
		}
		
		if (m_playlistIDString.compareTo(Saved_Tracks_Fake_ID_String) == 0)
			mPlaylistType = PlaylistType.SAVED_TRACKS;
		else if (m_playlistIDString.compareTo(Recent_Tracks_Fake_ID_String) == 0)
			mPlaylistType = PlaylistType.RECENT_TRACKS;
		else if (m_playlistIDString.compareTo(All_Spotify_Tracks_Fake_ID_String) == 0) {
			mPlaylistType = PlaylistType.ALL_SPOTIFY_TRACKS;
			try {
    			// If the bundle or list is missing or of another type, the activity closes before
    			// any list or adapter is built.
    			mAllPlaylists = (ArrayList<String>) getIntent().getBundleExtra("extra").getSerializable("objects");
    		} catch(Exception e) { 
    			finish();
    			return;			
    		}
		}
		else
			mPlaylistType = PlaylistType.SPOTIFY_PLAYLIST;
		
		// Both lists are created only here; 100 is just an initial capacity hint.
		mSearchedTracks = new ArrayList<Track>(100);
		mAllTracks = new ArrayList<Track>(100);
	    mAdapter = new SpotifyTracksAdapter(this, new int[]{ R.layout.dragitem_text_only_two_lines },
	            new int[]{ R.id.DnDTextView02 }, mAllTracks);
	    setListAdapter(mAdapter);
	    
	    // Only the all-tracks list is sorted by name, which the adapter's section lookup for fast
	    // scroll relies on.
	    if (mPlaylistType == PlaylistType.ALL_SPOTIFY_TRACKS) {
	    	getListView().setFastScrollEnabled(true);
	    }
	    
        AmazingApplication myApp = ((AmazingApplication) getApplication());
		SpotifyPlayerModel spotifyPlayer = myApp.m_spotifyPlayerModel;
	    
        // With a valid token and a created player the tracks are fetched directly; otherwise a
        // fresh login starts and its result reaches onActivityResult under
        // SpotifyAuthentication.REQUEST_CODE.
        if (SpotifyAuthentication.IsTokenValid() && spotifyPlayer.IsPlayerCreated())
        {
        	// already authenticated, fetch items
        	FetchTracks(false);
        }
        else
        {
    		SpotifyAuthentication.ForceReAuthentication();
        	SpotifyAuthentication.AuthenticateAndLogin(this);
        }	
    }
    
    /**
     * Only constructs a fetcher for the current PlaylistType and stores it; this activity is
     * passed as the callback, so results arrive in onTracksLoaded. bForceRefetch reaches only the
     * all-tracks fetcher.
     */
    private void FetchTracks(boolean bForceRefetch)
    {
        if (mPlaylistType == PlaylistType.SAVED_TRACKS)
        	mSpotifyFetchBase = new SpotifyFetchSavedTracks(this, SpotifyAuthentication.token, SpotifyTracksActivity.this); 
        else if (mPlaylistType == PlaylistType.RECENT_TRACKS)
        	mSpotifyFetchBase = new SpotifyFetchRecentTracks(this, SpotifyAuthentication.token, SpotifyTracksActivity.this); 
        else if (mPlaylistType == PlaylistType.ALL_SPOTIFY_TRACKS)
        	mSpotifyFetchBase = new SpotifyFetchAllTracksCallback(this, SpotifyAuthentication.token, mAllPlaylists, SpotifyTracksActivity.this, bForceRefetch); 
        else
        	mSpotifyFetchBase = new SpotifyFetchPlaylistTracks(this, SpotifyAuthentication.token, m_playlistIDString, SpotifyTracksActivity.this);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        HideKeyboard();
        // The latest fetcher holds this activity as its callback, so it is flagged for
        // cancellation as the activity goes away.
        if (mSpotifyFetchBase != null) {
        	mSpotifyFetchBase.SetCancelFlag();
        }
    } 
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }  
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.playlists_menu, menu);    
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        
        if (item.getItemId() == R.id.menu_help) {
        
	    	  Intent myIntent = new Intent(SpotifyTracksActivity.this, WebViewActivity.class);
	    	  myIntent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_Spotify_Help_long_Value);
	    	  startActivity(myIntent);
        } else {
        	ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    
			@Override
			protected void onActivityResult(int requestCode, int resultCode, Intent data) {
				switch (requestCode) {
				
		        // Spotify login
				case SpotifyAuthentication.REQUEST_CODE: {
					StringBuilder textToBeReturned = new StringBuilder();
					// On failure, textToBeReturned carries the message filled in by HandleResponse
					// for the dialog.
					if (SpotifyAuthentication.HandleResponse(SpotifyTracksActivity.this, resultCode, data, textToBeReturned) == false) 
					{
						MyAndroidUtils.showSimpleOKDialog(SpotifyTracksActivity.this, "Spotify Login Failed", textToBeReturned.toString());
					}
					else
					{
				    	// The list is emptied before a forced refetch so the old tracks are not
				    	// shown while the new ones load.
				    	mAllTracks.clear();
						mAdapter.notifyDataSetChanged();
	
						FetchTracks(true);
					}
					break;
				}
				
			    // Request code 1 forwards a successful child result and closes this activity too;
			    // other result codes leave it open.
			    case 1: {
			        if (resultCode == RESULT_OK) {
			            // set result
			        	setResult(RESULT_OK, data);
			            finish();
			        }
			    }
				
				} // case
			}

			@Override
			public void onClick(View v) {				
				// Refresh always goes through login again; the list is refetched in
				// onActivityResult once login succeeds.
				if (v == m_buttonRefresh) {
					SpotifyAuthentication.AuthenticateAndLogin(this);
				} else if (v == m_buttonSearch) {
					ToggleSearch();
				}
	    	    
			}


    private void returnFileFinishActivity(int position) {
		
		Intent retIntent = new Intent();
		ArrayList<Track> shownTracks;
		String trackID;
		

		// Reads from whichever list is on screen, so position indexes the same list the adapter
		// shows.
		if (mbSearchMode)
			shownTracks = mSearchedTracks;
		else shownTracks = mAllTracks;	
		
		// Builds a Spotify URI, e.g. track id "abc" gives "spotify:track:abc".
		trackID = "spotify:track:" + shownTracks.get(position).id;
		retIntent.putExtra(Track_ID_Intent_String, trackID);
		retIntent.putExtra("PlaylistID_String", m_playlistIDString);
		
        mSelectedSongTitle = shownTracks.get(position).name;
        String album = shownTracks.get(position).album.name;
        String artist = shownTracks.get(position).artists.get(0).name;
        // Gives e.g. "Song - Album - Artist"; if any part is null the title stays as the bare
        // track name.
        if (mSelectedSongTitle != null && album != null && artist != null) {
        	mSelectedSongTitle += " - "; mSelectedSongTitle += album; mSelectedSongTitle += " - "; mSelectedSongTitle += artist;
        }

        
        MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = true;		
		setResult(RESULT_OK, retIntent);
		finish();

	}
	
	
    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
    	// The keyboard is hidden before this activity finishes and returns to the caller.
    	HideKeyboard();
    	returnFileFinishActivity(position);
    }    
    
}
