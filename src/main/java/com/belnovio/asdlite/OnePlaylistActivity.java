/*
 * Shows the tracks of one playlist as a drag-and-drop list. A playlist is the set of rows in the
 * playlists table that share one internal ID string. onCreate reads that ID from the launching
 * intent, and setupDataBaseStuff loads the paths and display names into two parallel lists. The
 * drop, remove and add handlers change those lists and set mbDataChanged, and onDestroy then
 * rewrites the playlist's rows from them. Tapping a track outside edit mode returns its file URI
 * and the playlist ID as the result, while a static helper records played tracks into the recent
 * lists.
 */
package com.belnovio.asdlite;

import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.belnovio.myjavalibrary.FileBrowserActivity;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MyAudioUriUtils;
import com.belnovio.myjavalibrary.MyMediaUtils;
import com.belnovio.myjavalibrary.MyStringUtils;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class OnePlaylistActivity extends ListActivity {
	
	/**
	 * Extra key under which the caller passes the playlist's internal ID string; the same key
	 * carries it back in the result intent.
	 */
	public static final String Playlist_ID_Intent_String = new String("PlaylistID_String");
	
	
    /**
     * Parallel to mDisplayName: index i in both lists describes the same track, so every reorder,
     * removal or addition has to keep both in step.
     */
    ArrayList<String> mPaths;
    ArrayList<String> mDisplayName;
	
	/**
	 * Projection for the playlist query; its order matches the *_COLUMN_INDEX constants of the
	 * helper.
	 */
	public static String[] ALL_COLUMS = { 
		   OnePlaylistSQLiteHelper.COLUMN_ID, 
	       OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST, 
	       OnePlaylistSQLiteHelper.COLUMN_PATH,
	       OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME
	}; 	
	
	/**
	 * Opened in setupDataBaseStuff and kept open until destroyDataBaseStuff writes changes back
	 * and closes the helper.
	 */
	private OnePlaylistSQLiteHelper mDBHelper;
	private SQLiteDatabase mDatabase;
    Button		m_buttonEdit;
    Button		m_buttonAdd;
    Button		m_buttonHide;	
    
	String 		mPlaylistIDString;
 
    /**
     * Set by drop, remove and add; onDestroy replaces the stored rows only when this is true.
     */
    private boolean mbDataChanged = false;
    /**
     * True while the list is in drag and remove mode; list taps are ignored then.
     */
    private boolean mbIsEditing = false;
    
    
    /**
     * Records a played track without opening the activity. Spotify tracks go to the Spotify recent
     * list with the "spotify:track:" prefix stripped, so "spotify:track:X" is stored as "X". Other
     * paths go to the recent-files list. Nothing is written when the chosen list's ID string is
     * null. Any database error is printed and swallowed, and the helper is closed afterwards.
     */
    public static void addToRecentFiles_STATIC(Context externalContentContext, String aPath, String aDisplayName) {
    	
    	boolean bIsSpotifyTrack = SpotifyPlayerModel.IsSpotifyTrack(aPath);
    	    	
    	String playlistIDString;
    	String path_replaced = aPath;
    	if (bIsSpotifyTrack) {
    		playlistIDString = AllPlaylistsActivity.mSpotifyRecentTracksIDString;
    		path_replaced = path_replaced.replace("spotify:track:", ""); 
    	} else {
    		playlistIDString = AllPlaylistsActivity.getRecentFilesIDString_STATIC(externalContentContext);
    	}
    	if (playlistIDString != null) {
	    	OnePlaylistSQLiteHelper dbHelper = new OnePlaylistSQLiteHelper(externalContentContext);
	        SQLiteDatabase database = dbHelper.getWritableDatabase();
	    
	        try {
	            // remove an older entry of the same file first
	            String where = OnePlaylistSQLiteHelper.COLUMN_PATH + " = ?";
	            where += " AND " + OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST + " = ?";
	            database.delete(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, where, new String[] { path_replaced, playlistIDString });
				
				ContentValues values = new ContentValues();
				values.put(OnePlaylistSQLiteHelper.COLUMN_PATH, path_replaced);
		        values.put(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME, aDisplayName);
				values.put(OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST, playlistIDString);
		        // Inserting after the delete gives the track a new autoincrement _id above the
		        // existing rows, so a replayed track is not stored twice.
		        database.insert(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, null, values);
	        }
	        catch(Exception e) {
	        	e.printStackTrace();
	        }
	        dbHelper.close();
    	}
    }
    
    
	/**
	 * Applies a drag from position from to position to: the adapter applies the move to its data,
	 * then the same move is repeated on mPaths. For example, moving from 0 to 2 turns paths
	 * [A,B,C] into [B,C,A].
	 */
	private DropListener mDropListener =
	        new DropListener() {
	            public void onDrop(int from, int to) {
	                ListAdapter adapter = getListAdapter();
	                if (adapter instanceof DragNDropAdapter) {
	                    ((DragNDropAdapter)adapter).onDrop(from, to);
	                    ((DragNDropAdapter)adapter).notifyDataSetChanged();
	                }
	                
	                // keep the paths in the same order as the display names
	                String temp = mPaths.get(from);
	                mPaths.remove(from);
	                mPaths.add(to,temp);
	                
		        	mbDataChanged = true;
	            }
	        };
	
	/**
	 * Removes the item at which from the adapter and the matching path. The bounds check keeps an
	 * out-of-range index from throwing, and mbDataChanged is set only when a path was actually
	 * removed.
	 */
	private RemoveListener mRemoveListener =
	        new RemoveListener() {
	            public void onRemove(int which) {
	                ListAdapter adapter = getListAdapter();
	                if (adapter instanceof DragNDropAdapter) {
	                    ((DragNDropAdapter)adapter).onRemove(which);
	                    ((DragNDropAdapter)adapter).notifyDataSetChanged();
	                }
	                if ((which>=0) && (which<mPaths.size())) {
	                	mPaths.remove(which);
	                	mbDataChanged = true;
	                }
	            }
	        }; 
	
	/**
	 * Hides and tints the dragged row while a drag runs, then restores its visibility and
	 * background afterwards.
	 */
	private DragListener mDragListener =
	        new DragListener() {

	            // Translucent teal tint shown on the row being dragged.
	            int backgroundColor = Color.argb(224, 31, 124, 124);
	            // Captured in onStartDrag and reapplied in onStopDrag, so the stop handler relies
	            // on a preceding start.
	            int defaultBackgroundColor;
	            
	        	@Override
	        	public void onDrag(int x, int y, ListView listView) {	         
	        	}

	        	@Override
	        	public void onStartDrag(View itemView) {
	        		itemView.setVisibility(View.INVISIBLE);
	        		defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
	        		itemView.setBackgroundColor(backgroundColor);
	        	}

	        	@Override
	        	public void onStopDrag(View itemView) {
	        		
	        		if (itemView == null) {
	        			// in this case the item view is probably already disappeared from screen,
	        			// so we need to make all visible again, and assign the correct color
	        			ListView listView = getListView();
	                	// Walks the list's child views, making each visible and restoring the
	                	// saved background; null children are skipped.
	                	for (int i=0;i<listView.getCount();++i) {
	                		View aView = listView.getChildAt(i);
	                			if (aView != null) {
		                			aView.setVisibility(View.VISIBLE);
		                			aView.setBackgroundColor(defaultBackgroundColor);
	                			}
	                	}
	        		} else {
	        			// assign the correct color
	        			itemView.setVisibility(View.VISIBLE);
	        			itemView.setBackgroundColor(defaultBackgroundColor);
	        		}
	        	}
	        	
	        	
	        };	
	
    /**
     * Installs a fresh adapter over mDisplayName, using the edit-mode row layout or the text-only
     * one. The drop, remove and drag listeners and the editable flag are set only when the
     * layout's list is a DragNDropListView. The editable flag lets the list allow or block
     * dragging.
     */
    private void privateSetListAdapter(boolean aIsEditMode) {
    	if (aIsEditMode) {
	        setListAdapter(new DragNDropAdapter(this,
	                new int[] {R.layout.dragitem_edit_mode},
	                new int[] {R.id.DnDTextView01},
	                mDisplayName));
    	} else {
    		setListAdapter(new DragNDropAdapter(this,
	                new int[] {R.layout.dragitem_text_only},
	                new int[] {R.id.DnDTextView01},
	                mDisplayName));
    	}
    	ListView listView = getListView();
    	
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView) listView).setDropListener(mDropListener);
            ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView) listView).setDragListener(mDragListener);
            ((DragNDropListView) listView).setIsEditable(aIsEditMode);
        }
    }
    
    /**
     * Finds the media-store URI for a file path and returns its ID3 text. Returns an empty string
     * when there is no URI or no tag text, so callers test isEmpty() to keep their fallback name.
     */
    private String private_getID3InfoStringFromFilePath(String pathStr){
		
    	String nameStr = "";
	
		Uri tempUri = MyMediaUtils.getAudioUriFromFilePath(pathStr, getApplicationContext().getContentResolver());
		if (tempUri != null) {
			String id3InfoString = MyMediaUtils.getID3Info(tempUri, getApplicationContext().getContentResolver());
			if (! id3InfoString.isEmpty()) {
				nameStr = id3InfoString;
			}
		}
	
		return nameStr;
    }  

    /**
     * Loads the playlist named by mPlaylistIDString into mPaths and mDisplayName and shows it
     * outside edit mode. With a null ID the query uses IS NULL, because "=?" never matches NULL.
     * mDatabase stays open for destroyDataBaseStuff. Exceptions reach onCreate, which shows an
     * error and finishes.
     */
    private void setupDataBaseStuff() {
    	mbDataChanged = false;
    	mDBHelper = new OnePlaylistSQLiteHelper(this);
        mDatabase = mDBHelper.getWritableDatabase();
        
        String where;
        String[] whereArgs;
        if (mPlaylistIDString != null) {
        	where = "internal_ID_string=?";
        	whereArgs = new String[] { mPlaylistIDString };
        } else {
        	where = "internal_ID_string IS NULL";
        	whereArgs = null;
        }
        Cursor cursor = mDatabase.query(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, ALL_COLUMS, where, whereArgs, null, null, null);
        // The row count is only an upper bound, since rows for missing files are skipped.
        mDisplayName = new ArrayList<String>(cursor.getCount());
        mPaths = new ArrayList<String>(cursor.getCount());
        
        // pre-check that all the files exist
        cursor.moveToFirst();
        while(!cursor.isAfterLast())
        {
	        String pathStr = cursor.getString(cursor.getColumnIndex(OnePlaylistSQLiteHelper.COLUMN_PATH));
	        File file = new File(pathStr);
            // Only rows whose path names an existing file are kept, and such a row is added to
            // both lists together, keeping them aligned.
            if ((file == null) || (file.isFile())){
            	mPaths.add(pathStr);
            	
            	String nameStr = cursor.getString(cursor.getColumnIndex(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME));
            	mDisplayName.add(nameStr);
            }
            cursor.moveToNext();
        }
        cursor.close();
        
        if (mPlaylistIDString != null) {
    		// Recent-file rows are appended as tracks are played, so reversing both lists shows
    		// the newest first; destroyDataBaseStuff reverses them back before saving.
    		String recentFilesIDString = AllPlaylistsActivity.getRecentFilesIDString_STATIC(this);
    		if ((recentFilesIDString != null) && (recentFilesIDString.equals(mPlaylistIDString)) == true) {
    	    	// for recent tracks, we want reversed order for display!
    	    	Collections.reverse(mDisplayName);
    	    	Collections.reverse(mPaths);
    	    }
    	}
		// Always starts outside edit mode, so list taps return a track.
		mbIsEditing = false;
        privateSetListAdapter(mbIsEditing);
    }
    

    /**
     * Saves edits by deleting every row of this playlist and reinserting the current lists in
     * order, so new _id values follow the list order. Nothing is written when there was no change
     * or the ID is null. Any failure is printed, then the helper is closed.
     */
    private void destroyDataBaseStuff() {    	
    	try {
    		if ((mbDataChanged == true) && (mPlaylistIDString != null)) {
		    	String recentFilesIDString = AllPlaylistsActivity.getRecentFilesIDString_STATIC(this);
		        if ((recentFilesIDString != null) && recentFilesIDString.equals(mPlaylistIDString) == true) {
		            // recent tracks are displayed reversed, store them in the original order
		            Collections.reverse(mDisplayName);
		            Collections.reverse(mPaths);
		        }
		        
		        String where = "internal_ID_string=?";
		    	mDatabase.delete(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, where, new String[] { mPlaylistIDString });
		    	
		    	// Both lists are read by the same index, relying on them having been kept in step.
		    	int numItems = mDisplayName.size();
		    	for (int i=0; i<numItems; ++i) {
	    			ContentValues values = new ContentValues();
			    	
		    		String pathStr = mPaths.get(i);
			    	String nameStr = mDisplayName.get(i);
			    	
			    	// fill the info to the sqlite object
			    	values.put(OnePlaylistSQLiteHelper.COLUMN_PATH, pathStr);
			    	values.put(OnePlaylistSQLiteHelper.COLUMN_DISPLAY_NAME, nameStr);
			        values.put(OnePlaylistSQLiteHelper.COLUMN_ID_STRING_FOR_ONE_PLAYLIST, mPlaylistIDString);			    			
			        
			        mDatabase.insert(OnePlaylistSQLiteHelper.TABLE_PLAYLISTS, null, values);
			    }
    		}
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
	    mDBHelper.close();
    }
    
    /**
     * Sets up the three buttons with the middle one hidden and reads the playlist ID from the
     * intent extras. The playlist's stored name becomes the title, and the tracks are then loaded.
     * A load failure shows a toast and finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.three_buttons_listview_layout);
        
   		m_buttonAdd  = (Button) findViewById(R.id.buttonLeft);
   		m_buttonAdd.setText("Add");
   		
        m_buttonHide = (Button) findViewById(R.id.buttonMiddle);
   		m_buttonHide.setVisibility(View.INVISIBLE);

    	m_buttonEdit = (Button) findViewById(R.id.buttonRight);
    	m_buttonEdit.setText("Edit");
    	
    	
    	Intent intent = getIntent();
    
    	Bundle extras = intent.getExtras();
    	// Without extras the ID stays null and the title is left unchanged.
    	mPlaylistIDString = (extras != null) ? extras.getString(Playlist_ID_Intent_String) : null;
    	if (mPlaylistIDString != null) {
    		String playlistName = AllPlaylistsActivity.getNameForIDString_STATIC(this, mPlaylistIDString);
    		if (playlistName != null) {
    			this.setTitle(playlistName);
    		}
    	}
    	
    	try {
            setupDataBaseStuff();
        }
        catch(Exception e) {
        	e.printStackTrace();
        	Toast.makeText(getApplicationContext(), "Failed to create database! Can not show songs!", Toast.LENGTH_SHORT).show();
    		finish(); // quit the Activity
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Writes any edits back to the database when the activity is torn down.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.destroyDataBaseStuff();
    }
            
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.playlists_menu, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	boolean bHandled = false;
    	
    	// Help opens WebViewActivity with the value for this screen's help page; other items go to
    	// the superclass.
    	if (item.getItemId() == R.id.menu_help) {
    		Intent myIntent = new Intent(this, WebViewActivity.class);
        	myIntent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_One_Playlist_long_Value);
        	startActivity(myIntent);
        	bHandled = true;
		} else {
	    	bHandled = super.onOptionsItemSelected(item);
		}
    	
        return bHandled;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {    	
    	switch (requestCode) {
	        case 1:
	            if (resultCode == RESULT_OK) {				
	            	try {					
						// The selected file, either the real file path, or a copied temporary file path
						String realFilePath;
						
						File testFile = new File(intent.getData().getPath());
						if ((testFile != null) && (testFile.isFile() == true)) {
							realFilePath = intent.getData().getPath();
						} else {
							realFilePath = MyAudioUriUtils.getRealFilePathFromUri(this, intent.getData()); // works sometimes...
						}
						if (realFilePath == null) {
							realFilePath = intent.getData().getPath();
						}
						
						boolean bFileOpenedOK = true;
						File aFile = new File(realFilePath);
					    if ((aFile == null) || (!aFile.isFile())){
					        bFileOpenedOK = false;
					        
					        // not a readable file path, try copying the stream to a file
					        ASDFileStreamCopy fsc = new ASDFileStreamCopy();
					        String copiedFilePath = fsc.DoIt(this, intent);
					        if (copiedFilePath != null) { // we succeed?
					            bFileOpenedOK = true;
					            realFilePath = copiedFilePath;
					        } else {
					            String errorMessage = new String("Failed to open file");
					            errorMessage += "\n";
					            errorMessage += realFilePath;
					            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					        }
					    }
					    
					    // On success the file's folder becomes the file browser's next start
					    // directory. The display name is the file name unless ID3 info gives
					    // non-empty text.
					    if (bFileOpenedOK == true) {
					    	// default music path for file browser
					        MainActivity.mFileBrowserDefaultMusicPath = MyStringUtils.deleteLastPathComponent(realFilePath);
					    	
					    	String nameStr = MyStringUtils.lastPathComponent(realFilePath);
					    	
							// try to figure out the track name from ID3 info
							String id3Str = private_getID3InfoStringFromFilePath(realFilePath);
							if (! id3Str.isEmpty()) {
								nameStr = id3Str;
							}					    	
					    	
					    	// Appending at size() puts the track last in both lists, so position
					    	// is also its index for the scroll below.
					    	int position = mDisplayName.size();    	
				        	mDisplayName.add(position, nameStr);
			        	
				        	mPaths.add(position, realFilePath);
			        	
							DragNDropAdapter adapter = (DragNDropAdapter) this.getListAdapter();
					    	adapter.notifyDataSetChanged();
					    	
					    	ListView tempListView = this.getListView();
					    	tempListView.smoothScrollToPosition(position);
			    	
					    	// Marks the addition for saving in onDestroy.
					    	mbDataChanged = true;
					    }
					    
	            	} catch (Exception e) {
				    	e.printStackTrace();
				    }
	            	
	            }
	            break;
	    	}		
	}
    
    
    /**
     * Starts FileBrowserActivity in the last used music folder, hiding hidden entries and
     * filtering by the supported extensions. The result arrives in onActivityResult with request
     * code 1.
     */
    private void DisplayFileBrowser() {
		Intent intent = new Intent("com.belnovio.myjavalibrary.androidfilebrowser.SELECT_FILE_ACTION", null, this, FileBrowserActivity.class);
		intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.startDirectoryPath", MainActivity.mFileBrowserDefaultMusicPath);
		intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.showHiddenFilesAndDirs", false);
		intent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.filefilterExtensions", AmazingApplication.getSupportedFileExtensions());
        startActivityForResult(intent, 1);
    }
    
    
    /**
     * Handles the Add and Edit buttons. Add first checks file permission, then opens the file
     * browser or the system audio picker depending on bUseMusicPicker; a failure to start the
     * picker is ignored. Edit toggles edit mode, shows "Done" in green or "Edit" in white, and
     * rebuilds the adapter with the other row layout.
     */
    public void onClick(View v) {
		if (v == m_buttonAdd) {
			boolean bFilePermissionGranted = MyAndroidUtils.doFilePermissionRequestTest(this);
			if (bFilePermissionGranted == true) {
				if ( AmazingApplication.bUseMusicPicker == false ) {			
			    	// File browser
					DisplayFileBrowser();
			    } else {		    	
			        try{
			            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			            intent.setType("audio/*");
			            startActivityForResult(intent, 1);
			        }
			        catch (Exception e){
			            
			        }   
			    }
			}
		} else if (v == m_buttonEdit) {
			mbIsEditing = !mbIsEditing;
			m_buttonEdit.setText(mbIsEditing ? "Done" : "Edit");
            m_buttonEdit.setTextColor(mbIsEditing ? Color.rgb(0, 176, 0) : Color.WHITE);
            
            // Replacing the adapter resets the scroll, so the first visible position is saved and
            // reselected.
            int oldFirstPosition = this.getListView().getFirstVisiblePosition();

            // update the layout
            privateSetListAdapter(mbIsEditing);
            this.getListView().setSelection(oldFirstPosition);
            
		}
	}
    
    /**
     * Returns the chosen track's file URI and this playlist's ID to the caller, sets
     * MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK and finishes. whichItem indexes
     * mPaths, which matches the list position.
     */
    private void returnFileFinishActivity(int whichItem) {
    	Intent returnIntent = new Intent();
    	returnIntent.setData(Uri.fromFile(new File(mPaths.get(whichItem))));
		returnIntent.putExtra(Playlist_ID_Intent_String, mPlaylistIDString);
		MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = true;
    	setResult(RESULT_OK, returnIntent);
        finish();
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
    	if (mbIsEditing == false) {
    		returnFileFinishActivity(position);
    	}
	}

}
