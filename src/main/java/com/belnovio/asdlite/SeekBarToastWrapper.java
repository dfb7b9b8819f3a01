/*
 * Shows one seek-bar toast and, on API 19 and later, keeps it on screen by rebuilding it every two
 * seconds until it is cancelled. All state is static, so the whole app has a single toast.
 * displayToast stores the text and placement, updateToast changes the text, and cancelToast hides
 * the toast and stops the repeating task. A Timer thread triggers each refresh, but the work is
 * posted through a Handler, so the toast is only touched on that Handler's thread.
 */
package com.belnovio.asdlite;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class SeekBarToastWrapper {
    private static final String logtag = "ASD_app";

    private static final boolean keepToastVisible = true;

    /**
     * A no-argument Handler binds to the Looper of the thread running this static initialiser, so
     * the class must first be used from a thread that has a Looper.
     */
    private static final Handler theHandler = new Handler();
    private static TimerTask mTimerTask;
    /**
     * Created once and kept: stopTimerTask cancels only the task, so later starts reuse this
     * timer.
     */
    private static Timer theTimer = new Timer();
    private static boolean m_bTimerRunning;

    private static Toast m_seekBarToast;

    private static boolean m_bToastIsDisplayed;

    private static Context m_context;
    private static String m_string;
    private static int m_gravity;
    private static int m_xOffset;
    private static int m_yOffset;

    private static final int m_minSdkVersionInt = 19;
    private static final int m_sdkVersionInt = Build.VERSION.SDK_INT;

    private static void privateDisplayToast() {
        // Reads the stored fields rather than parameters, so the timer refresh rebuilds the toast
        // with the latest text and placement.
        m_seekBarToast = Toast.makeText( m_context, m_string, Toast.LENGTH_SHORT );
        m_seekBarToast.setGravity( m_gravity, m_xOffset, m_yOffset );
        m_seekBarToast.show();
        m_bToastIsDisplayed = true;
    }
   
    public static void displayToast( Context context, String string, int gravity, int xOffset, int yOffset ) {
        m_context = context;
        m_string = string;
        m_gravity = gravity;
        m_xOffset = xOffset;
        m_yOffset = yOffset;

        privateDisplayToast();

        // Below API 19 the toast is shown once and fades after its short duration.
        if ( m_sdkVersionInt >= m_minSdkVersionInt )
            if ( keepToastVisible )
                startTimerTask();
    }
 
    public  static void updateToast( String string ) {
        if ( !m_bToastIsDisplayed )
            return;
        if ( m_seekBarToast == null )
            return;

        // Storing the text too means the next periodic rebuild keeps it instead of reverting to
        // the old string.
        m_string = string;
        m_seekBarToast.setText( string );

        // Timer task takes care about keeping Toast active
    }

    private static void privateCancelToast() {
        if ( !m_bToastIsDisplayed )
            return;

        if (m_seekBarToast != null )
            m_seekBarToast.cancel();

        m_bToastIsDisplayed = false;
    }

    public static void cancelToast() {
        privateCancelToast();
        if ( m_sdkVersionInt >= m_minSdkVersionInt )
            if ( keepToastVisible )
                stopTimerTask();
        // Clearing the context means the static field stops holding it once the toast is over.
        m_context  = null;
        m_string = null;
    }

    private static void startTimerTask() {

        // Guards against a second task; the flag is set here, before the task first runs, so two
        // quick calls cannot both schedule.
        if ( m_bTimerRunning ) {
            Log.e(logtag, "SeekBarToastWrapper startTimerTask(): trying to start but already running - it's OK");
            return;
        }
        m_bTimerRunning = true;

        // A fresh task is built on each start, because a cancelled TimerTask cannot be scheduled
        // again.
        mTimerTask = new  TimerTask() {
            @Override
            public void run() {
                theHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Re-create and show the toast so it stays visible
                            privateCancelToast();
                            privateDisplayToast();
                        } catch (Exception error) {
                            error.printStackTrace();
                        }
                    }});
            }
        };

        // Schedule the timer: runs immediately, then every 2 seconds
        try {
            theTimer.schedule(mTimerTask, 0L, 2000L );
        }
        catch (Exception error) {
            error.printStackTrace();
        }
    }

    private static void stopTimerTask() {
        try {
            m_bTimerRunning = false;
            // stop the timer, if it's not already null
            if (mTimerTask != null) {
                mTimerTask.cancel();
                mTimerTask = null;
            }
        } catch (Exception error) {
            error.printStackTrace();
        }
    }
}
