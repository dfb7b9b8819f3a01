/*
 * List adapter over a caller-supplied list of ASDLoop. Each loop is drawn as a two-line row with
 * its name, start and end times, speed, pitch and mix. Removals and drag-drops change that same
 * list in place, so the caller sees the new order. Start and end are turned into m:ss using the
 * PlayerModel's total playing time.
 */
package com.belnovio.asdlite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDLoop;

import java.util.ArrayList;
import java.util.Locale;

class DragNDropLoopAdapter extends BaseAdapter implements RemoveListener,
		DropListener {

	private LayoutInflater mInflater;
	private ArrayList<ASDLoop> mLoops;
	/**
	 * Only index 0 of this array and of mLayouts is read: the row layout to inflate and the id of
	 * its TwoLineListItem.
	 */
	private int[] mIds;
	private int[] mLayouts;

	private PlayerModel m_playerModel;

	public DragNDropLoopAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<ASDLoop> content, PlayerModel playerModel) {
		init(context,itemLayouts, itemIDs, content, playerModel);
	}

	private void init(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<ASDLoop> content, PlayerModel playerModel) {
		mInflater = LayoutInflater.from(context);
		mIds = itemIDs;
		mLayouts = itemLayouts;
		mLoops = content;

		m_playerModel = playerModel;
	}

	@Override
	public int getCount() {
		return mLoops.size();
	}

	@Override
	public ASDLoop getItem(int position) {
		return mLoops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids shift after a removal or a drop.
		return position;
	}

	/**
	 * fPos is multiplied by the track length, so it is a fraction of the total time. Example: a
	 * 200 s track and 0.5 give 100 s, shown as "1:40"; with no file open every time shows "0:00".
	 */
	private String formatTimeString(double fPos) {
		boolean bIsValidFileOpen = m_playerModel.IsOpen();

		double fTotalTimeInSeconds = 0.0;
		if(bIsValidFileOpen) {
			fTotalTimeInSeconds = m_playerModel.GetTotalPlayingTime();
		}

		double currentPosSec = fTotalTimeInSeconds * fPos;
		// Casting before dividing drops the fractional seconds.
		int min = (int) (currentPosSec) / 60;
		int sec = (int) (currentPosSec) % 60;
		return  String.format(Locale.getDefault(), "%d:%02d", min, sec);
	}

	@Override
	//Get a View that displays the data at the specified position in the data set.
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		boolean bDoAlways = true;
		if (convertView == null || bDoAlways) {
			convertView = mInflater.inflate(mLayouts[0], null);

			holder = new ViewHolder();
			holder.view = (TwoLineListItem) convertView.findViewById(mIds[0]);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		ASDLoop loop = mLoops.get(position);

		TextView text1 = holder.view.getText1();
		TextView text2 = holder.view.getText2();

		text1.setText(loop.getName());

		String startTimeTxt = formatTimeString(loop.getStart());
		String endTimeTxt = formatTimeString(loop.getEnd());
		// Stretch 1.25 shows "80 %".
		String speedStr = String.format(Locale.getDefault(), "%.0f %%",  100.0/loop.getStretch());
		String pitchStr = String.format(Locale.US, "%.2f", loop.getPitch());
		int nMix = (int)(loop.getMix()*100);
		String mixStr = String.format( Locale.getDefault(), "Mix: Left %d Right %d", (100-nMix), nMix);
		text2.setText( String.format("Start: %s   End: %s \nSpeed: %s   Pitch: %s   %s", startTimeTxt, endTimeTxt, speedStr, pitchStr, mixStr));

		return convertView;
	}

	static private class ViewHolder {
		TwoLineListItem view;
	}

	@Override
	public void onRemove(int which) {
		// Indices outside the list are ignored.
		if (which < 0 || which >= mLoops.size()) return;
		mLoops.remove(which);
	}

	@Override
	public void onDrop(int from, int to) {
		// The value of to is an index into the list after the removal: for [A,B,C,D], from 1 and
		// to 3 gives [A,C,D,B].
		ASDLoop temp = mLoops.get(from);
		mLoops.remove(from);
		mLoops.add(to, temp);
	}
}
