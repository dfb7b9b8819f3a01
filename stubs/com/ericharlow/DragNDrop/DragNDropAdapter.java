// Stand-in for the outside drag-and-drop list widget library (com.ericharlow.DragNDrop), written from
// its callers' use.
package com.ericharlow.DragNDrop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows from itemLayouts[0] with the string in the TextView itemIDs[0]. Works on the caller's list
 * in place, so drops and removes change the caller's list too.
 */
public class DragNDropAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private int mId;
	private int mLayout;
	private ArrayList<String> mContent;

	public DragNDropAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<String> content) {
		mInflater = LayoutInflater.from(context);
		mId = itemIDs[0];
		mLayout = itemLayouts[0];
		mContent = content;
	}

	@Override
	public int getCount() {
		return mContent.size();
	}

	@Override
	public String getItem(int position) {
		return mContent.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(mLayout, parent, false);
		}
		TextView text = (TextView) convertView.findViewById(mId);
		text.setText(mContent.get(position));
		return convertView;
	}

	public void onRemove(int which) {
		mContent.remove(which);
	}

	public void onDrop(int from, int to) {
		String temp = mContent.get(from);
		mContent.remove(from);
		mContent.add(to, temp);
	}
}
