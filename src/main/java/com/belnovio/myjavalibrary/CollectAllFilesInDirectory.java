/*
 * Walks a directory tree depth-first on an AsyncTask worker, gathering files whose lowercased
 * names end with one of the given extensions, or every file when the array is null. A cancelable
 * spinner dialog shows running counts while it works. The constructor builds the dialog and starts
 * the task at once. A cancel request from the dialog or from SetCancelFlag sets a volatile flag
 * that the worker checks at each file. On the UI thread the dialog is dismissed and the callback
 * gets either the list or a cancellation.
 */
package com.belnovio.myjavalibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CollectAllFilesInDirectory implements DialogInterface.OnCancelListener
{
	private static final String logtag = "myjavalibrary";
	private List<File> mAllFiles = null;
	private File m_rootDirectory = null;
	private OnCollectAllFilesInDirectory mCallBack;
	private String[] mExtensionsArray = null;
	private int m_numFilesCollected = 0;
	private int m_numFilesFound = 0;
	private ProgressDialog mProgressDialog = null;
	/**
	 * Written from the UI thread and read on the worker, hence volatile.
	 */
	private volatile boolean m_bWillCancel = false;
	/**
	 * Must run on the UI thread, since it creates a dialog and executes the task before returning.
	 * The string passed to execute is ignored.
	 */
	public CollectAllFilesInDirectory(Activity			presentingActivity,
									  File				rootDirectory, 
									  String[]			extensionsArray, 
									  OnCollectAllFilesInDirectory callBack) 
	{
		//requires that the directory exists, unchecked
		m_rootDirectory = rootDirectory; 
		
		mExtensionsArray = extensionsArray;
		
		mCallBack = callBack;
		
		mAllFiles = new ArrayList<>();

		mProgressDialog = new ProgressDialog(presentingActivity);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setOnCancelListener(this);

		new MyTask().execute("");
	}
	
	public void SetCancelFlag()
	{
		m_bWillCancel = true; 
	}
	
	@Override
	public void onCancel(DialogInterface dialog) 
	{
		m_bWillCancel = true;
	}	
	
	private class MyTask extends AsyncTask<String, Integer, List<File>>
	{
		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			// progress[0] is the matched count and progress[1] the count of files seen, so the
			// message shows the seen count first.
			int numFilesCollected = progress[0];
			int numFilesFound = progress[1];
			String message = String.format(Locale.getDefault(), "%d files.\nFound %d songs.\nPlease wait...", numFilesFound, numFilesCollected);
			mProgressDialog.setMessage(message);
		}
		
		/**
		 * Adds to the list it is given and returns that same list, so the reassignments keep one
		 * list for the whole walk.
		 */
		private List<File> RecursivelyCollectFiles(List<File> allFiles, File rootDirectory)
		{
			File[] files = rootDirectory.listFiles();
			//unreadable directories are skipped
			if (files == null)
				return allFiles;

			for (File file : files)
			{
				if (file.isDirectory())
				{
					if (!isCancelled())
						allFiles = RecursivelyCollectFiles(allFiles, file);
				}
				else 
				{ 
					// The flag becomes a task cancellation only when a file is reached.
					// cancel(false) does not interrupt the thread; it makes isCancelled true, so
					// this level breaks and each enclosing level skips later directories.
					if( m_bWillCancel )
					{
						cancel(false);
					}
					
					if (isCancelled()) 
						break;
					
					m_numFilesFound++;
					
					if (mExtensionsArray != null) 
					{ 
						for (String ext : mExtensionsArray) 
						{ 
							// The name is lowercased but ext is not, so only lowercase extensions
							// match: "song.MP3" matches ".mp3", but nothing matches ".MP3".
							if (file.getName().toLowerCase().endsWith(ext)) 
							{ 
								m_numFilesCollected++;
								allFiles.add(file); 
								break; 
							} 
						} 
					}
					else
					{
						m_numFilesCollected++;
						allFiles.add(file);
					}
					//update progress to indicate we're busy especially with larger collections
					publishProgress(m_numFilesCollected, m_numFilesFound);
				} 
			} 
 
			return allFiles;
		}

		@Override
		protected List<File> doInBackground(String... params) 
		{
			try 
			{
				// On an exception, whatever was gathered so far is still passed on.
				mAllFiles = RecursivelyCollectFiles(mAllFiles, m_rootDirectory);
			} 
			catch(Exception e)
			{ 
				e.printStackTrace(); 
			}
			
			return mAllFiles;
		}
		
		@Override
		protected void  onCancelled()
		{
			// Called instead of onPostExecute once the task is cancelled, so the partial list
			// never reaches the callback.
			super.onCancelled();
			try 
			{
				mProgressDialog.dismiss();
				if(	mCallBack != null )
					mCallBack.onAllFilesCollectedWasCanceled();
			}
			catch( Exception e )
			{
				e.printStackTrace(); 
				Log.e(logtag, "CollectAllFilesInDirectory onCancelled() Exception " + e.getMessage());
			}
		}
		
		@Override
		protected void onPreExecute()
		{
			mProgressDialog.show();  
		}
		
		@Override
		protected void onPostExecute(List<File> result)  
		{  
			try 
			{
				//force progress bar to not appear on exit
				mProgressDialog.dismiss();
					
				//then leave, passing this data back to be handled appropriately by implementor:
				if(	mCallBack != null )
					mCallBack.onAllFilesCollected(result);
			}
			catch( Exception e )
			{
				e.printStackTrace(); 
				Log.e(logtag, "CollectAllFilesInDirectory onPostExecute() Exception " + e.getMessage());
			}
		}
	} 
 };
