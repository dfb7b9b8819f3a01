/*
 * Shows the loops saved for the player's current file in a drag-and-drop list and lets the user
 * add, rename, reorder, remove and recall them. onCreate opens an ASDLoopDataSource for the file
 * path and loads its loops into mLoops, which each list adapter is built on. Add and rename change
 * the list, not the database. onPause rewrites the whole table from the adapter when something
 * changed, and onResume reopens the source. Outside edit mode, tapping a loop copies its settings
 * into the shared PlayerModel and closes the screen. In edit mode it opens a rename dialog.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDLoop;
import com.belnovio.loops.ASDLoopDataSource;

import java.util.ArrayList;

public class ManageLoopsActivity extends ListActivity {
    private              PlayerModel            m_playerModel;
    private              String                 m_pathToFile;
    /**
     * Picks the row layout and whether the list view allows dragging and removing.
     */
    private              boolean                mbIsEditing = false;
    /**
     * Set by Add and by toggling Edit. Drag and remove only work in edit mode, so reaching them
     * also sets it. When set, onPause rewrites the table.
     */
    private              boolean                mbDataChanged = false;
    /**
     * Rename dialog from the last edit-mode tap, dismissed in onStop.
     */
    private              AlertDialog            mAlert = null;
	                     Button                 m_buttonHide;
	                     Button                 m_buttonAdd;
	                     Button				    m_buttonEdit;
	
	private 			 ASDLoopDataSource 	   	datasource;
	/**
	 * Both adapters are built on this list, so switching mode keeps loops that were added.
	 */
	ArrayList<ASDLoop> 					   	  	mLoops;
  
	////////////////
    // Our Overrides
    ////////////////
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must supply buttonLeft, buttonMiddle and buttonRight. Only the left and right
        // ones are used here.
        setContentView(R.layout.three_buttons_listview_layout);
        
		m_buttonAdd = (Button) findViewById(R.id.buttonLeft);
		m_buttonAdd.setText("Add");		

		m_buttonHide = (Button) findViewById(R.id.buttonMiddle);
		m_buttonHide.setVisibility(View.INVISIBLE);
		
		m_buttonEdit = (Button) findViewById(R.id.buttonRight);
		m_buttonEdit.setText("Edit");		
		
        // Get reference to global model
        AmazingApplication app = (AmazingApplication) this.getApplication();
        m_playerModel = app.m_playerModel;
    
        // Create a data-source for storing the loops
        m_pathToFile = m_playerModel.GetPathAsString();
    	// Loops are stored per file, keyed by the current file path.
    	datasource = new ASDLoopDataSource(this, m_pathToFile);
    	datasource.open();    	
    	
    	// get all loops for INITIAL list
    	mLoops = datasource.getAllLoops();
    	
    	// Set the list adapter for the current mode
        mbIsEditing = false;
        privateSetListAdapter(mbIsEditing);
    }
    
    @Override
    protected void onResume() {
    	// Open db again
    	datasource.open();
    	super.onResume();
    }
    
    @Override
    protected void onPause() {
    	// Close db
     	if (mbDataChanged) {
    		// Drag and drop reorder only the adapter, so the table is emptied and refilled to
    		// match the list.
    		datasource.deleteAllLoops(); // delete all and
    		
    		// insert from list. We need to do this to keep the order of the list as drag&drop does not modify db
    		DragNDropLoopAdapter adapter = (DragNDropLoopAdapter)getListAdapter();
    		if (adapter.getCount() > 0) {
    			// Walks from the last item to the first. For example, a list [A, B, C] is inserted
    			// as C, B, A.
    			for (int item=adapter.getCount()-1; item>=0; item--) {
    				ASDLoop loop = adapter.getItem(item);
    		    	datasource.createAndInsertLoop(m_pathToFile, loop.getName(), loop.getStart(), loop.getEnd(), loop.getStretch(), loop.getPitch(), loop.getMix());
    			}
    		}
    	}
    	// Closed on every pause, even when nothing was written.
    	datasource.close();
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        // Dismisses a still-showing rename dialog so it is not left on a stopped activity.
        if (mAlert != null) {
            if (mAlert.isShowing()) {
                mAlert.dismiss();
            }
        }
    }
    
    ////////////////////
    // Helper functions
    ////////////////////
    private void privateSetListAdapter(boolean bEditMode) {
    	// A new adapter is needed because edit mode uses a different row layout.
    	if (bEditMode)
    		this.setListAdapter(new DragNDropLoopAdapter(this,
                    new int[] { R.layout.dragitem_edit_mode_two_lines },
                    new int[] { R.id.DnDTextView02 }, mLoops, m_playerModel));
    	else
	        this.setListAdapter(new DragNDropLoopAdapter(this,
	                        new int[] { R.layout.dragitem_text_only_two_lines },
	                        new int[] { R.id.DnDTextView02 }, mLoops, m_playerModel));
    	
        // Notify DnD List View about the new adapter
        ListView listView = getListView();
        // Listeners are attached only when the layout's list is a DragNDropListView. setIsEditable
        // turns dragging on just in edit mode.
        if (listView instanceof DragNDropListView) {
                ((DragNDropListView) listView).setDropListener(mDropListener);
                ((DragNDropListView) listView).setRemoveListener(mRemoveListener);
                ((DragNDropListView) listView).setDragListener(mDragListener);
                ((DragNDropListView) listView).setIsEditable(bEditMode);
        }
    	
    }
    
    // returns in how many loops we find the same name, which should not exist
    private long countItemsForNameInAdapter(String name) { 
    	// Counts exact, case-sensitive name matches. Zero means the name is free.
    	DragNDropLoopAdapter adapter;
    	adapter = (DragNDropLoopAdapter)this.getListAdapter();
    	
    	long nFound = 0;
    	for (int i=0; i<adapter.getCount(); i++) {
    		ASDLoop loop = adapter.getItem(i);
    		if (loop.getName().equals(name))
    			nFound++;
		}    	
    	return nFound;
    }
    
    ///////////////////
    // The GUI clicked
    ///////////////////
    
    @SuppressLint("DefaultLocale")
	public void onClick(View v) {    	
    	DragNDropLoopAdapter adapter = (DragNDropLoopAdapter)this.getListAdapter();
    	if (v == m_buttonAdd) {
    		mbDataChanged = true;
    		
    		// Create a new loop
    		int nextLoopNumber = adapter.getCount();
    		// Starts at the item count and increments before testing. For example, with "Loop 1",
    		// "Loop 2" and "Loop 4", the count is 3, so it tries "Loop 4" (taken) and then takes
    		// "Loop 5".
    		do {
    			++nextLoopNumber;
    			
    		} while (countItemsForNameInAdapter(String.format("Loop %d", nextLoopNumber)) != 0);

    		String newLoopName = String.format("Loop %d", nextLoopNumber);
    		// The new loop captures the player's current start, end, stretch, pitch and mix.
    		ASDLoop loop = new ASDLoop(newLoopName, m_playerModel.GetStartPosition(), m_playerModel.GetEndPosition(), m_playerModel.GetTimeStretch(), m_playerModel.GetPitch(), m_playerModel.GetMix());
    		
    		// And Add it to the list
    		int index = 0;
    		// New loops go to the top, and the list scrolls there.
    		mLoops.add(index, loop);
    		adapter.notifyDataSetChanged();
            getListView().smoothScrollToPosition(index);
    	}
		else if (v == m_buttonEdit) {
    		mbDataChanged = true;
    		
    		// switch edit mode
    		mbIsEditing = !mbIsEditing;
    		m_buttonEdit.setText(mbIsEditing ? "Done" : "Edit");
    		// Green text while editing, white otherwise.
    		m_buttonEdit.setTextColor(mbIsEditing ? 0xFF00B000 : Color.WHITE);
    		
    		// Refresh the view
            int oldFirstPosition = getListView().getFirstVisiblePosition();
    		// Replacing the adapter resets scrolling, so the first visible position is saved
    		// before and restored after.
    		privateSetListAdapter(mbIsEditing); // refresh list as it needs other layout while in edit mode

            // Restore position to the first visible view
            getListView().setSelection(oldFirstPosition);
		}
    }
    
    //////////////////////////
    // The List-item was clicked
    //////////////////////////
    
    @Override
    public void onListItemClick(ListView l, final View v, final int position, final long id) {
    	DragNDropLoopAdapter adapter;
    	adapter = (DragNDropLoopAdapter)this.getListAdapter();
    	
    	
    	if (mbIsEditing) {
    		ASDLoop loop = adapter.getItem(position);
    		// The dialog keeps the position, so it renames whatever item is at that index when OK
    		// is tapped.
    		MyRenameLoopNewDialog myRenameLoopDialog = new MyRenameLoopNewDialog(this, loop.getName(), position);
    		mAlert = myRenameLoopDialog.getDialogHandle();
    	}
    	else {
        	ASDLoop loop = adapter.getItem(position);

        	// Playback is stopped before the settings are applied and restarted afterwards only if
        	// it was running.
        	boolean bWasPlaying    = m_playerModel.IsPlaying();
        	if (bWasPlaying) {
        		m_playerModel.StopPlayback();
        	}
    		
        	// Set everything back in the player 
    		m_playerModel.SetStartSliderAction((float)loop.getStart(), false);
    		m_playerModel.SetEndSliderAction((float) loop.getEnd(), false);
    		m_playerModel.SetTimeStretch((float) loop.getStretch());
    		m_playerModel.SetPitch((float) loop.getPitch());
    		m_playerModel.SetMix((float) loop.getMix());
    		    		
    		// And restart playback
        	if (bWasPlaying) {
    	    	m_playerModel.PlayStop(false, true);
        	}

            // Recalling a loop returns to the previous screen.
            finish();
    	}
    }
    
    private DropListener mDropListener = new DropListener() {
            public void onDrop(int from, int to) {
                    // Reorders the adapter's item from one index to another and redraws. The
                    // database is updated only in onPause.
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof DragNDropLoopAdapter) {
                            ((DragNDropLoopAdapter) adapter).onDrop(from, to);
                            ((DragNDropLoopAdapter)adapter).notifyDataSetChanged();
                    }
            }
    };

    private RemoveListener mRemoveListener = new RemoveListener() {
            public void onRemove(int which) {
                    // Removes the item at the index from the adapter, and the list is redrawn.
                    ListAdapter adapter = getListAdapter();
                    if (adapter instanceof DragNDropLoopAdapter) {
                            ((DragNDropLoopAdapter) adapter).onRemove(which);
                            ((DragNDropLoopAdapter)adapter).notifyDataSetChanged();
                    }
            }
    };
    
    private DragListener mDragListener = new DragListener() {
    	// Highlight colour set on the row being dragged.
    	int backgroundColor       = Color.argb(224, 31, 124, 124);
        int defaultBackgroundColor;
        
        public void onDrag(int x, int y, ListView listView) {
        }

        public void onStartDrag(View itemView) {
                itemView.setVisibility(View.INVISIBLE);
                // Saves the row's drawing-cache background colour so onStopDrag can restore it.
                defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
                itemView.setBackgroundColor(backgroundColor);
        }

        public void onStopDrag(View itemView) {
            // A null view means a row was removed, so every child row that exists is made visible
            // again and reset. Indexes with no child view are skipped.
            if(null == itemView ) {     //this is case when a row is deleted from the Row
            	ListView listView = getListView();
                for(int i=0; i < listView.getCount(); i++) {
                    View aView =listView.getChildAt(i);
                    if(aView != null) {
                        aView.setVisibility(View.VISIBLE);
                        aView.setBackgroundColor(defaultBackgroundColor);
                    }
                }               
            }
            else {  // For normal Row reordering
                itemView.setVisibility(View.VISIBLE);
                itemView.setBackgroundColor(defaultBackgroundColor);                    
            }
        }               
    };    
}
