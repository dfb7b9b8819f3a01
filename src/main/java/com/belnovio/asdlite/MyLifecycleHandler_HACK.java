package com.belnovio.asdlite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

////////////////////////////////////////
// Notified when activities start and stop.
// We stop the background service as soon as one activity 
// is started, and start it when the last visible activity stops while the player is playing.
///////////////////////////////////////////

public class MyLifecycleHandler_HACK implements Application.ActivityLifecycleCallbacks {

    /**
     * Variant that gates service start and stop on flags kept by BackgroundIntentService.
     */
    private static String logtag = "ASD_app";
    
    Activity                         				mActivity;
	private TimerTask 								mOneShotTimerTask = null;
	private final Handler 							OneShotHandler = new Handler();
	private Timer 									OneShotGuiTimer = new Timer();
	private boolean 								m_bIsOneShotTimmerRunning = false;
	
	boolean                    						mActivityRestarted = false;
	boolean                    						mBackgroundServiceStarted = false;
	// Started minus stopped activities; zero when none is visible.
	private int 									mVisibleActivities = 0;
	private AmazingApplication 						m_amazingApplication = null;
    private Intent 									m_bkrIntent = null;
    
    public MyLifecycleHandler_HACK(AmazingApplication amazingApplication) {
		super();
		m_amazingApplication = amazingApplication;		
	}
    
    private void myStartBackgroundService(Activity activity) {
    	boolean bOkToStartService  =BackgroundIntentService.okToStartService();
    	Log.e(logtag, "MyLifecycleHandler myStartBackgroundService bOkToStartService " + bOkToStartService);
    	if (!bOkToStartService) {
    		Log.e(logtag, "bOkToStartService == FALSE!!");
    	}
    	else {
    		// The cancel flag is cleared before the service is started.
    		BackgroundIntentService.setOkToCancelFlag(false);
    		mBackgroundServiceStarted = true;
    		m_bkrIntent = new Intent(m_amazingApplication, BackgroundIntentService.class);
        	// Compares against 260, not an API level constant, so only startService runs on
        	// current devices.
        	if (Build.VERSION.SDK_INT >= 260) {
        		activity.startForegroundService(m_bkrIntent);
        	}
        	else {
        		activity.startService(m_bkrIntent);
        	}  		    		
    	}
    }
    
    private void myStopBackgroundService(Activity activity) {
    	boolean bOkToCancelService  =BackgroundIntentService.okToCancelService();
    	Log.e(logtag, "MyLifecycleHandler myStopBackgroundService bOkToCancelService " + bOkToCancelService);
    	if (!bOkToCancelService) {
    		Log.e(logtag, "bOkToCancelService == FALSE!!");
    	}
    	else {
    		mBackgroundServiceStarted = false;
        	if (m_bkrIntent != null) {
            	Log.e(logtag, "MyLifecycleHandler myStopBackgroundService");
        		activity.stopService(m_bkrIntent);
        		m_bkrIntent = null;
        	}
    	}
    }
	    
    /**
     * Posts to the UI thread after the delay and starts the service if no activity has started in
     * the meantime and the player is playing.
     */
    private void startOneShotTimer(long timerDelayMS) {
    Log.e(logtag, "startOneShotTimerTask()");

    if (mOneShotTimerTask != null) {
    }

    m_bIsOneShotTimmerRunning = true;

    mOneShotTimerTask = new TimerTask() {
         public void run() {
         // Post a command to the UI Thread to update the GUI
              OneShotHandler.post(new Runnable() {
                   public void run() {
                         Log.e(logtag, "OneShotHandler.post mActivityRestarted " + mActivityRestarted);
                         
		         if (!mActivityRestarted) {
	                 if (m_amazingApplication.m_playerModel.IsPlaying()) {
	                		// mActivity must already hold the stopped activity, as set in
	                		// onActivityStopped.
	                		myStartBackgroundService(mActivity);
	                 }
		         }
		         m_bIsOneShotTimmerRunning = false;
                   } // end run
              });
         }// end run
    };//end of timer

    OneShotGuiTimer.schedule(mOneShotTimerTask, timerDelayMS);
}//end start

private void stopOneShotTimer() {
    Log.e(logtag, "stopOneShotTimer()");
    // Cancels only a pending task; the timer thread itself remains.
    if( mOneShotTimerTask != null ){
         mOneShotTimerTask.cancel();
         mOneShotTimerTask = null;
         m_bIsOneShotTimmerRunning = false;
    }
}

    
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }
    
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    	Log.e(logtag, "MyLifecycleHandler onActivityStarted() ");
    	mVisibleActivities++;
    	// Read by a pending one-shot task to skip starting the service.
    	mActivityRestarted = true;
    	
    	// Stop/not start the background service 
    	myStopBackgroundService(activity);
        // Cancels any pending delayed start too.
        stopOneShotTimer();
    }
    

    @Override
    public void onActivityStopped(Activity activity) {
    	// A stop while playing starts the service at once, but only when it leaves no activity
    	// visible; switching screens starts the next one before the last one stops.
    	mActivityRestarted = false;
    	mVisibleActivities--;
    	
    	Log.e(logtag, "MyLifecycleHandler onActivityStopped()");
    	
    	// Start the background service if we currently play something
    	if ((mVisibleActivities == 0) && m_amazingApplication.m_playerModel.IsPlaying()) {
    		 mActivity = activity;
    		 myStartBackgroundService(mActivity);
    	}
    }
}
