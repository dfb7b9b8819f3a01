/*
 * Dialog that renames one playlist entry. On OK, the text in mFinalText replaces the string at
 * mPosition in the list it was given; if that text is empty, a fixed placeholder is stored and a
 * toast is shown. The activity's drag-and-drop adapter is then refreshed and the activity is
 * flagged as changed.
 */
package com.belnovio.asdlite;

import android.widget.Toast;

import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.belnovio.myjavalibrary.MyGetTextDialog;

import java.util.ArrayList;

class MyRenamePlaylistDialog extends MyGetTextDialog {

	private AllPlaylistsActivity mActivity;
	private ArrayList<String> mContent;
	private int mPosition;

	MyRenamePlaylistDialog(AllPlaylistsActivity context, String currentName,
			ArrayList<String> content, int position) {
		super(context, currentName);
		mActivity = context;
		mContent = content;
		mPosition = position;
	}

	// called when the 'OK' button is clicked
	@Override
	public void tappedOK() {
		if (mFinalText.isEmpty()) {
			mContent.set(mPosition, "\"Name is missing");
			Toast.makeText(mActivity,
					"It's much better to give the playlist a name ;-)",
					Toast.LENGTH_LONG).show();
		} else {
			mContent.set(mPosition, mFinalText);
		}
		// The list is changed in place, so the adapter must be notified before the list view shows
		// the new name.
		DragNDropAdapter adapter = (DragNDropAdapter) mActivity.getListAdapter();
		adapter.notifyDataSetChanged();
		mActivity.SetDataChanged();
	}
}
