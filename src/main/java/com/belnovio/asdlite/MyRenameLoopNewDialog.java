/*
 * A text dialog prefilled with a loop's name. On OK it renames the loop at the stored position in
 * the activity's adapter.
 */
package com.belnovio.asdlite;

import android.widget.Toast;

import com.belnovio.loops.ASDLoop;
import com.belnovio.myjavalibrary.MyGetTextDialog;

class MyRenameLoopNewDialog extends MyGetTextDialog {
    private              int                    selectedItem = 0;
    private 			 ManageLoopsActivity 	mActivity;
	
	
	MyRenameLoopNewDialog(ManageLoopsActivity context, String currentName, int item) {
		super(context, currentName);
		mActivity = context;
		selectedItem = item;
	}

	@Override
	public void tappedOK() {
        DragNDropLoopAdapter adapter = (DragNDropLoopAdapter)mActivity.getListAdapter();
        ASDLoop loop = adapter.getItem(selectedItem);
        
    	// Empty input gets a placeholder name plus a toast. The list is refreshed in either case.
    	if (mFinalText.isEmpty()) {
            loop.setName("\"Name is missing");
           	Toast.makeText(mActivity, "It's much better to give the loop a name ;-)", Toast.LENGTH_LONG).show();
    	}
    	else {
            loop.setName(mFinalText);
    	}
    	
    	adapter.notifyDataSetChanged();
	}
}
