package com.belnovio.myjavalibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.TwoLineListItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * 
 * Allows a user to browse the files on a device.
 *
 */
@SuppressLint({ "DefaultLocale", "NewApi" })	// turn off warning about calling toLowerCase() without a locale, and the NewApi warning.
public class FileBrowserActivity extends Activity implements OnCollectAllFilesInDirectory {
	private static final String logtag = "myjavalibrary";
    private static final int m_listViewBackgroundColorAsInt = Color.DKGRAY;	

	ArrayList<String> m_pathDirsList = new ArrayList<String>();
	private List<Item> m_itemList = new ArrayList<Item>();
	private File m_rootDirectory = null;

	private boolean m_showHiddenFilesAndDirs = false;
	private boolean m_directoryShownIsEmpty = false;
	private String m_filterFileExtension = null;
	String [] m_extensionsArray = null;
	
	ListView m_listView = null;
	ArrayAdapter<Item> m_adapter = null;	
	SearchFileAdapter m_searchFileAdapter = null;

	public static final String INTENT_ACTION_SELECT_FILE 				= "com.belnovio.myjavalibrary.androidfilebrowser.SELECT_FILE_ACTION";
	public static final String kShowHiddenFilesAndDirsKey 				= "com.belnovio.myjavalibrary.androidfilebrowser.showHiddenFilesAndDirs";
	public static final String kStartDirectoryKey 						= "com.belnovio.myjavalibrary.androidfilebrowser.startDirectoryPath";
	public static final String kFileFilterExtensionsKey 				= "com.belnovio.myjavalibrary.androidfilebrowser.filefilterExtensions";
	
	private Stack<Integer> myStack = new Stack<Integer>();
	private AlertDialog mAlert = null;

	boolean mbIsSearching = false;
	String mLastSearchString = "";
	List<File> mSearchFileList = null;
	boolean mbUpdateSearchFileList = true;
	CollectAllFilesInDirectory mCollectAllFilesInDirectory = null;
	
	// ########################################################################
    /*
     * Depending on whether a search is going on, set the image and text of the left button.
     */
	private void setLeftTopButtonImageAndText() {
		// This one button is both "Parent Folder" and "Cancel Search", so its icon and text must
		// follow mbIsSearching whenever that flag changes.
		Button b = (Button) findViewById(R.id.upDirectoryButton);
		if (mbIsSearching){
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.stop_search, 0, R.drawable.dir_search_alpha_zero, 0);
			b.setText("Cancel Search");
		}else{
			b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.dir_up, 0, R.drawable.dir_search_alpha_zero, 0);
			b.setText("Parent Folder");
		}
	}	
	
	// ##########################################################################
    private void collectFilesInSearchList() {
		for(File file : mSearchFileList){
			
			// Only the name without its extension is matched, so typing "mp3" does not match every
			// .mp3 file.
			String nameNoExt = MyStringUtils.deleteFileExtension( file.getName() );
 			// use regex to see if the song name contains the search string, taken literally. Case-insensitive, .* means any number of any character
 			String regexStr = "(?i).*";
 			regexStr += Pattern.quote(mLastSearchString);
 			regexStr += ".*";
			boolean songNameMatches = false;
 			try{
	 			songNameMatches = nameNoExt.matches(regexStr);
 			}catch(Exception e){
 				Log.d(logtag, "FileBrowserActivity collectFilesInSearchList() nameNoExt.matches(regexStr) exception");
 				continue;
 			}
	 			
 			if (songNameMatches){
				Item item = new Item(file, mbIsSearching);
				m_itemList.add(item);
 			}				
		}
		if (m_itemList.size() == 0){
			// When nothing matches, one placeholder Item with a null file is added. Its text is
			// "No matches", and clicking it does nothing because its file is null.
			m_itemList.add(0, new Item(null, mbIsSearching)); 	// populate the item list with this 'no items' object
		}else{
			 Collections.sort(m_itemList, new ItemFileNameComparator());
		}
    }
	
	// ####################################################################
	@Override
	public void onAllFilesCollected(List<File> allFiles) {
		// The collected files are kept and reused by later searches until mbUpdateSearchFileList
		// is set again. A search cancelled while they were collected shows none of them.
		mSearchFileList = allFiles;
		if (mbIsSearching){
			collectFilesInSearchList();
			notifyAdapter();
		}
	}
	// ####################################################################
	@Override
	public void onAllFilesCollectedWasCanceled() {
		// A canceled collection is never reused, so the next search must collect again.
		mbUpdateSearchFileList = true;
		cancelSearch();
	}
	
	// ########################################################################
    // switch the listview between the two adapters, one for browsing files and one for search results.
	private void setListAdapter() {
		if (mbIsSearching){
			m_listView.setAdapter(m_searchFileAdapter);
		}else{
			m_listView.setAdapter(m_adapter);
		}
	}
	
	// ########################################################################
	private void notifyAdapter() {
		if (mbIsSearching){
			m_searchFileAdapter.notifyDataSetChanged();
		}else{
			m_adapter.notifyDataSetChanged();
		}
	}
	
	// ########################################################################
    // The mSearchFileList is the list of files found recursively below the root directory.
    // If it needs updating, collect the files again in the background; the matching happens when they are collected.
    // Otherwise go through the saved files and put the ones matching the search string in the item list.
	private void startSearch(String searchString) {
            mLastSearchString = searchString;		// put this in a private member variable
 			// The search always covers the folder shown now and everything below it.
 			File startDir = m_rootDirectory;
			m_itemList.clear();
			// An empty string leaves the item list empty, with no placeholder.
			if (searchString.isEmpty()){
				showToast("Please type a search string!");
			}else{
				if (mSearchFileList == null){
					mSearchFileList = new ArrayList<File>();
				}
				// The flag is set again whenever the shown folder changes. Until then, new search
				// strings only re-filter the saved file list. After a new collection starts, the
				// matches arrive later through onAllFilesCollected.
				if (mbUpdateSearchFileList){
					mbUpdateSearchFileList = false;
					mSearchFileList.clear();
					mCollectAllFilesInDirectory = new CollectAllFilesInDirectory(this, startDir, m_extensionsArray, this);
				}else{
					collectFilesInSearchList();
				}// else
			}// else
		// This runs at once, so during a background collection the list shows empty until the
		// files arrive.
		notifyAdapter();
	}
	
	
	// ########################################################################
	private void cancelSearch(){
		Log.d(logtag, "cancelSearch()");
		mbIsSearching = false;
    	// switch the listview between the two adapters
		setListAdapter();
        loadFileList();
        setLeftTopButtonImageAndText();
        updateCurrentDirectoryAndTextView();
	}
	
	// ########################################################################
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.filebrowser_layout);
		
		Intent thisInt = getIntent();
		
		// Despite the key name, this flag shows entries that can't be read. Names starting with a
		// dot are never filtered out.
		m_showHiddenFilesAndDirs = thisInt.getBooleanExtra(kShowHiddenFilesAndDirsKey, false);
		m_filterFileExtension = thisInt.getStringExtra(kFileFilterExtensionsKey);
 		if ( m_filterFileExtension != null ){
 			// Extensions are separated by single spaces and have no dot, e.g. "mp3 WAV" becomes
 			// ["mp3", "WAV"].
 			m_extensionsArray = m_filterFileExtension.split(" ");
 		}
	
		setInitialDirectory();
		parseDirectoryPath();
		createFileListAdapter();
		createSearchListAdapter();
		loadFileList();
		initializeButtons();
		initializeFileListView();
		updateCurrentDirectoryAndTextView();
	}
	// ####################################################################################
	@Override
	  protected void onStop() {
	    super.onStop();
	    // The search dialog is closed when the activity stops.
	    if (mAlert != null){
	    	if (mAlert.isShowing()){
	    		mAlert.dismiss();
	    	}
	    }
	  }
	// ####################################################################################
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    if (mCollectAllFilesInDirectory != null){
	    	// Stops a background file collection that is still running after the activity is gone.
	    	mCollectAllFilesInDirectory.SetCancelFlag();
	    }
	  }
 
	// ########################################################################
	private void setInitialDirectory() {			
		String requestedStartDir = getIntent().getStringExtra(kStartDirectoryKey);
		// The requested start folder is used only if it names an existing directory. Otherwise
		// external storage is used if readable, else "/".
		if(requestedStartDir != null && requestedStartDir.length() > 0) {
			File tempFile = new File(requestedStartDir);

			if(tempFile.isDirectory()){
				m_rootDirectory = tempFile;
			}
		}
		
		if (m_rootDirectory == null){
			if (Environment.getExternalStorageDirectory().isDirectory() && Environment.getExternalStorageDirectory().canRead()){
				m_rootDirectory = Environment.getExternalStorageDirectory();
			}else{
				m_rootDirectory = new File("/");
			}
		}
	}

	// ########################################################################
	private void parseDirectoryPath() {
		m_pathDirsList.clear();
		// The leading "/" yields an empty first part: "/sdcard/Music" gives ["", "sdcard",
		// "Music"], while "/" gives an empty list.
		String[] parts = m_rootDirectory.getAbsolutePath().split("/");
		int i = 0;
		while(i < parts.length) {
			m_pathDirsList.add(parts[i]);
			i++;
		}
	}

	// ########################################################################
	private void displaySearchDialog() {
    	MySearchDialog mySearchDialog = new MySearchDialog(this, mLastSearchString);
    	mAlert = mySearchDialog.getDialogHandle();
    	mAlert.setTitle("Search");
		
    	mbIsSearching = true;
    	// switch the listview between the two adapters
		setListAdapter();
        setLeftTopButtonImageAndText();
        updateCurrentDirectoryAndTextView();
	}

	// ########################################################################
	private void initializeButtons() {
		Button upDirButton = (Button) this.findViewById(R.id.upDirectoryButton);
		upDirButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only going up a folder pops a saved scroll position; cancelling a search stays
				// in the folder.
				boolean bWasSearching = mbIsSearching;
				if (mbIsSearching){
					cancelSearch();
				}else{
					 loadDirectoryUp();
					 loadFileList();
				}
				// myStack holds one scroll position for each folder entered (pushed in the list click handler).
				// Popping it restores where the user was in the parent.
				if (!bWasSearching && !myStack.isEmpty()){
					int position = myStack.pop();
					m_listView.setSelection(position);
				}
				updateCurrentDirectoryAndTextView();
			}
		});

		Button searchDirectoryButton = (Button) this.findViewById(R.id.searchDirectoryButton);
		searchDirectoryButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
            	displaySearchDialog();
			}
		});
	}
	
	
	// ########################################################################
	private void loadDirectoryUp() {
		// present directory removed from list
		String s = m_pathDirsList.remove(m_pathDirsList.size() - 1);
		// path modified to exclude present directory
		m_rootDirectory = new File(m_rootDirectory.toString().substring(0,m_rootDirectory.toString().lastIndexOf(s)));
		m_itemList.clear();
		
		mbUpdateSearchFileList = true;
	}

	// ########################################################################
	private void updateCurrentDirectoryAndTextView() {
		String curDirString = "";
		int i = 0;
		while(i < m_pathDirsList.size()) {
			curDirString += m_pathDirsList.get(i) + "/";
			i++;
		}
		// At "/" the parts list is empty, so the shown path is set to "/" directly.
		if(m_pathDirsList.size() == 0){
			curDirString = "/";
		}
		
		// The button is disabled only at "/", e.g. [""] or [] both show "/". During a search it
		// stays enabled because it cancels the search.
		boolean bDisableUpDirButton = curDirString.length() == 1 && curDirString.compareTo("/") == 0;
		if (mbIsSearching) bDisableUpDirButton = false;
		((Button) findViewById(R.id.upDirectoryButton)).setEnabled(!bDisableUpDirButton);
		((TextView) findViewById(R.id.currentDirectoryTextView)).setText(curDirString);
		// A later read of kStartDirectoryKey from this intent gets the folder shown now, with a
		// trailing slash.
		getIntent().putExtra(kStartDirectoryKey, curDirString);
	}
	
	// ########################################################################
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	// ########################################################################
	private void initializeFileListView() {
		m_listView = (ListView) findViewById(R.id.fileListView);
		m_listView.setBackgroundColor(m_listViewBackgroundColorAsInt);
		m_listView.setAdapter(m_adapter);

		m_listView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Both adapters show m_itemList, so a position indexes it in either mode.
				File selectedFile = m_itemList.get(position).getFile();
				if(selectedFile != null){
					String chosenFileStr = m_itemList.get(position).getFilename();
	
					// Anything that isn't a regular file is treated as a folder.
					if (selectedFile.isFile() == false){
						if(selectedFile.canRead() == true) {
							myStack.push(m_listView.getFirstVisiblePosition());
							// adds path component
							m_pathDirsList.add(chosenFileStr);
							m_rootDirectory = selectedFile;
							mbUpdateSearchFileList = true;
							loadFileList();
							updateCurrentDirectoryAndTextView();
							m_listView.setSelectionAfterHeaderView();
						}else{
							if(m_directoryShownIsEmpty == false){
								showToast("This folder isn't accessible.");
							}
						}
					} else {
						if(m_directoryShownIsEmpty == false) {		// if a file selected (and not <Directory is empty>), set result code and finish activity
							returnFileFinishActivity( selectedFile.getAbsolutePath() );
						}
					}
				}
			}
		});
	}

	
	// #############################################################################
	private void returnFileFinishActivity(String filePath) {
		Intent retIntent = new Intent();
		retIntent.setData(Uri.fromFile( new File(filePath) ));
		setResult(RESULT_OK, retIntent);
		finish();
	}
	
	// ########################################################################
	private void loadFileList() {
		try {
			// The list is cleared first, so add(i, ...) below simply appends.
			m_itemList.clear();
			// check whether path exists
		    if (m_rootDirectory.exists() && m_rootDirectory.canRead()) {
		    
			    // new anonymous FilenameFilter class to control what files populate list view
				FilenameFilter filter = new FilenameFilter() {
					public boolean accept(File dir, String filename) {
						File aFile = new File(dir, filename);
						boolean isFileCanBeDisplayed = m_showHiddenFilesAndDirs || aFile.canRead();	// show hidden files if the Intent extension is 'true'
						// Folders are never filtered by extension, only files.
						if(aFile.isFile() && m_filterFileExtension != null) { 		// if a file and options set to filter file extension...
							{
								String name = aFile.getName(), extension;
								int i = name.lastIndexOf('.');
								// only show files with one of the filter extensions
								if ( i != -1 && i < name.length() - 1){
									extension = name.substring(i+1, name.length());
									// An empty entry from a doubled space can never match, because
									// the extension is never empty.
									for(int index = 0; index < m_extensionsArray.length; index++) {
										if(isFileCanBeDisplayed && extension.equalsIgnoreCase(m_extensionsArray[index])) {
											return true;
										}
									}// for
								}// if
							} // stuff to do if there is a filter
							return false;
						}
						return isFileCanBeDisplayed;
					}
				};

				// pass filter to return list of files
				String[] fList = m_rootDirectory.list(filter); 
				m_directoryShownIsEmpty = false;
				
				for(int i = 0; i < fList.length; i++) { // for all files in dir...
			        File aFile = new File(m_rootDirectory, fList[i]);

			        // add file to the Item list
		        	Item item = new Item(aFile, mbIsSearching);
					
		        	m_itemList.add(i, item);        	
				}
				if(m_itemList.size() == 0) {	// if no files/folders in current directory,
	        		// The flag stops the toast and the file return in the click handler while the
	        		// placeholder is shown.
	        		m_directoryShownIsEmpty = true;
		        	m_itemList.add(0, new Item(null, mbIsSearching)); 	// populate the item list with this 'no items' object
				}else {
					// sort item list in ascending alphabetical order
					Collections.sort(m_itemList, new ItemFileNameComparator());
				}
		    }else{
		        // Here the list is left empty, with no placeholder.
		        Log.e(FileBrowserActivity.logtag, "path does not exist or cannot be read");
		    }
		} catch (Exception e) {
			e.printStackTrace();
			// The list may hold only part of the folder at this point.
			m_directoryShownIsEmpty = true;
		}
		notifyAdapter();
	}

	
	// ########################################################################
	@SuppressLint("DefaultLocale")
	// This compares filenames of the items. Directories are sorted before files.
	private class ItemFileNameComparator implements Comparator<Item> {   	   
		@SuppressLint("DefaultLocale")
		public int compare(Item lhs, Item rhs) {
	    	// Directories come before files. The placeholder also counts as a directory, since
	    	// getIsFile is false for a null file.
	    	if(lhs.getIsFile() == false && rhs.getIsFile() == true)
	    		return -1;
	    	else if(lhs.getIsFile() == true && rhs.getIsFile() == false)
	    		return 1;
		    // Names are compared in lower case using the default locale, so "apple" sorts before
		    // "Banana".
		    return lhs.getFilename().toLowerCase().compareTo(rhs.getFilename().toLowerCase());
		}
	}

	// ########################################################################
	private void createFileListAdapter() {
		m_adapter = new ArrayAdapter<Item>(this, android.R.layout.select_dialog_item, android.R.id.text1, m_itemList) {
			@SuppressLint("NewApi")
			// Setup directory icon and text color
			public View getView(int position, View convertView, android.view.ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
			    textView.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
			    float ts = textView.getTextSize();
				LayoutParams layoutparams = view.getLayoutParams();
			    // Row height is 2.5 times the text size, e.g. 18 px text gives a 45 px row.
			    layoutparams.height = (int) (ts * 2.5);
			    view.setLayoutParams(layoutparams);

			    textView.setEllipsize(TruncateAt.MIDDLE);
			    textView.setSingleLine();

				// put a folder icon on the left if this item is a directory
				int drawableID = 0;
				File aFile = m_itemList.get(position).getFile();
				if (aFile != null)					// note, this is null for the 'no items' object
					if (aFile.isFile() == false)
						drawableID = aFile.canRead() ? R.drawable.folder_icon : R.drawable.folder_icon_light;
				textView.setCompoundDrawablesWithIntrinsicBounds(drawableID, 0, 0, 0);
			    // Add margin between image and text 
			    int dp3 = (int) (3 * getResources().getDisplayMetrics().density + 0.5f);
			    textView.setCompoundDrawablePadding(dp3);
			    
		    	textView.setTextColor(Color.WHITE);

				return view;
			}
		};
	}
	// #############################################################################
    private void createSearchListAdapter() {
        // This shares m_itemList with m_adapter, so both adapters always show the same items.
        m_searchFileAdapter = new SearchFileAdapter(this, new int[] { R.layout.filebrowser_text_only_two_lines }, new int[] { R.id.FileBrowserTextView02 }, m_itemList);
    }
	
	// ####################################################################
	private class MySearchDialog extends MyGetTextDialog {
		private FileBrowserActivity mActivity;
		private static final String logtag = "ASD_app";

		MySearchDialog(FileBrowserActivity context, String currentName) {
			super(context, currentName);
			mActivity = context;
		}
	
		// ##################################################
		@Override
		public void tappedOK() {
			mActivity.startSearch(mFinalText);
		}
		
		// ##################################################
		@Override
		public void tappedCancel() {
			mActivity.cancelSearch();
		}		
	}// class MySearchDialog
	
	// #############################################################################
	private class Item {
		private File file;
		private boolean bIsSearching;
		
		/**
		 * The placeholder text is fixed when the Item is made, by the searching flag at that
		 * moment.
		 */
		private Item(File file, boolean bIsSearching) {
			this.file = file;
			this.bIsSearching = bIsSearching;
		}
		public File getFile() {	// returns the File object for the item
			return file;
		}
		public String getFilename() {	// returns the filename of the item
			return file == null ? (bIsSearching ? "No matches" : "Folder is empty") : file.getName();
		}
		private boolean getIsFile() {	// returns true if the item is a file; false if it is a directory
			return file == null ? false : file.isFile();
		}
		@Override
		public String toString() {
		    return this.getFilename(); 
		}
	} // private class Item
	
	// #############################################################################
	private static class ViewHolder {
	    TwoLineListItem view;
	}
	
	// #############################################################################
	private class SearchFileAdapter extends BaseAdapter {
	    Context mContext;

		private List<Item> mAllTracks;

		public void setDataSource(ArrayList<Item> allTracks){
			mAllTracks = allTracks;
		}
		
		private int[] mIds;
		private int[] mLayouts;
		
		private LayoutInflater mInflater;
		
		private SearchFileAdapter(Context context, int[] itemLayouts, int[] itemIDs, List<Item> allTracks){
			init(context, itemLayouts, itemIDs, allTracks);
		}
		
		private void init(Context context, int[] layouts, int[] ids, List<Item> allTracks) {
	    	mContext = context;
			mInflater = LayoutInflater.from(context);
			mIds = ids;
	        mLayouts = layouts;
	        mAllTracks = allTracks;
		}
		
		public int getCount() {
			return mAllTracks.size();
		}
		
		// ############################################################################
		public Item getItem(int position) {
			return mAllTracks.get(position);
		}
		
		public long getItemId(int position) {
			return position;
		}
		// ############################################################################
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			boolean bDoAlways = false;
			if (convertView == null || bDoAlways) {
				convertView = mInflater.inflate(mLayouts[0], null);
				holder = new ViewHolder();
				holder.view = (TwoLineListItem) convertView.findViewById(mIds[0]);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TextView textView1 = holder.view.getText1();
			textView1.setEllipsize(TruncateAt.END);
			textView1.setHorizontallyScrolling(false);
			textView1.setSingleLine();
			TextView textView2 = holder.view.getText2();
			textView2.setEllipsize(TruncateAt.END);
			textView2.setHorizontallyScrolling(false);
			textView2.setSingleLine();
			
			// Set the font of the first line and size the item height from the two text sizes
		    TwoLineListItem view = holder.view;
		    textView1.setTextAppearance(view.getContext(), android.R.style.TextAppearance_Medium);
		    float ts = textView1.getTextSize() + textView2.getTextSize();
		    LayoutParams layoutparams = view.getLayoutParams();		// get the layout parameters

		    layoutparams.height = (int) (ts * 1.9);			// set the height
		    view.setLayoutParams(layoutparams);			// set the TwoLineListItem
		    
			try{
				Item item = getItem(position);
				File aFile = item.getFile();
				if (aFile == null){
					textView1.setText(item.getFilename());
					textView2.setText("");
				}else{

					// A file with no audio Uri shows its plain name and an empty second line.
					Uri tempUri = MyMediaUtils.getAudioUriFromFilePath( aFile.getAbsolutePath(), mContext.getContentResolver() );
					if (tempUri != null){
						String[] strings = new String[3];
						// The three slots are read as title, artist and album, in that order.
						MyMediaUtils.getID3Info(tempUri, mContext.getContentResolver(), strings);
						String title = strings[0];
						String artist = strings[1];
						String album = strings[2];
						
						// An empty title falls back to the file name, and an empty artist or album
						// shows as "<unknown>".
						if (!title.isEmpty()){
							textView1.setText(title);
						}else{
							textView1.setText(aFile.getName());
						}

						if (artist.isEmpty()){
							artist = "<unknown>";
						}
						if (album.isEmpty()){
							album = "<unknown>";
						}
						textView2.setText(artist + " - " + album);
					}else{
							textView1.setText(aFile.getName());
							textView2.setText("");
					}
				}

			}catch(Exception e) {
				e.printStackTrace();
				textView1.setText("Unknown track name!" );
			}
		
			return convertView;
		}
	}// private class SearchFileAdapter extends BaseAdapter
		
	// #############################################################################
	
}
