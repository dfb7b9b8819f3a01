/*
 * Renders Track objects as two-line rows, the name above and "artist - album" below, and offers A
 * to Z plus '#' sections for fast scrolling. It reads whichever list setDataSource last gave it,
 * by reference, so the activity's edits appear after notifyDataSetChanged. getPositionForSection
 * maps a section letter to a row by scanning the list from the top.
 */
package com.belnovio.asdlite;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import com.belnovio.myjavalibrary.MyAndroidUtils;

import java.util.ArrayList;
import java.util.List;

import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.ArtistSimple;
import kaaes.spotify.webapi.android.models.Track;

class SpotifyTracksAdapter extends BaseAdapter implements SectionIndexer {

	/**
	 * Stores the reference, not a copy; the caller must call notifyDataSetChanged afterwards for
	 * the list to redraw.
	 */
	public void setDataSource(ArrayList<Track> newDataSource) {
		mAllTracks = newDataSource;
	}
	
    private LayoutInflater mInflater;
    private int[] mIds;
    private int[] mLayouts;
    private ArrayList<Track> mAllTracks;

    public SpotifyTracksAdapter(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<Track> allTracks) {
        init(context, itemLayouts, itemIDs, allTracks);
    }

    private void init(Context context, int[] itemLayouts, int[] itemIDs, ArrayList<Track> allTracks) {
    	mInflater = LayoutInflater.from(context);
        mIds = itemIDs;
        mLayouts = itemLayouts;
        mAllTracks = allTracks;		
	}

	@Override
	public int getCount() {
		return mAllTracks.size();
	}

	@Override
	public Track getItem(int position) {
		return mAllTracks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the id, so ids change whenever the list is refilled or
		// filtered.
		return position;
	}
	
    private static class ViewHolder {
        TwoLineListItem view;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With bDoAlways true the first branch is always taken, so every call inflates a new row
        // and convertView is not reused.
        boolean bDoAlways = true;

        if (convertView == null || bDoAlways) {
            convertView = mInflater.inflate(mLayouts[0], null);
            holder = new ViewHolder();
            holder.view = (TwoLineListItem) convertView.findViewById(mIds[0]);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        

        TextView tv0 = holder.view.getText1();
        tv0.setEllipsize(TextUtils.TruncateAt.END);
        tv0.setHorizontallyScrolling(false);
        tv0.setSingleLine();
        TextView tv1 = holder.view.getText2();
        tv1.setEllipsize(TextUtils.TruncateAt.END);
        tv1.setHorizontallyScrolling(false);
        tv1.setSingleLine();
        
        // Change height to fit two lines		
		TwoLineListItem tlli = holder.view;
		// Row height follows the text sizes: with 18px and 14px text, (18 + 14) * 1.90 = 60.8,
		// cast to 60.
		tv0.setTextAppearance(tlli.getContext(), android.R.style.TextAppearance_Medium);
		float f = tv0.getTextSize() + tv1.getTextSize();
		ViewGroup.LayoutParams params = tlli.getLayoutParams();
		params.height = (int)(f * 1.90);
		tlli.setLayoutParams(params);
		
        
        try {
        	Track t = mAllTracks.get(position);
        	tv0.setText(t.name);
            String album = null;
            String artist = null;
            
            AlbumSimple albumSimple = t.album;
            if (albumSimple != null)
            {
            	album = albumSimple.name;
            }
            
            List<ArtistSimple> artistList = t.artists;
            if (artistList != null)
            {
	            if (artistList.size() != 0)
	            {
	            	ArtistSimple artistSimple = artistList.get(0);
	            	artist = artistSimple.name;
	            }
            }
            
            // The second line is set only when both artist and album are known.
            if (artist != null && album != null) {
            	tv1.setText(String.format("%s - %s", artist, album));
            }
            
		} catch (Exception e) {
			// garbled song data.
			e.printStackTrace();
			// Any exception while reading the track replaces the first line with a fixed
			// placeholder.
			tv0.setText("Unknown track name!");
		}
        
		return convertView;
    
	}
	
    /**
     * 27 sections: index 0 to 25 are A to Z, index 26 is '#', and section numbers index this
     * string.
     */
    private static String mSections = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#"; 

	/**
	 * Returns the first row whose upper-cased first character equals the section letter; any row
	 * starting with a non-letter maps to '#' and jumps to the last row. With no match, it returns
	 * the row after the last one from an earlier section, e.g. rows "Apple","Cat" and section B
	 * (1): Apple gives min(1, 1) = 1, so Cat's row. An empty list gives 0.
	 */
	@Override
	public int getPositionForSection(int section) {
		int posIfNotFound = 0;
	    for (int i = 0; i < mAllTracks.size(); i++) {
	    	boolean bUnknownEntry = false;
	    	Track t = mAllTracks.get(i);
	    	char firstLetter = 'A';
			try {
				// An empty or missing name throws here, leaving firstLetter as 'A'.
				firstLetter = t.name.charAt(0);
			} catch (Exception e) {
		        e.printStackTrace();
			}

	        char l = Character.toUpperCase(firstLetter);
	        if (!MyAndroidUtils.isAsciiAlpha(l)) {
	        	bUnknownEntry = true;
	        	l = '#'; // numbers, spaces, symbols will be hashes
	        }
	        
	        if (l == mSections.charAt(section)) {
	        	
	        	if (bUnknownEntry) {
	        		// Go to the absolute end since sorted alphabetically
	            	return getCount() - 1;
	        	}
	            return i;
	        } 
	        else if (section > mSections.indexOf(l))
	        	posIfNotFound = Math.min(i + 1, getCount() - 1); // sorted: the next entry follows the section
	    }
	    return posIfNotFound;
	}

	@Override
	public int getSectionForPosition(int arg0)
	{
		return 0;
	}

	/**
	 * Builds one-character strings "A" to "Z" and "#" for the fast-scroll overlay, in the same
	 * order as mSections.
	 */
	@Override
	public Object[] getSections()
	{
        String[] sections = new String[mSections.length()];
        for (int i = 0; i < mSections.length(); i++)
        {
            sections[i] = "" + mSections.charAt(i);
        }
        return sections;
	}
    

    
}
