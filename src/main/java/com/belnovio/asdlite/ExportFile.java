package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MyFileUtils;
import com.belnovio.myjavalibrary.MyMediaUtils;
import com.belnovio.myjavalibrary.MyStringUtils;

import java.io.File;

/**
 * Runs one offline export of the loaded file to an mp3 in the public music folder, with a progress
 * dialog, cancel support and an optional e-mail of the result.
 */
public class ExportFile {
    private static String                   logtag = "ExportFile";
    private              PlayerModel        m_playerModel;
    private              String             mExportFilePath;
    private              ProgressDialog     mExportProgressDialog;
    private final        Handler            mUpdateExportHandler = new Handler();
    private              float              m_fExportProgressValue = 0;
    private              boolean            m_bQuitExportThread = false;
    private              boolean            m_bUserCancelled = false;
    private              Activity           m_activity;
    /**
     * Guards the dialog and activity references shared between the UI thread and the export
     * thread.
     */
    private final        Object           	m_lock = new Object();
    /**
     * Set before the worker thread starts and cleared after it ends, even when it ends by
     * exception.
     */
    public               boolean            m_bIsThreadRunning = false;
	private              boolean            m_bMailFile = false;
    private final        String             mExportFolderNames = "Amazing Slow Downer/Exported Files";

	// Constructor
    public ExportFile(PlayerModel model) {
    	m_playerModel = model;
    }
    
    // Called from the outside
    public void dismissDialog() {
    	// Safe to call when no dialog exists; the reference is always cleared so the progress
    	// updater skips it afterwards.
    	synchronized(m_lock) {
        	if (mExportProgressDialog != null && mExportProgressDialog.isShowing()) {
        		mExportProgressDialog.dismiss(); 
        	}
        	mExportProgressDialog = null;
    	}		
    }
    
    // Called from the outside
    public void clearContext() {
    	synchronized(m_lock) {
    		// After this, the worker thread skips the e-mail step; the media scan still receives
    		// the null activity.
    		m_activity = null;
    	}    			
    }
    
    // Called from the outside
    public void redisplayDialog(Activity activity) {
    	synchronized(m_lock) {
    			m_activity = activity; 
    	}
		// Builds a fresh dialog for the new activity; it also resets the user-cancelled flag.
		displayProgressDialog();
    }

  	// Called from the outside
    public void doIt(Activity activity, boolean mailFile) {
    	// Set before initialize(), which needs the activity to show its error dialog and build the
    	// folder.
    	m_activity = activity;
    	m_bMailFile = mailFile;
   		// No dialog or thread is started when the native offline setup fails.
   		if (initialize()) {
   			displayProgressDialog();
   			startThread();
   		}   		
    }
    
    ////////////////////////////
    // Handling of the dialogue
    ////////////////////////////    
    private boolean initialize() {
    	// Create the export file path
    	// Picks a name not already taken, so earlier exports are never overwritten.
    	mExportFilePath = createNewFilePath(m_playerModel.GetPathAsString());
    	
    	// Initialize ASDLib for offline usage
    	byte [] outFileNameBuffer = mExportFilePath.getBytes();
    	boolean bInitialized = true;
    	// The output path is passed as raw bytes in the platform default charset.
    	if (!m_playerModel.InitOffline(outFileNameBuffer)) {
			MyAndroidUtils.showSimpleOKDialog(m_activity, "Export error.", "Failed to initialize exporting.");
			bInitialized = false;
    	}
    	return bInitialized;
    }
    
    ////////////////////////////
    // Handling of the dialogue
    ////////////////////////////
    private boolean displayProgressDialog() {
        // set task in progress
        m_bUserCancelled = false; // reset that too 
    
        // Create the progress dialog 
        mExportProgressDialog = new ProgressDialog(m_activity);
        mExportProgressDialog.setTitle("Exporting File...");
    	String message = MyStringUtils.lastPathComponent(mExportFilePath);
        message += "\n\n(Exported to /";
        message += Environment.DIRECTORY_MUSIC;
        message += "/" + mExportFolderNames + ")";
    	mExportProgressDialog.setMessage(message);
    	mExportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    	mExportProgressDialog.setProgress(0);
    	// The native progress value is a fraction, scaled by 1000 to this maximum; 0.25 shows as
    	// 250.
    	mExportProgressDialog.setMax(1000);
    	mExportProgressDialog.setCancelable(true);
    	
    	// The listeners are attached after show(); cancelling with back or by tapping outside sets
    	// both quit flags.
    	mExportProgressDialog.show();
    	
    	// Set the onCancel listener
    	mExportProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface arg0) {
    	    	synchronized(m_lock) {
    	    		m_bQuitExportThread = true;
    	    		m_bUserCancelled = true;
				}
    		}
    	});

    	// Set the onDismiss listener
    	mExportProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}});    	
    	return true;
    }

    ////////////////////////////
    // Handling of the thread
    ////////////////////////////    
    public void startThread() {
        // Start a thread to generate the file
        m_bQuitExportThread = false;
        // Reset here so a new export doesn't briefly show the previous run's progress.
        m_fExportProgressValue = 0;
        m_bIsThreadRunning = true;
        new Thread(new Runnable(){
            public void run() {
          	   	    // Decode a float buffer (1 float) so that the user can update the progress dialog
          	   	    try {
	                    float [] updateValueBuffer = new float[1];
	                    while(!m_bQuitExportThread) {
	                  	    // Each call decodes one more chunk; false means finished or failed,
	                  	    // and ends the loop.
	                  	    boolean bOK = m_playerModel.DecodeOffline(updateValueBuffer);
	        			    m_bQuitExportThread = !bOK;
	        			    m_fExportProgressValue = updateValueBuffer[0];
	
							// Post a command to the UI Thread to update the progress dialog from this worker thread.
							mUpdateExportHandler.post(new Runnable() {
								public void run() {
	    	    			    	synchronized(m_lock) {
	    	    			    		if (mExportProgressDialog != null) {
	    	    			    			// Reads the latest shared value when the post runs, so
	    	    			    			// several chunks may share one update.
	    	    			    			mExportProgressDialog.setProgress((int) (m_fExportProgressValue * 1000)); // scale to setMax() value
	    	    			    		}
	    	    					}	    						    						    						    						
								}
							});
	    			    	synchronized(m_lock) {
	    			    		// Dismisses the dialog from the worker thread once decoding has
	    			    		// stopped for any reason.
	    			    		if (m_bQuitExportThread && mExportProgressDialog != null) {
	    			    			mExportProgressDialog.dismiss();
			    				}
	    			    	}
	    			    	// Carries a cancel raised on the UI thread into the loop's quit flag.
	    			    	if (m_bUserCancelled) {
	    			    		m_bQuitExportThread = true; 
	    			    	}
	                    }
	                    // Called on both normal end and cancel, before the file is deleted or
	                    // scanned.
	                    m_playerModel.DeinitOffline();
	                    
	                    // Delete the partly generated file if it was cancelled by the user
	    			    if (m_bUserCancelled) {
            				final File file = new File(mExportFilePath);
            				// Only a cancelled export is deleted; a decode failure keeps the
            				// partial file.
            				file.delete();
	    			    }
	    			    else {
	    			    	Activity activity;
	    			    	synchronized(m_lock) {
	    			    		activity = m_activity;
	    			    	}
	    					// Trigger the media scanner for this file only
	    					MyMediaUtils.scanMediaFile(activity, mExportFilePath);
	    					// The e-mail is skipped when the activity was cleared while exporting.
	    					if (m_bMailFile && activity != null) {
	    						ASDSendEmail sendEmail = new ASDSendEmail(activity);
								sendEmail.attachFile(mExportFilePath);
								sendEmail.send();
	    					}
	    			    }
          	   	    }
          	   	    catch(Exception ee){
          	   	    	// Any exception ends the export without closing the offline session.
          	   	    	Log.d(logtag, "Exception in export thread " + ee.toString());
          	   	    }
          	   	    m_bIsThreadRunning = false;
            }
        }).start(); // end of thread    	
    }

    //////////////////////////////////
    // Create the export subfolder in the public music folder
    //////////////////////////////////     
  	private String createExportFolderInExternalStoragePublicMusic() {
		File    musicPathFile   = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        return MyFileUtils.createSubFolderInFolder(m_activity, musicPathFile, mExportFolderNames);
    }

    //////////////////////////////////
    // Create the export subfolder in the external storage root
    //////////////////////////////////
    private String createExportFolderInExternalStorageDirectory() {
  		// external storage root directory
  		File    rootFolderFile  = Environment.getExternalStorageDirectory();
        return MyFileUtils.createSubFolderInFolder(m_activity, rootFolderFile, mExportFolderNames);
    }
       
    ////////////////////////////////////
    // Build a free path for the exported file
    ////////////////////////////////////    
    @SuppressLint("DefaultLocale")
	private String createNewFilePath(String inFilename) {
    	// We always use the Music Public directory
    	boolean bUseMusicFolder = true;
    	
    	// create directory 
    	String asdExportPath;
    	if (bUseMusicFolder)
    		asdExportPath = createExportFolderInExternalStoragePublicMusic();
    	else
    		asdExportPath = createExportFolderInExternalStorageDirectory();
    	
    	// and export the file to it!
    	asdExportPath += "/";
    	String filenameWithoutExtension = MyStringUtils.deleteFileExtension(asdExportPath + MyStringUtils.lastPathComponent(inFilename));
        
        // GetTimeStretch() is a time factor; 2.0 gives 50%. In bypass the speed is always 100%.
        float   fSpeedPercent = 100 / m_playerModel.GetTimeStretch(); 
        if (m_playerModel.GetBypass())
        	fSpeedPercent = 100;
    	    	
		boolean filenameAlreadyInUse; 
		String  exportedFileName;
    	int     counter = 0;
    	// Names run "song 50%.mp3", then "song 50% copy 2.mp3", "copy 3", and so on; "copy 1" is
    	// never used.
    	do {
       		if (counter == 0)
       			exportedFileName = String.format("%s %.0f%%.mp3", filenameWithoutExtension, fSpeedPercent);
       		else
       			exportedFileName = String.format("%s %.0f%% copy %d.mp3", filenameWithoutExtension, fSpeedPercent, counter+1);
    		
    		// Check if the filename is already used
    		File tempFile = new File(exportedFileName);
    		filenameAlreadyInUse = tempFile != null && tempFile.isFile();
    		
        	counter++;
    	}
    	while (filenameAlreadyInUse);
    	
    	return exportedFileName;
    }

}
