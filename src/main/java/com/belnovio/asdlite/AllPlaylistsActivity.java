/*
 * Shows the list of saved playlists, lets the user reorder, add, rename and delete them, and opens
 * a chosen playlist in another screen. onResume loads the rows into two parallel lists,
 * mDisplayName and mInternalName, which must stay index-aligned through every edit. It first adds
 * the built-in Recent Files entry and, when Spotify is enabled, the Spotify entry, if either is
 * absent. onPause writes the lists back and closes the database. Static helpers let other code
 * look up IDs and names without this screen being open.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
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

import java.util.ArrayList;
import java.util.Random;

//================================== AllPlaylistsActivity =====================================

public class AllPlaylistsActivity extends ListActivity {

    /**
     * The quote characters are part of the stored name; lookups compare against the exact string.
     */
    private static final String myRecentFilesNameString = "\"My Recent Files\"";
    private static final String mySpotifyNameString     = "\"My Spotify Playlists\"";

    /**
     * Column order here is _id, internal ID, display name, the same order as the helper's
     * *_COLUMN_INDEX constants.
     */
    static final String[] ALL_COLUMS       = { AllPlaylistsSQLiteHelper.COLUMN_ID,
    		  AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING,
    		  AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME};
    static final String[] INTERNAL_NAME_COLUM = { AllPlaylistsSQLiteHelper.COLUMN_ID,
    		  AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING};
    
    /**
     * Reserved IDs are the decimal text of Integer.MAX_VALUE and MAX_VALUE - 1;
     * createUniqueIDString_STATIC never hands these out, so random IDs cannot collide with them.
     */
    private static final String mSpotifyIDString = Integer.toString( Integer.MAX_VALUE );
    public  static final String mSpotifyRecentTracksIDString = Integer.toString( Integer.MAX_VALUE - 1 );
    
    /**
     * Index i of mDisplayName belongs to the same playlist as index i of mInternalName.
     */
    ArrayList<String> mDisplayName;
    ArrayList<String> mInternalName;
    
    /**
     * Set by any edit; when false, onPause leaves the table untouched.
     */
    private boolean    mbDataChanged = false;
    /**
     * Remembered between the remove gesture and the YES button, because the dialog callback has no
     * position of its own.
     */
    private int        mWhichItemToDelete;
    
    private boolean    mbIsEditing   = false;
    
    Button m_buttonNew;
    Button m_buttonHide;
    Button m_buttonEdit;
    
    private SQLiteDatabase            mDatabase;
    private AllPlaylistsSQLiteHelper  mDBHelper;

        
    /**
     * Opens its own helper, scans every row and returns the internal ID of the row named Recent
     * Files. Returns null if no such row exists or if any step throws.
     */
    public static String getRecentFilesIDString_STATIC(Context pContext) {
    	String pID = null; 
    	try {
    		AllPlaylistsSQLiteHelper dbHelper = new AllPlaylistsSQLiteHelper(pContext);
    		SQLiteDatabase database = dbHelper.getReadableDatabase();
    		Cursor cursor =
            		database.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS,
            				ALL_COLUMS, null, null, null, null, null);
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			String pDisplayName = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME));
    			if(AllPlaylistsActivity.myRecentFilesNameString.compareTo(pDisplayName) == 0)
    			{
    				pID = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING));
    				break;
    			}
    			cursor.moveToNext();
    		}
    		// Make sure to close the cursor
    		cursor.close();
    		dbHelper.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return pID;
    }


    /**
     * Full scan for the row whose internal ID equals pID, returning its display name, or null when
     * none matches. A null pID throws inside the try, so null is returned.
     */
    public static String getNameForIDString_STATIC(Context pContext, String pID) {
    	String pDisplayName = null; 
    	try {
    		AllPlaylistsSQLiteHelper dbHelper = new AllPlaylistsSQLiteHelper(pContext);
    		SQLiteDatabase database = dbHelper.getReadableDatabase();
    		Cursor cursor =
            		database.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS,
            				ALL_COLUMS, null, null, null, null, null);
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			String pInternalIDString = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING));
    			if(pID.compareTo(pInternalIDString) == 0)
    			{
    				pDisplayName = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME));
    				break;
    			}
    			cursor.moveToNext();
    		}
    		// Make sure to close the cursor
    		cursor.close();
    		dbHelper.close();
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	return pDisplayName;
    }
    
       
    /**
     * Draws random ints until one matches no stored internal ID and neither reserved ID. The
     * database must already be open. Each candidate rescans the whole table, so cost grows with
     * table size times retries.
     */
    @SuppressLint("DefaultLocale")
	private static String createUniqueIDString_STATIC(SQLiteDatabase pDatabase){
    	// Keep drawing random IDs until one is found that is not already used
    	boolean bDuplicateFound = false;
    	String aStringID = null;
    	do{
    		bDuplicateFound = false;
    		Random pRandomGen = new Random();
    		int    pInt = pRandomGen.nextInt();
    		aStringID = String.format("%d", pInt);
    		 
    		Cursor cursor =
            		pDatabase.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS,
            				INTERNAL_NAME_COLUM, null, null, null, null, null);
    		cursor.moveToFirst();
    		while (!cursor.isAfterLast()) {
    			String pInternalIDString = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING));
    			// The reserved-ID checks do not depend on the row, but they sit inside the row
    			// loop, so they only run when the table has at least one row.
    			if(       	(aStringID.compareTo(pInternalIDString) == 0) ||
    					  	(aStringID.compareTo(mSpotifyIDString) == 0) ||
    					  	(aStringID.compareTo(mSpotifyRecentTracksIDString) == 0))
    			{
    				bDuplicateFound = true;
    				break;
    			}    			
    			cursor.moveToNext();
    		}
    		// Make sure to close the cursor
    		cursor.close();    		
    	}while(bDuplicateFound);
    	return aStringID;
    }
    

    /**
     * Public setter so code outside this class can force the lists to be written back on pause.
     */
    public void SetDataChanged(){
    	mbDataChanged = true;
    }

    
    /**
     * After the adapter reorders its rows, the same move is applied to mInternalName to keep both
     * lists aligned. Example: from 3 to 0 removes the element at 3 and inserts it at 0, shifting
     * elements 0 to 2 down by one.
     */
    private DropListener mDropListener = 
    		new DropListener() {
        public void onDrop(int from, int to) {
            ListAdapter adapter = getListAdapter();
            if (adapter instanceof DragNDropAdapter) {
                ((DragNDropAdapter)adapter).onDrop(from, to);
                ((DragNDropAdapter)adapter).notifyDataSetChanged();               
            }                
            
            String temp = mInternalName.get(from);
            mInternalName.remove(from);
            mInternalName.add(to, temp);            
            mbDataChanged = true;
        }
    };

    /**
     * Only records the position and shows the confirmation dialog; the actual removal waits for
     * YES in doRemoveItem.
     */
    private RemoveListener mRemoveListener =
        new RemoveListener() {
        public void onRemove(int which) {
        	mWhichItemToDelete = which;
        	showDialog( AllPlaylistsActivity.this.mDeleteDialogID );
        }
    };


    /**
     * Tints the dragged row and restores its previous background colour when the drag ends.
     */
    private DragListener mDragListener =
            new DragListener() {

        int backgroundColor  = Color.argb(224, 0x1F, 0x7C, 0x7C);
        int defaultBackgroundColor;
        
        public void onDrag(int x, int y, ListView listView) {
        }

        public void onStartDrag(View itemView) {
            itemView.setVisibility(View.INVISIBLE);
            // Saved here so onStopDrag can restore the colour the row had before the drag.
            defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
            itemView.setBackgroundColor(backgroundColor);
        }

        public void onStopDrag(View itemView) {
        	// With no item view, the visible children are walked and only those that are
        	// DragNDropListView instances are reset.
        	if(itemView == null )
        	{
        		ListView listView = AllPlaylistsActivity.this.getListView();
        		for(int i = 0; i < listView.getCount(); i++) {
                  View aView = listView.getChildAt(i);
                  if(aView instanceof DragNDropListView)
        	      {
        		    if( aView != null)
        		    {
        			   aView.setVisibility(View.VISIBLE);
        			   aView.setBackgroundColor(defaultBackgroundColor);
        		    }
        	      }
        		}
        	}
        	else
        	{
      	       itemView.setVisibility(View.VISIBLE);
      	       itemView.setBackgroundColor(defaultBackgroundColor);
        	}
        }
    };


    /**
     * A new adapter is built over the same mDisplayName list each time; only the row layout
     * changes between edit and view mode. Listeners and the editable flag are set only when the
     * list view is a DragNDropListView.
     */
    private void privateSetListAdapter(boolean bEditMode) {
    	if(bEditMode){
    	    setListAdapter(new DragNDropAdapter(this, new int[]{R.layout.dragitem_edit_mode}, new int[]{R.id.DnDTextView01}, mDisplayName ));    		
    	}
    	else
    	{
    		setListAdapter(new DragNDropAdapter(this, new int[]{R.layout.dragitem_text_only}, new int[]{R.id.DnDTextView01}, mDisplayName ));    		
    	}
        ListView listView = getListView();
        if (listView instanceof DragNDropListView) {
            ((DragNDropListView)listView).setDropListener(mDropListener);
            ((DragNDropListView)listView).setRemoveListener(mRemoveListener);
            ((DragNDropListView)listView).setDragListener(mDragListener);
            ((DragNDropListView)listView).setIsEditable(bEditMode);
        } 
    }
        
    
    /**
     * Rebuilds both lists from the table in query order. Spotify rows are skipped while Spotify is
     * disabled, and a later write-back after an edit rewrites the table from these lists alone.
     */
    private void setupDataBaseStuff(){
    	mbDataChanged = false;
    	mDBHelper     = new AllPlaylistsSQLiteHelper(this);
    	mDatabase     = mDBHelper.getWritableDatabase();

    	//Read display & internal names from the database
        try
        {    		
            Cursor cursor =
            		mDatabase.query(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS,
            				ALL_COLUMS, null, null, null, null, null);
            // If the query throws on the first resume, both lists stay null and the contains call
            // below throws to onResume, which shows the failure toast and finishes.
            mDisplayName         = new ArrayList<String>( cursor.getCount());
            mInternalName        = new ArrayList<String>( cursor.getCount());
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	String pInternalName = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING));
            	
            	if(pInternalName.equals(mSpotifyIDString)){  //spotify things get special treatment
            		if( AmazingApplication.bSpotifyEnabled)
            		{
            		   mInternalName.add(pInternalName);
            		   String pDisplayName = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME));
            		   mDisplayName.add( pDisplayName );
            		}
				}
            	else
            	{
            	   mInternalName.add(pInternalName);
            	   String pDisplayName = cursor.getString(cursor.getColumnIndex(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME));
            	   mDisplayName.add( pDisplayName );
            	}
            	cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
         }
         catch(Exception e)
         {
             e.printStackTrace();

         }
        //-----------------------------------------------------------------
        //Make sure that "My Recent Files" is present...        
        if( !mDisplayName.contains(myRecentFilesNameString)){
        	// Recent Files is matched by display name and inserted at 0 before the Spotify check,
        	// so when both are added the Spotify entry ends up first and Recent Files second.
        	mDisplayName.add(0, myRecentFilesNameString);
        	String pStringID = createUniqueIDString_STATIC( mDatabase );
        	mInternalName.add(0,pStringID);
        	mbDataChanged = true;
        }

        //-----------------------------------------------------------------
        //make sure that "My Spotify Playlists" is present...
        if(AmazingApplication.bSpotifyEnabled)
        {
            // Spotify is matched by its reserved internal ID rather than by name.
            if(!mInternalName.contains(mSpotifyIDString))
            {
            	mDisplayName.add(0, mySpotifyNameString );
            	mInternalName.add(0, mSpotifyIDString);
            	mbDataChanged = true;
            }
        }
        //-----------------------------------------------------------------       
        mbIsEditing = false;
        // Every resume starts in view mode, whatever mode was active before the pause.
        privateSetListAdapter(mbIsEditing);
    }
    
    
    /**
     * Write-back deletes every row and reinserts the lists in order, so table order equals list
     * order and rows receive fresh _id values. The helper is closed whether or not anything
     * changed.
     */
    private void destroyDataBaseStuff() {
    	try
    	{
	    	if(mbDataChanged) {
	    		//write the data back to the database
	    		mDatabase.delete( AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, null, null );
	    		// The loop count comes from mDisplayName; it relies on mInternalName having at
	    		// least as many entries.
	    		int numlists = mDisplayName.size();
	    		for(int i=0; i<numlists; i++){
	    			ContentValues values = new ContentValues();
	    			values.put(AllPlaylistsSQLiteHelper.COLUMN_INTERNAL_ID_STRING, mInternalName.get(i));
	    			values.put(AllPlaylistsSQLiteHelper.COLUMN_DISPLAY_NAME, mDisplayName.get(i));
	    			mDatabase.insert(AllPlaylistsSQLiteHelper.TABLE_PLAYLISTS, null, values);
	    		}
	    	}
    	    mDBHelper.close();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
      // Only wires the three buttons; database loading happens in onResume so it reruns every time
      // the screen returns.
      super.onCreate(savedInstanceState);
      setContentView(R.layout.three_buttons_listview_layout);
      m_buttonNew = (Button) findViewById(R.id.buttonLeft);
      m_buttonNew.setText("New");
      m_buttonHide = (Button) findViewById(R.id.buttonMiddle);
      m_buttonHide.setVisibility(View.INVISIBLE);
      m_buttonEdit = (Button) findViewById(R.id.buttonRight);
      m_buttonEdit.setText("Edit");
      // A static flag set elsewhere closes this screen before it is shown.
      if(MainActivity.g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK)
    	  finish();
    }


    @Override
    protected void onResume() {
    	super.onResume();
        try
        {
    	   setupDataBaseStuff();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	// The user is told the lists can't be shown and the screen closes.
        	Toast.makeText(getApplicationContext(), "Failed to create database! Can not show lists!", Toast.LENGTH_SHORT).show();
        	finish();
        }
    }
    

    @Override
    protected void onPause()
    {
    	// Saving on pause means changes persist even if the activity is later destroyed without a
    	// chance to save.
    	super.onPause();
    	destroyDataBaseStuff();
    }

    /**
     * Holds the rename dialog so onDestroy can dismiss it while it is still showing.
     */
    private AlertDialog mAlert = null;
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	if( (mAlert != null) && mAlert.isShowing())
    		mAlert.dismiss();
    }




	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.playlists_menu, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean bRetVal = false;
		// Only the help item is handled here; others go to the default handling.
		switch (item.getItemId()){
		case R.id.menu_help:
            Intent intent = new Intent(AllPlaylistsActivity.this, WebViewActivity.class);
            intent.putExtra("Is_Web_View_Intent_String", WebViewActivity.Web_View_All_Playlists_long_Value);
            startActivity(intent);
			bRetVal = true;
			break;
		default:
			bRetVal = super.onOptionsItemSelected(item);
		}
		return bRetVal;
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 is used for both the Spotify screen and the single-playlist screen; on
        // success the child's result intent is passed up and this screen closes too.
        switch (requestCode) {
        case 1: //request code used when opening a playlist
            if (resultCode == RESULT_OK) {
            	setResult(RESULT_OK, intent);
            	finish();
            }
            break;
        }
    }    
    
    
    /**
     * New appends a "New playlist" row with a fresh unique ID at the end of both lists and scrolls
     * to it. Edit toggles the mode and rebuilds the adapter.
     */
    public void onClick(View v) {
     if(v == m_buttonNew){
    	int pNumItems = mDisplayName.size();
    	mDisplayName.add(pNumItems, "New playlist");
    	String pNewUniqueID = createUniqueIDString_STATIC( mDatabase );
    	mInternalName.add(pNumItems,pNewUniqueID); // Create an internal name
    	((DragNDropAdapter)getListAdapter()).notifyDataSetChanged();
        ListView listView = getListView();
    	listView.smoothScrollToPosition(pNumItems); // "Scroll" to that new item...
        mbDataChanged = true;
     }
     else if( v == m_buttonEdit ){
    	 // Button reads "Done" in green while editing and "Edit" in white otherwise.
    	 mbIsEditing = !mbIsEditing;
    	 m_buttonEdit.setText( mbIsEditing ? "Done" : "Edit");
    	 m_buttonEdit.setTextColor( mbIsEditing ? Color.rgb(0, 0xB0, 0) : Color.WHITE);
    	 ListView listView = getListView();
         // Rebuilding the adapter resets the scroll, so the first visible position is saved and
         // restored.
         int oldFirstPosition = listView.getFirstVisiblePosition();
         privateSetListAdapter(mbIsEditing);
         listView.setSelection(oldFirstPosition);   //keep the scroll position when switching modes
     }
    }
 
    
    /**
     * In edit mode a tap renames the row; in view mode it opens the playlist.
     */
    public void onListItemClick(ListView l, View v,int position,long id)
    {
    	if(mbIsEditing){
			String pDisplayName = mDisplayName.get(position);
			// The two built-in entries are matched by display name and cannot be renamed.
			if( (pDisplayName.compareTo(mySpotifyNameString) != 0) &&
				(pDisplayName.compareTo(myRecentFilesNameString) != 0)   )
			{
				MyRenamePlaylistDialog pDialog = new MyRenamePlaylistDialog(AllPlaylistsActivity.this, mDisplayName.get(position), mDisplayName, position);
			    mAlert = pDialog.getDialogHandle();
			}
		}
        else
        {
        	String pInternalIDString = mInternalName.get(position);
        	if(pInternalIDString.compareTo(mSpotifyIDString) == 0){
        	    Intent intent = new Intent(AllPlaylistsActivity.this, SpotifyPlaylistsActivity.class);
                startActivityForResult(intent, 1); //<- Go to the SpotifyPlaylistsActivity
        	}
        	else
        	{
        		Intent intent = new Intent(this, OnePlaylistActivity.class);
        		// The internal ID, not the display name, identifies the playlist to the next
        		// screen.
        		intent.putExtra("PlaylistID_String" ,pInternalIDString); 
        		startActivityForResult(intent, 1);  //<- Go to the OnePlaylistActivity
        	}
        }       
    }
    
    
    
    /**
     * A constant initialiser makes this a compile-time constant, which the switch in
     * onCreateDialog requires.
     */
    private final int mDeleteDialogID = 0;
    
    @Override
    protected Dialog onCreateDialog(int id) {
         Dialog dialog = null;
         switch(id) {
         // Android caches this managed dialog after its first creation; YES reads
         // mWhichItemToDelete when clicked, so one dialog serves every row.
         case mDeleteDialogID:
            dialog = new AlertDialog.Builder(AllPlaylistsActivity.this)
                    .setTitle("Delete this playlist?")
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                	        doRemoveItem(mWhichItemToDelete);
                         }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int whichButton) {
                    //Intentionally do nothing...
                        }})
                    .create();
         }
         return dialog;
    }

    /**
     * The adapter removes its row first; then the matching internal ID is dropped so both lists
     * stay aligned.
     */
    private void doRemoveItem(int which) {
        ListAdapter adapter = getListAdapter();
        if (adapter instanceof DragNDropAdapter) {
            ((DragNDropAdapter)adapter).onRemove(which);
            ((DragNDropAdapter)adapter).notifyDataSetChanged();               
        }                
        // Out-of-range positions leave mInternalName untouched and do not mark the data as
        // changed.
        if(     (which          >= 0) &&
        		(which          <  (mInternalName.size()) ) )
        {
        	 mInternalName.remove(which);
             mbDataChanged = true;
  	    }
    }    

}
