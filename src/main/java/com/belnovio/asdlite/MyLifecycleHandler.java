/*
 * Counts activity starts and stops. When the two counts become equal while the player is playing,
 * it starts BackgroundIntentService. Every activity start stops the service again.
 */
package com.belnovio.asdlite;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

////////////////////////////////////////
// Notified when activities start and stop.
// We stop the background service as soon as one activity 
// is started, and start it when all started activities have
// stopped while the player is playing.
///////////////////////////////////////////

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    /**
     * Counts are never reset. They are equal only once every started activity has also stopped.
     */
    private              int                    		started = 0;
    private              int                    		stopped = 0;

    private AmazingApplication 						m_amazingApplication = null;
    /**
     * Non-null only while this handler has started the service, so a stop without a start does
     * nothing.
     */
    private Intent 									m_bkrIntent = null;
    
    public MyLifecycleHandler(AmazingApplication amazingApplication) {
		super();
		m_amazingApplication = amazingApplication;
	}
    
    private void myStartBackgroundService(Activity activity) {
    	m_bkrIntent = new Intent(m_amazingApplication, BackgroundIntentService.class);
		activity.startService(m_bkrIntent);
    }
    
    private void myStopBackgroundService(Activity activity) {
    	if (m_bkrIntent != null) {
    		activity.stopService(m_bkrIntent);
    		m_bkrIntent = null;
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
		started++;

    	// A newly shown activity starts before the previous one stops, so switching screens never
    	// makes the counts equal.
    	myStopBackgroundService(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
		stopped++;
		if (started == stopped) {
			// all started activities have stopped now
			if (m_amazingApplication.m_playerModel.IsPlaying()) {
		    	myStartBackgroundService(activity);
			}
		}
    }
}
