/*
 * Runs a timed countdown on an alert dialog. showIt builds and shows the dialog, subtracts the
 * time that took, then starts two tasks on separate java.util.Timer threads: a 100 ms repeating
 * task that rewrites the message with the whole seconds left, and a one-shot task that fires at
 * the deadline. Both tasks hand their work to a Handler, so the dialog and the listener are only
 * touched on the thread that created this object. The listener is the activity itself. It hears of
 * the end either from the one-shot task or, after Play or a cancel, from the dismiss listener, and
 * any dismiss stops both timers.
 */
package com.belnovio.asdlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

// Shows an alert dialog that updates itself to report the remaining time until the count down expires,
// and notifies the listener when the time is up or when Play is pressed.
public class CountDownAlertDialog {
    public enum CountDownType {
        NotSpecified, WaitBetweenLoops, DelayPlayback
    }

    /**
     * Passed back to the listener so one activity can tell which countdown ended; replaced on
     * every showIt.
     */
    CountDownType mCountDownType;

    public interface CountDownAlertDialogListener {
        void onCountDownAlertDialogClick(AlertDialog dialog, CountDownType which);
    }
    private CountDownAlertDialogListener mListener;


    private AlertDialog mAlertDialog;

    private Activity m_activity;

    private TimerTask mProgressTimerTask = null;
    private final Handler ProgressHandler = new Handler();
    /**
     * Reused for every countdown; only its tasks are cancelled and recreated, never the Timer
     * itself.
     */
    private Timer ProgressGuiTimer = new Timer();
    /**
     * Set when a task is scheduled and cleared only by the stop methods, so it stays true after
     * the one-shot fires until the dismiss listener runs.
     */
    private boolean m_bIsProgressTimmerRunning = false;

    private TimerTask mOneShotTimerTask = null;
    private final Handler OneShotHandler = new Handler();
    private Timer OneShotGuiTimer = new Timer();
    private boolean m_bIsOneShotTimmerRunning = false;
    private long mOneShotTimerDelayMS;

    /**
     * One tick is 0.1 s, giving a 100 ms schedule period and a 0.1 s decrement per tick.
     */
    private final float mfProgressTimerPeriodSeconds = 0.1f;
    private float mfProgressTimerSecondsLeft = 0.0f;
    private String mAlertTitle = null;
    /**
     * Keeps the one-shot task from calling the listener twice for one dialog.
     */
    private boolean mbListenerCalled = false;
    /**
     * True only after Play or a cancel, so the dismiss listener reports those; the timeout path
     * sets it false because it has already reported.
     */
    private boolean mbNotifyListenerFromDismiss = false;

    /**
     * The cast means any activity passed to showIt must implement CountDownAlertDialogListener, or
     * a ClassCastException is thrown; passing null clears both fields.
     */
    private void setActivityAndListener(Activity activity)
    {
        m_activity = activity;
        mListener = (CountDownAlertDialogListener)m_activity;
    }

    public boolean isAnyTimerRunning() {
        return (m_bIsOneShotTimmerRunning || m_bIsProgressTimmerRunning);
    }

    /**
     * Dismissing a showing dialog runs its dismiss listener, which stops the timers. The reference
     * is cleared in every case, so later ticks skip the message and a late one-shot skips the
     * listener.
     */
    public void dismissDialog() {
        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            mAlertDialog.dismiss();
        }
        mAlertDialog = null;
    }

    /**
     * Stops both timers and releases the activity, so no timer can fire into a null mListener
     * afterwards.
     */
    public void clearContext() {
        stopProgressTimer();
        stopOneShotTimer();
        setActivityAndListener(null);
    }

    public void showIt(Activity activity, CountDownType countDownType, String alertTitle, float fSecondsToWait) {
        // A dialog of an earlier countdown goes without its dismiss listener, which would stop
        // the new timers or notify the listener.
        if (mAlertDialog != null) {
            mAlertDialog.setOnDismissListener(null);
            dismissDialog();
        }

        mCountDownType = countDownType;

        mfProgressTimerSecondsLeft = fSecondsToWait;
        mAlertTitle = alertTitle;

        // Times only the building and showing of the dialog, so the countdown ends when the caller
        // asked rather than that much later.
        long startMS = System.currentTimeMillis();
        setActivityAndListener(activity);

        displayProgressDialog();

        long timeToDisplayDialogMS = (System.currentTimeMillis() - startMS);

        // Example: 5.0 s asked and 40 ms to show leaves 4.96 s, so the one-shot is scheduled at
        // 4960 ms.
        mfProgressTimerSecondsLeft -= ((float)timeToDisplayDialogMS / 1000);

        mOneShotTimerDelayMS = (long) (mfProgressTimerSecondsLeft * 1000);
        // A slow display can push the remainder below zero; Timer.schedule rejects a negative
        // delay, so it is clamped to 0 and the one-shot fires at once.
        mOneShotTimerDelayMS = Math.max(mOneShotTimerDelayMS, 0);

        startOneShotTimer();
        startProgressTimer();
    }


    private void displayProgressDialog() {
        // Reset for the new dialog so flags from a previous countdown cannot suppress or trigger a
        // report.
        mbNotifyListenerFromDismiss = false;
        mbListenerCalled = false;
        AlertDialog.Builder builder = new AlertDialog.Builder(
                m_activity);
        // The builder title is overwritten by mAlertTitle once the dialog is created.
        builder.setTitle("Title")
                .setMessage("Some message...")
                .setPositiveButton("Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Set before dismiss so the dismiss listener reports the Play press.
                        mbNotifyListenerFromDismiss = true;
                        dialog.dismiss();
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.setTitle(mAlertTitle);

        mAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // A cancel, such as the back key, is followed by a dismiss, so cancelling reports
                // to the listener just as Play does.
                mbNotifyListenerFromDismiss = true;
            }
        });
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mbNotifyListenerFromDismiss) {
                    mListener.onCountDownAlertDialogClick(mAlertDialog, mCountDownType);
                }
                stopProgressTimer();
                stopOneShotTimer();
            }
        });
        mAlertDialog.show();
    }

    // -------------------------------------------------------- progress dialog timer ------------------------------------
    private void startProgressTimer() {
        // A countdown shown again before it ended drops the earlier ticks.
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
        }

        m_bIsProgressTimmerRunning = true;

        mProgressTimerTask = new TimerTask() {
            @Override
            public void run() {
                // Timer tasks run on the Timer's own thread; posting moves the UI update to the
                // Handler's thread.
                ProgressHandler.post(new Runnable() {
                    public void run() {
                        // The first tick runs with no delay. From 4.96 s it leaves 4.86, shown as
                        // "5 seconds left..."; at 0.96 it reads "1 second left...", and below zero
                        // ceil gives 0.
                        mfProgressTimerSecondsLeft -= mfProgressTimerPeriodSeconds;
                        if (mAlertDialog != null) {
                            int nSeconds = (int) Math.ceil(mfProgressTimerSecondsLeft);
                            String message = String.valueOf(nSeconds);
                            if (nSeconds == 1) {
                                message += " second left...";
                            } else {
                                message += " seconds left...";
                            }
                            mAlertDialog.setMessage(message);
                        }
                    }
                });
            }
        };

        try {
            int timerIntervalMS = (int) (mfProgressTimerPeriodSeconds * 1000);
            // Fixed-delay repeats every 100 ms from time zero; any exception from schedule is
            // printed and the countdown goes on with no ticks.
            ProgressGuiTimer.schedule(mProgressTimerTask, 0, timerIntervalMS);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Cancelling stops future runs, but a Runnable already posted may still run once, which the
     * null check on the dialog covers.
     */
    private void stopProgressTimer() {
        if (mProgressTimerTask != null) {
            mProgressTimerTask.cancel();
            mProgressTimerTask = null;
            m_bIsProgressTimmerRunning = false;
        }
    }

    // -------------------------------------------------------- OneShot timer
    private void startOneShotTimer() {
        // Likewise the earlier one-shot, so it cannot end the new countdown early.
        if (mOneShotTimerTask != null) {
            mOneShotTimerTask.cancel();
        }

        m_bIsOneShotTimmerRunning = true;

        mOneShotTimerTask = new TimerTask() {
            @Override
            public void run() {
                OneShotHandler.post(new Runnable() {
                    public void run() {
                        // A null dialog means it was already dismissed by dismissDialog; the flag
                        // blocks a second report.
                        if ( (mAlertDialog != null) && (!mbListenerCalled) ) {
                            mbListenerCalled = true;
                            mListener.onCountDownAlertDialogClick(mAlertDialog, mCountDownType);
                            // Cleared before dismiss so the dismiss listener does not call the
                            // listener a second time.
                            mbNotifyListenerFromDismiss = false;
                            mAlertDialog.dismiss();
                        }
                    }
                });
            }
        };
        // Runs once, after mOneShotTimerDelayMS.
        OneShotGuiTimer.schedule(mOneShotTimerTask, mOneShotTimerDelayMS);
    }

    private void stopOneShotTimer() {
        if (mOneShotTimerTask != null) {
            mOneShotTimerTask.cancel();
            mOneShotTimerTask = null;
            m_bIsOneShotTimmerRunning = false;
        }
    }
}
