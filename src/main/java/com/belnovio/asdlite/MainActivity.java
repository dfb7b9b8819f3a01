/*
 * Runs the main player screen: it binds buttons, seek bars and labels to the PlayerModel held by
 * the application object and keeps them in step with that model. User input flows through
 * anyListener, anyLongListener, onTouchListener and the MySeekBarInterface callbacks into
 * PlayerModel calls. Results come back out through updateControls, for the full enabled/icon
 * state, and updateRealTimeControls, for the cue slider and time labels. Local broadcasts such as
 * end of file, slider refreshes and track selection arrive in mMessageReceiver, which is
 * registered in onResume and removed in onPause. Two Timers post work to main-thread Handlers: one
 * refreshes the cue slider while playing, the other repeats seeking while a forward/backward
 * button is held. Positions are zero-to-one fractions of the track's total playing time.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.loops.ASDDefaultLoop;
import com.belnovio.myjavalibrary.FileBrowserActivity;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MyAudioUriUtils;
import com.belnovio.myjavalibrary.MyFileUtils;
import com.belnovio.myjavalibrary.MyMediaUtils;
import com.belnovio.myjavalibrary.MySeekBar;
import com.belnovio.myjavalibrary.MySeekBarInterface;
import com.belnovio.myjavalibrary.MyStringUtils;
import com.belnovio.spotify.SpotifyAuthentication;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.io.File;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * Acts as the delegate for every MySeekBar through setMySeekBarDefault, and listens to preference
 * changes, audio focus changes and countdown dialog clicks as well as its own view events.
 */
@SuppressLint("DefaultLocale")
public class MainActivity extends Activity implements MySeekBarInterface, SharedPreferences.OnSharedPreferenceChangeListener, 
AudioManager.OnAudioFocusChangeListener,  
CountDownAlertDialog.CountDownAlertDialogListener {
	
	/**
	 * Tag passed to every Log.e call in this class.
	 */
	private static String logtag = "ASD_app";	
	/**
	 * Single request code shared by the file browser, the system music picker and every playlist
	 * activity, so all their results land in the same onActivityResult branch; onNewIntent reuses
	 * it to feed opened files through that branch.
	 */
	public final static int     FILE_PICKER_RESULT_CODE = 1;
	/**
	 * Start directory handed to the file browser; onCreate replaces it from preferences, and
	 * TryToOpenFile moves it to the folder of each file it opens or fails to open.
	 */
	public static String mFileBrowserDefaultMusicPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	/**
	 * Static so it outlives activity recreation; set when a track is opened with a playlist extra
	 * and cleared on every picker result, and displayPlaylists tests whether it parses as an int
	 * to pick which playlist activities to open.
	 */
	private static String mLastUsedPlaylistIDString = null;	
	/**
	 * Static title shown by updateControls; it stays at its initial text until a file opens.
	 */
	private static String mCurrentSongTitle = "No Song Loaded";
	/**
	 * Read and then cleared by displayPlaylists; while true, that method starts a whole chain of
	 * playlist activities instead of just the top-level list.
	 */
	public static boolean g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;

	
	/**
	 * Looked up with a null check because it exists only in some layouts; updateControls asserts
	 * it is present whenever the three DSP sliders are not.
	 */
	private Button buttonDSP;
	private Button buttonLists;
	private ImageButton buttonPlayStop;
	private ImageButton buttonRewind;
	private ImageButton buttonForward;
	private ImageButton buttonBackward;
	private ImageButton buttonStartPoint;
	private ImageButton buttonEndPoint;
	private ImageButton buttonLoop;
	private ImageButton buttonStoreLoop;
	private ImageButton buttonHalfLoop;
	private ImageButton buttonDoubleLoop;
	private ImageButton buttonSlideLoopForward;
	private ImageButton buttonSlideLoopBackward;
	
	private TextView textViewCurrentPosition;
	private TextView textViewSongTitle;
	private TextView textViewTimeLeft = null;
	private TextView textViewLoopStartTime = null;
	private TextView textViewLoopEndTime = null;
	private TextView textViewLoopStartLabel = null;
	private TextView textViewLoopEndLabel = null;
	
	/**
	 * Cue slider for the play position; with looping on, its full range covers only the loop
	 * between the start and end positions.
	 */
	private MySeekBar cueSlider;
	private MySeekBar startSlider;
	private MySeekBar endSlider;
	/**
	 * Speed, pitch and mix sliders stay null when the current layout lacks them; every use is
	 * guarded by m_bHaveDSPControls.
	 */
	private MySeekBar speedSlider = null;
	private MySeekBar pitchSlider = null;
	private MySeekBar mixSlider = null;
	
	private TextView textViewMixLabel = null;
	private TextView textViewPitchLabel = null;
	private TextView textViewSpeedLabel = null;	
	private TextView textViewMixValue = null;
	private TextView textViewPitchValue = null;
	private TextView textViewSpeedValue = null;

	/**
	 * True only when all three DSP sliders were found by loadAllControls.
	 */
	private boolean m_bHaveDSPControls = false;
	/**
	 * Set by onSeekBarActionDownRepeat, cleared on each onSeekBarActionDown, and read in
	 * onSeekBarActionUp to decide whether to reset a DSP slider to its center.
	 */
	private boolean m_bDidDoubleTap = false;
	/**
	 * Pitch slider snaps to semitones only while the slider reports regular precision (see
	 * onSeekBarActionSetPrecision).
	 */
	private boolean m_bSnapToSemitones = true;

	private AmazingApplication m_amazingApplication;
	private PlayerModel m_playerModel;
	
	// to be able to update cue slider while playing
	private boolean m_bSkipCueSliderUpdating = false;
	/**
	 * Set true on the timer thread when the first tick runs and false in stopMainTimerTask;
	 * onResume checks it before restarting the timer.
	 */
	private boolean m_bMainTimerRunning = false;
	/**
	 * Current periodic cue-slider task, or null when none is scheduled.
	 */
	TimerTask mMainTimerTask = null;
    final static private int     CUE_SLIDER_TIMER_UPDATE_INTERVAL_MS = 100; // 100ms = 1/10th second.
    /**
     * Created with the activity on the main thread, so runnables posted by the timer tasks run on
     * the UI thread, where view updates are allowed.
     */
    final Handler mainHandler = new Handler();
    /**
     * Per-activity timer cancelled in onDestroy; scheduling on a cancelled Timer throws, and
     * startMainTimerTask catches exceptions around schedule.
     */
    Timer mainGuiTimer = new Timer();


	/**
	 * Made in onSeekBarActionDown and only re-texted in onSeekBarActionMove, so a move must follow
	 * a down on the same slider.
	 */
	private Toast m_seekBarToast; 

	/**
	 * Lets onWindowFocusChanged equalize button heights just once, on the first focus.
	 */
	private boolean m_bFirst = true;

	/**
	 * Tells onSeekBarActionUp whether the seek-bar toast still needs cancelling.
	 */
	private boolean m_bToastIsDisplayed = false;
	
	/**
	 * The two held-down flags are mutually exclusive: a touch on one direction is ignored while
	 * the other is held, and the scroll timer reads them to choose the step direction.
	 */
	private boolean mbOneSecBackwardButtonHeldDown = false;
	private boolean mbOneSecForwardButtonHeldDown = false;
	/**
	 * Counts scroll-timer ticks since the last touch down; it sets how often steps fire, so
	 * holding longer seeks faster.
	 */
	private int mForwardBackwardTimerCounter = 0;
	
    /**
     * Repeating task for press-and-hold seeking, or null when not scheduled.
     */
    TimerTask mScrollTimerTask = null;
    final Handler ScrollHandler = new Handler();
    Timer ScrollGuiTimer = new Timer();
	/**
	 * Cleared by stopScrollTimerTask and set once the first scroll tick runs; startScrollTimerTask
	 * logs and refuses to schedule while it is set.
	 */
	private boolean m_bScrollTimerRunning = false;
    /**
     * Working position in seconds during a held seek; the player is moved to it only on touch up,
     * so playback is not reseeked on every step.
     */
    private float m_fScrollTimerValueSeconds = 0.0f;
    final static private int     SCROLL_TIMER_UPDATE_INTERVAL_MS = 50; // 50ms = 1/20th second.
    
    private TelephonyManager telephonyManager;
	/**
	 * Time of the last ACTION_DOWN on a view using onTouchListener; anyListener subtracts it from
	 * the click time and passes the delay to the start/end button actions.
	 */
	private long m_startEndTouchDownTimeMS;
	/**
	 * How long PlayStop took to start playback, measured in handlePlayStop and subtracted from the
	 * loop-length wait between loops.
	 */
	private long m_timeToStartPlaybackMS;
	/**
	 * Last call state seen, so the idle case can tell a ring that ended in idle from a call that
	 * was answered.
	 */
	private int m_telephonePreviousCallState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * Whether playback was running when the phone started ringing; it decides whether going idle
	 * restarts playback.
	 */
	private boolean m_bWasPlayingWhenRinging = false;	
	/**
	 * Set by every call-state change and cleared by a transient focus loss or a focus gain; on
	 * gain a stopped player is restarted only while it is false, so the phone listener and the
	 * focus listener do not both toggle playback.
	 */
	private boolean m_bDidCallStateChangeAfterLoosingAudioFocus = false;
	
	/**
	 * Stays null on unsupported processors because onCreate returns before fetching it.
	 */
	AudioManager mAudioManager = null;
	final int m_sdkVersionInt = android.os.Build.VERSION.SDK_INT;

	

	/**
	 * After the first focus the layout has been measured, so real button heights are available.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) 
	{
		super.onWindowFocusChanged(hasFocus);
		
		// On unsupported processors the controls were never loaded, so nothing here may touch
		// them.
		if (PlayerModel.runningOnUnsupportedProcessor())
			return;

		if (m_bFirst)
		{
			m_bFirst = false;
					
			// The loop button's measured height becomes the minimum for the rest of the loop row,
			// and the play button's height for the transport row, so each row lines up.
			int h = buttonLoop.getHeight();
			
			buttonStoreLoop.setMinimumHeight(h);
			buttonHalfLoop.setMinimumHeight(h);
			buttonDoubleLoop.setMinimumHeight(h);
			buttonSlideLoopForward.setMinimumHeight(h);
			buttonSlideLoopBackward.setMinimumHeight(h);
			buttonStartPoint.setMinimumHeight(h);
			buttonEndPoint.setMinimumHeight(h);

			h = buttonPlayStop.getHeight();
			buttonRewind.setMinimumHeight(h);
			buttonForward.setMinimumHeight(h);
			buttonBackward.setMinimumHeight(h);
		}

		// this is to handle the orientation change case
		updateControls(); 
		// Refreshes from the shared player, which may have changed while the window lacked focus.
		updateRealTimeControls(m_playerModel.GetCurrentPosition());
	}

	/**
	 * Sets each slider's nudge value to slider units per second of audio, so one nudge moves about
	 * one second. Example: max 1000 on a 250 s track gives 4 units. When looping, the cue slider
	 * spans only the loop, so its range shrinks by the start/end slider gap: a loop of 25% of a
	 * 200 s track is 50 s, giving 1000 / 50 = 20 units.
	 */
	private void updateCueSliderNudgeValue()
	{
		if (m_playerModel.IsOpen())
		{
			float cueSliderRangeInSec = m_playerModel.GetTotalPlayingTime();
			// Clamping to one second keeps the division from producing a huge nudge on very short
			// files.
			if (cueSliderRangeInSec < 1.0)
				cueSliderRangeInSec = 1.0f;
			
			startSlider.m_TheNudgeValue = startSlider.getMax() / cueSliderRangeInSec;
			
			endSlider.m_TheNudgeValue = endSlider.getMax() / cueSliderRangeInSec;
			if (!m_playerModel.GetLoopOn())
				cueSlider.m_TheNudgeValue = cueSlider.getMax() / cueSliderRangeInSec;
			else
			{
				// Fraction of the track inside the loop, taken from the start and end slider
				// progress; it assumes those sliders share the cue slider's maximum.
				float factor = (float)(endSlider.getProgress() - startSlider.getProgress()) / cueSlider.getMax();
				cueSliderRangeInSec *= factor;
				// For loops shorter than a second the cue slider keeps its previous nudge value.
				if (cueSliderRangeInSec >= 1.0)
				{
					cueSlider.m_TheNudgeValue= cueSlider.getMax() / cueSliderRangeInSec;
				}
			}
		}
	}

	/**
	 * Pushes changed slider and DSP preferences straight onto the live sliders; other keys are
	 * ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		// Forces onPrepareOptionsMenu to run again so the EQ icon matches the new state.
		if (key.compareTo("EQEnabledKey") == 0)
			invalidateOptionsMenu();
		else if (key.compareTo("nudgeValueKey") == 0)
		{
			// Nudging defaults to off while tap-anywhere below defaults to on.
			boolean bEnabled = sharedPreferences.getBoolean(key, false);
			cueSlider.m_bNudgeValue = bEnabled;
			startSlider.m_bNudgeValue = bEnabled;
			endSlider.m_bNudgeValue = bEnabled;
			if (m_bHaveDSPControls)
			{
				speedSlider.m_bNudgeValue = bEnabled;
				pitchSlider.m_bNudgeValue = bEnabled;
				mixSlider.m_bNudgeValue = bEnabled;
			}
			// The static copy is what setMySeekBarDefault applies to freshly loaded sliders, for
			// example after a layout reload.
			AmazingApplication.bSliderEnableNudgeValue = bEnabled;
		}
		else if (key.compareTo("tapAnywhereKey") == 0)
		{
			boolean bEnabled = sharedPreferences.getBoolean(key, true);
			cueSlider.m_bTapAnywhere = bEnabled;
			startSlider.m_bTapAnywhere = bEnabled;
			endSlider.m_bTapAnywhere = bEnabled;
			if (m_bHaveDSPControls)
			{
				speedSlider.m_bTapAnywhere = bEnabled;
				pitchSlider.m_bTapAnywhere = bEnabled;
				mixSlider.m_bTapAnywhere = bEnabled;
			}
			AmazingApplication.bSliderTapAnywhere = bEnabled;
		}
		else if (key.compareTo("audioProcessingEnabledKey") == 0)
		{
			// Only speed and pitch depend on this key; the mix slider is left alone.
			if (m_bHaveDSPControls)
			{
				Assert.assertTrue(speedSlider != null);
				boolean bEnabled = sharedPreferences.getBoolean(key, true);
				speedSlider.setEnabled(bEnabled);
				pitchSlider.setEnabled(bEnabled);
			}
		}
	}


	/**
	 * Single receiver for every local broadcast registered in RegisterBroadcastReceivers; it
	 * dispatches on the action string.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// End of file matters only if the player still reports playing; the event then stops,
			// rewinds and may start a countdown before the next loop pass.
			if (action.compareTo("ReachedEOF") == 0)
			{
				if (m_playerModel.IsPlaying())
				{
					doStuffForEOF();
					
					// With looping on and a wait configured, a countdown dialog is shown instead
					// of playing on at once.
					AmazingApplication.WaitBetweenLoopsType type = AmazingApplication.getWaitBetweenLoopsType();
					if ((m_playerModel.GetLoopOn()) && (type != AmazingApplication.WaitBetweenLoopsType.WBL_NEVER))
					{
						m_playerModel.ClearStoppedForWaitBetweenLoops();
						m_playerModel.DontResetChangeSpeedPitchAtStartInitialize();
						float fSeconds;
						
						// A fixed wait is used here, never shorter than one second.
						if (type == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS)
						{
							fSeconds = AmazingApplication.waitBetweenLoopsSeconds;
							if (fSeconds < 1.0f)
								fSeconds = 1.0f;
						}
						else
						{
							// Otherwise the wait equals the loop's own playing time. Example: a
							// loop from 0.2 to 0.3 of a 200 s track lasts 20 s; with a time
							// stretch of 2.0 and bypass off that is 40 s, less the measured
							// start-up time.
							float totalTimeSec = m_playerModel.GetTotalPlayingTime();
							float startPos = m_playerModel.GetStartPosition();
							float endPos = m_playerModel.GetEndPosition();
							fSeconds = (endPos - startPos) * totalTimeSec;
							if (!m_playerModel.GetBypass())
								fSeconds *= m_playerModel.GetTimeStretch();

							// Loops under 0.95 s get a toast and no countdown, so playback stays
							// stopped at the loop start.
							if (fSeconds < 0.95)
							{
								Toast.makeText(getApplicationContext(), "Loop is too short!. Can't wait before repeating it", Toast.LENGTH_SHORT).show();
								return;
							}
						
							// subtract time to start playback
							fSeconds -= m_timeToStartPlaybackMS / 1000.0f;
						}

						// The countdown appears only while loops remain; when it ends,
						// onCountDownAlertDialogClick starts playback again.
						if (m_playerModel.GetLoopsLeftToPlay() > 0L)
							m_amazingApplication.countDownAlertDialog.showIt(MainActivity.this, CountDownAlertDialog.CountDownType.WaitBetweenLoops, "Wait Between Loops", fSeconds);
							
						// @see also CountDownAlertDialogListener.onCountDownAlertDialogClick(), where player is restarted
					}
				} 
			}
			else if (action.compareTo("Update_CueSlider") == 0)
			{
				updateRealTimeControls(m_playerModel.GetCurrentPosition());
			}
			else if (action.compareTo("Update_StartSlider") == 0)
			{
				// Model positions are fractions, so they are scaled by the slider maximum to get
				// progress.
				startSlider.setProgress((int)(startSlider.getMax() * m_playerModel.GetStartPosition()));

				updateCueSliderNudgeValue();
				
				updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
			}
			else if (action.compareTo("Update_EndSlider") == 0)
			{
				endSlider.setProgress((int)(endSlider.getMax() * m_playerModel.GetEndPosition()));
				
				updateCueSliderNudgeValue();

				updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);
			}
			else if (action.compareTo("Update_LoopButtons") == 0)
			{
				setLoopButtonsState();
				
				updateCueSliderNudgeValue();

				updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
				updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);
			}
			else if (action.compareTo("Update_Controls") == 0)
			{
				updateControls();
			}
			else if (action.compareTo(AmazingApplication.app_not_licensed_Intent_String) == 0)
			{
				// Licensing and unsupported-processor broadcasts both end in the same
				// non-cancelable dialog.
				DisplayQuitDialog("Application not licensed.");
			} 
			else if (action.compareTo(AmazingApplication.unsupported_processor_Intent_String) == 0)
			{
				DisplayQuitDialog("Sorry, this device has a too slow and old processor.");
			} 			
			else if (action.compareTo("SpotifyTrackSelected") == 0)
			{
				// A null track extra skips opening but still refreshes the controls.
				String uri = intent.getStringExtra("SpotifyTrackName");
				if (uri != null)
				{
					TryToOpenFile(null, uri);
				} 
				updateControls();
			}
			else if (action.compareTo("Stop_Playback_Intent_String") == 0)
			{
				// Ignored while PlayerModel.bReached_EOF_BroadcastHaveBeenSent is set; onResume
				// handles that flag.
				if (!PlayerModel.bReached_EOF_BroadcastHaveBeenSent)
				{
					handleStop();
					updateControls();
				}
			}
			else if (action.compareTo("Play_Stop_Playback_Intent_String") == 0)
			{
				// Goes through the same click path as the play button, so audio focus and the
				// playback delay countdown apply too.
				if (m_playerModel.IsOpen())
					anyListener.onClick(buttonPlayStop);
			}
			else if (action.compareTo("Player_Initialized_Failed_Intent_String") == 0)
			{
				// Shows the player's initialization error text to the user.
				String message = intent.getStringExtra("Player_Initialized_Error_Message_Intent_String");
				MyAndroidUtils.showSimpleOKDialog(MainActivity.this, "Could not initialize Spotify player", message);
				updateControls();
			}
		}

	};

	/**
	 * Pauses playback when the phone rings and restarts it when the phone goes idle straight from
	 * ringing, if the ring was what paused it.
	 */
	private PhoneStateListener listener = new PhoneStateListener()
	{
	    @Override
	    public void onCallStateChanged(int state, String incomingNumber) {
	        switch (state) {
	        case TelephonyManager.CALL_STATE_IDLE:
	        	// A call that was answered passes through OFFHOOK, so the previous state is not
	        	// RINGING and playback is not restarted.
	        	if ((m_telephonePreviousCallState == TelephonyManager.CALL_STATE_RINGING) && m_bWasPlayingWhenRinging && (m_playerModel.IsOpen()) && (!m_playerModel.IsPlaying()))
	        		anyListener.onClick(buttonPlayStop);
	        	
	        	m_bWasPlayingWhenRinging = false;
	            break;
	        case TelephonyManager.CALL_STATE_OFFHOOK:
	        	/* A call is dialing, active or on hold */
	            break;
	        case TelephonyManager.CALL_STATE_RINGING:
	        	// Toggling through the play button also releases audio focus, because that path
	        	// decides focus from the state before the toggle.
	        	m_bWasPlayingWhenRinging = m_playerModel.IsPlaying();     	
	        	if (m_bWasPlayingWhenRinging)
	        		anyListener.onClick(buttonPlayStop);
	            break;
	        default:
	            break;
	        }
	        
	        // Recorded after the switch so the next callback compares against this state.
	        m_telephonePreviousCallState = state;
	        m_bDidCallStateChangeAfterLoosingAudioFocus = true;
	    }
	};



	/**
	 * Builds a non-cancelable alert with a fixed message; the dialog itself does not finish the
	 * activity.
	 */
	private void DisplayQuitDialog(String title)
	{
		new AlertDialog.Builder(MainActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(title)
        .setMessage("Will quit in 5 seconds!")
        .setCancelable(false)
        .show();		
	}

	/**
	 * Prefers tag info read through the media store URI for the path; if that lookup yields
	 * nothing or an empty string, the last path component is used.
	 */
	private void setSongTitle(String realPath)
	{
		mCurrentSongTitle = "";
		Uri tempUri = MyMediaUtils.getAudioUriFromFilePath(realPath, getContentResolver());
		if (tempUri != null)
			mCurrentSongTitle = MyMediaUtils.getID3Info(tempUri, getContentResolver());
			
		if (mCurrentSongTitle.isEmpty())
			mCurrentSongTitle = MyStringUtils.lastPathComponent(realPath);
	}

	/**
	 * Each action gets its own filter on the same receiver; the single unregisterReceiver call in
	 * onPause removes every one of them.
	 */
	private void RegisterBroadcastReceivers()
	{
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("ReachedEOF"));
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Update_CueSlider"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Update_StartSlider"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Update_EndSlider"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Update_Controls"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Update_LoopButtons"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(AmazingApplication.app_not_licensed_Intent_String));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter(AmazingApplication.unsupported_processor_Intent_String));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("SpotifyTrackSelected"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Stop_Playback_Intent_String"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Play_Stop_Playback_Intent_String"));
	    LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("Player_Initialized_Failed_Intent_String"));
	}
	
	/**
	 * Must run after every setContentView, since all view fields and listeners point at the
	 * current layout's views.
	 */
	private void loadAllControls()
	{
		Button buttonPick = (Button)findViewById(R.id.buttonPick);
		buttonPick.setOnClickListener(pickListener);
		
		 // Optional in the layout, so it is wired only when present.
		 buttonDSP = (Button)findViewById(R.id.buttonDSP);
		 if (buttonDSP != null)
			 buttonDSP.setOnClickListener(anyListener);

		buttonLists = (Button)findViewById(R.id.buttonLists);
		buttonLists.setOnClickListener(anyListener);
		
		buttonPlayStop = (ImageButton)findViewById(R.id.buttonPlayStop);
		buttonPlayStop.setOnClickListener(anyListener);

		
		buttonRewind = (ImageButton)findViewById(R.id.buttonRewind);
		buttonRewind.setOnClickListener(anyListener);
		
		buttonForward = (ImageButton)findViewById(R.id.buttonForward);
		// Forward and backward use only the touch listener, because they act on press and release
		// rather than on click.
		buttonForward.setOnTouchListener(onTouchListener);
		
		buttonBackward = (ImageButton)findViewById(R.id.buttonBackward);
		buttonBackward.setOnTouchListener(onTouchListener);

		buttonStartPoint = (ImageButton)findViewById(R.id.buttonStartPoint);
		buttonStartPoint.setOnClickListener(anyListener);
		buttonStartPoint.setOnLongClickListener(anyLongListener);
		// The touch listener here only records the down time and returns false, so click and
		// long-click detection still run.
		buttonStartPoint.setOnTouchListener(onTouchListener);
		
		buttonEndPoint = (ImageButton)findViewById(R.id.buttonEndPoint);
		buttonEndPoint.setOnClickListener(anyListener);
		buttonEndPoint.setOnLongClickListener(anyLongListener);
		buttonEndPoint.setOnTouchListener(onTouchListener);
		
		buttonLoop = (ImageButton)findViewById(R.id.buttonLoop);
		buttonLoop.setOnClickListener(anyListener);
		
		buttonStoreLoop = (ImageButton)findViewById(R.id.buttonStoreLoop);
		buttonStoreLoop.setOnClickListener(anyListener);
		
		buttonHalfLoop = (ImageButton)findViewById(R.id.buttonHalfLoop);
		buttonHalfLoop.setOnClickListener(anyListener);
		
		buttonDoubleLoop = (ImageButton)findViewById(R.id.buttonDoubleLoop);
		buttonDoubleLoop.setOnClickListener(anyListener);
		
		buttonSlideLoopForward = (ImageButton)findViewById(R.id.buttonSlideLoopForward);
		buttonSlideLoopForward.setOnClickListener(anyListener);
		
		buttonSlideLoopBackward = (ImageButton)findViewById(R.id.buttonSlideLoopBackward);
		buttonSlideLoopBackward.setOnClickListener(anyListener);
		
		textViewCurrentPosition = (TextView)findViewById(R.id.textViewCurrentPosition);

		textViewSongTitle = (TextView)findViewById(R.id.textViewSongTitle);
		textViewTimeLeft = (TextView)findViewById(R.id.textViewTimeLeft); 

		textViewLoopStartTime = (TextView)findViewById(R.id.textViewLoopStartTime);
		textViewLoopEndTime = (TextView)findViewById(R.id.textViewLoopEndTime);
		textViewLoopStartLabel = (TextView)findViewById(R.id.textViewLoopStartLabel);
		textViewLoopEndLabel = (TextView)findViewById(R.id.textViewLoopEndLabel);
		
		// setMySeekBarDefault compares its argument with the DSP slider fields, so each DSP field
		// must be assigned before that slider is passed in.
		cueSlider = (MySeekBar)findViewById(R.id.cueSlider);
		setMySeekBarDefault(cueSlider);
		startSlider = (MySeekBar)findViewById(R.id.startSlider);
		setMySeekBarDefault(startSlider);
		endSlider = (MySeekBar)findViewById(R.id.endSlider);
		setMySeekBarDefault(endSlider);
		// The end slider starts at its maximum so a new loop spans the whole track.
		endSlider.setProgress(endSlider.getMax()); // set default max.
		
		speedSlider = (MySeekBar)findViewById(R.id.speedSlider);
		if (speedSlider != null)
			setMySeekBarDefault(speedSlider);
		pitchSlider = (MySeekBar)findViewById(R.id.pitchSlider);
		if (pitchSlider != null)
			setMySeekBarDefault(pitchSlider);
		mixSlider = (MySeekBar)findViewById(R.id.mixSlider);
		if (mixSlider != null)
			setMySeekBarDefault(mixSlider);

		// DSP controls count as present only when all three sliders exist.
		if ((speedSlider != null) && (pitchSlider != null) && (mixSlider != null))
			m_bHaveDSPControls = true;

		textViewSpeedValue = (TextView)findViewById(R.id.textViewSpeedValue); 
		textViewPitchValue = (TextView)findViewById(R.id.textViewPitchValue);
		textViewMixValue = (TextView)findViewById(R.id.textViewMixValue);

		textViewMixLabel = (TextView)findViewById(R.id.textViewMixLabel);
		textViewPitchLabel = (TextView)findViewById(R.id.textViewPitchLabel);
		textViewSpeedLabel = (TextView)findViewById(R.id.textViewSpeedLabel); 	
	}


    /**
     * The PlayerModel belongs to the application, so it and its open file survive activity
     * recreation; this method binds the views, restores the last file and handles a launch intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
	    super.onCreate(savedInstanceState);

	    setContentView(R.layout.activity_main);

		m_amazingApplication = (AmazingApplication)getApplication();
		
		m_playerModel = m_amazingApplication.m_playerModel;
		
		// On unsupported processors no views are bound and no services are fetched; the other
		// lifecycle methods check the same condition.
		if (PlayerModel.runningOnUnsupportedProcessor())
			return;

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	

    	if (MyAndroidUtils.isTablet(this))
    		this.setTitle(AmazingApplication.getAppName());
    	else
    		this.setTitle(AmazingApplication.getShortAppName());

	    loadAllControls();
		
		// The static flag is cleared before the web view starts, so the first-run page is shown
		// once per process.
		if (AmazingApplication.bFirstTimeRunning)
		{
			AmazingApplication.bFirstTimeRunning = false;
			
			Intent intent = new Intent(this, WebViewActivity.class);
			intent.putExtra("Is_Web_View_Intent_String", 2L);
			
			startActivity(intent);
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);		
		
		mFileBrowserDefaultMusicPath = prefs.getString("FileBrowserDefaultMusicPathKey", Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath());

		// If no file is open yet, the last used local file is reopened from preferences; a saved
		// Spotify track is not reopened here.
		if (!m_playerModel.IsOpen())
		{
				
			String filePath = prefs.getString("LastUsedMusicFilePathKey", "");

			if (!SpotifyPlayerModel.IsSpotifyTrack(filePath))
			{
				if (m_playerModel.OpenFile(filePath))
				{
					setSongTitle(filePath);
					
					// Get pairs with the Set calls made in onPause and before switching files.
					ASDDefaultLoop newDefaultLoop = new ASDDefaultLoop(this, m_playerModel);
					newDefaultLoop.Get();
					
				}
			}

		}
		
		Intent intent = getIntent();
		if (intent != null)
		{
			String action = intent.getAction();
			// Only VIEW intents with data are handed to onNewIntent, the same handler used when
			// the activity is already running.
			if (action != null)
				if (Intent.ACTION_VIEW.equals(action) && (intent.getData() != null))
					onNewIntent(intent);
		}		
		// Replacing the handled intent means later getIntent calls see no VIEW action.
		setIntent(new Intent()); // replace the already handled intent

		// Listening for call state drives the ring/idle pause and resume in the listener above.
		telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// only monitor changes
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE); 
	}

    /**
     * Handles VIEW intents by turning the data into a local file and passing it on as a fake
     * file-picker result; failures are logged and the intent is dropped.
     */
    @Override
    public void onNewIntent(Intent intent)
    {
    	if (intent != null)
    	{
			super.onNewIntent(intent);
			String action = intent.getAction();
			if (action != null)
			{
				if (Intent.ACTION_VIEW.equals(action))
				{
					try
					{
						Uri uri = intent.getData();
						String scheme = uri.getScheme();
						
						// Content URIs have no usable path, so the audio is copied into an
						// imported-files folder under the public Music directory first.
						if ("content".equals(scheme))
						{							
							File musicFolderFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
							File importedFile = MyFileUtils.importAudioFileFromUri(this, uri, musicFolderFile, "Amazing Slow Downer/Imported Files");
							if (importedFile != null)
							{
								Intent fakeIntent = new Intent();
								fakeIntent.setData(Uri.fromFile(importedFile));
								onActivityResult(FILE_PICKER_RESULT_CODE, RESULT_OK, fakeIntent);
							}
						}
						else
						{
							// Other schemes are treated as file paths and accepted only if they
							// name an existing regular file.
							File tempFile = new File(intent.getData().getPath());
							if ((tempFile != null) && (tempFile.isFile()))
							{
								Intent fakeIntent = new Intent();
								fakeIntent.setData(Uri.fromFile(tempFile));
								onActivityResult(FILE_PICKER_RESULT_CODE, RESULT_OK, fakeIntent);
							}					
						}
					}
					catch (Exception e)
					{
						Log.e(logtag, "onNewIntent Exception " + e.toString());
						
					}

				}
			}
    	}
    }
    
	@Override
	protected void onDestroy() 
	{
		// The timers are cancelled before the processor check, so they end on every device.
		super.onDestroy();

		// Each activity instance makes its own timers, so they end with it.
		mainGuiTimer.cancel();
		ScrollGuiTimer.cancel();

		if (PlayerModel.runningOnUnsupportedProcessor())
			return;

		// Stops call-state callbacks and releases audio focus for this instance.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		requestAudioFocus(false);
		
		// Running export and countdown work is told to drop this activity as its context.
		if (m_amazingApplication.exportFile.m_bIsThreadRunning)
			m_amazingApplication.exportFile.clearContext();
		if (m_amazingApplication.countDownAlertDialog.isAnyTimerRunning())
			m_amazingApplication.countDownAlertDialog.clearContext();
	}
    
	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Receivers are registered here and removed in onPause, so broadcasts sent while paused are
	 * missed; the end-of-file flag is checked below to catch up on that one.
	 */
	@Override
    protected void onResume() 
    {
	    super.onResume();
		
		View v = findViewById(android.R.id.content);
		if (v != null)
			v.setKeepScreenOn(!AmazingApplication.bAllowSleep);

	    RegisterBroadcastReceivers();
	    
	    // On unsupported processors the application's kill thread is started instead of refreshing
	    // any controls.
	    if (PlayerModel.runningOnUnsupportedProcessor())
	    	m_amazingApplication.startKillThread(this);
	    else
	    {
		    if (m_playerModel.IsPlaying())
		    {
		    	// The end-of-file broadcast went out while the receiver was unregistered, so its
		    	// handling runs now and the flag is cleared.
		    	if (PlayerModel.bReached_EOF_BroadcastHaveBeenSent)
		    	{
		    		doStuffForEOF();
		    		PlayerModel.bReached_EOF_BroadcastHaveBeenSent = false;
		    	}
		    	else
		    	{
		    		// Playback continued while paused, so the refresh timer restarts and audio
		    		// focus is requested again.
		    		if (!m_bMainTimerRunning)
		    			startMainTimerTask();
		    		requestAudioFocus(true);
		    	}
		    }
	
			updateControls();	    
	
			updateRealTimeControls(m_playerModel.GetCurrentPosition());
	
			// A running export's progress dialog was dismissed in onPause and is shown again here.
			if (m_amazingApplication.exportFile.m_bIsThreadRunning)
				m_amazingApplication.exportFile.redisplayDialog(this);
	    }
    }

    @Override
    protected void onPause() 
    {
    	super.onPause();

		// On an unsupported processor onCreate set up no player, so only the receivers go.
		if (PlayerModel.runningOnUnsupportedProcessor())
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
			return;
		}

		// Stores the current loop so it can be restored the next time the file opens.
		ASDDefaultLoop oldDefaultLoop = new ASDDefaultLoop(this, m_playerModel);
		oldDefaultLoop.Set();

		// Keep-screen-on is cleared whenever the activity leaves the foreground.
		View v = findViewById(android.R.id.content);
		if (v != null)
			v.setKeepScreenOn(false);
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    
	    // Position refreshes stop while hidden; playback itself keeps running.
	    stopMainTimerTask();
	    
		// Only the dialogs are dismissed; the export and countdown keep running.
		if (m_amazingApplication.exportFile.m_bIsThreadRunning)
			m_amazingApplication.exportFile.dismissDialog();

		if (m_amazingApplication.countDownAlertDialog.isAnyTimerRunning())
			m_amazingApplication.countDownAlertDialog.dismissDialog();
    }
    
	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) 
    {
        super.onConfigurationChanged(newConfig);
        
        // Reinflating picks up the layout for the new configuration; every view field then refers
        // to old views until loadAllControls runs.
        setContentView(R.layout.activity_main);

        if (PlayerModel.runningOnUnsupportedProcessor())
        	return;

        // The new views need their listeners and the player's state.
        loadAllControls();
        updateControls();
        updateRealTimeControls(m_playerModel.GetCurrentPosition());
    }	
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Enabled states and the EQ icon are set later, in onPrepareOptionsMenu.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Find out which menu item was pressed, takes appropriate action.
		final int itemId = item.getItemId();

		// Items not matched below are passed to the superclass, whose result is returned.
		boolean bHandled = true;
		
		// The boolean tells the exporter whether to mail the exported file as well.
		if (itemId == R.id.menu_export_file)
			m_amazingApplication.exportFile.doIt(this, false);
		else if (itemId == R.id.menu_export_and_mail_file)
			m_amazingApplication.exportFile.doIt(this, true);
		else if (itemId == R.id.menu_eq)
		{
		    Intent intent = new Intent (this, NewEQActivity.class);
			startActivity(intent);
		}
		else if (itemId == R.id.menu_settings)
		{
		    Intent intent = new Intent (this, PrefsActivity.class);
			startActivity(intent);
		}
		else if (itemId== R.id.menu_privacy_policy) 
		{
			// open browser or intent here
			try 
			{
				// A missing browser raises ActivityNotFoundException, which becomes a toast.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/asd_android_privacy_policy.htm")));
			} 
			catch (ActivityNotFoundException e) 
			{
				Toast.makeText(this, "Failed to open browser.", Toast.LENGTH_LONG).show();
			}				
		}
		else if (itemId== R.id.menu_help) 
		{
		    Intent intent = new Intent (this, WebViewActivity.class);
		    // Help, about and first-run launches of the web view differ only in the value of this
		    // extra.
		    intent.putExtra("Is_Web_View_Intent_String", 0L);

		    startActivity(intent);
		}
		else if (itemId== R.id.menu_about) 
		{

	        Intent intent = new Intent(this, WebViewActivity.class);
	        intent.putExtra("Is_Web_View_Intent_String", 1L);
	        
	        startActivity(intent);
		}
		else if (itemId== R.id.menu_asd_at_some_app_store) 
		{
			
			try
			{
				final String ASD_APP_STORE_ID = "com.belnovio.asd";
				
                // Opens the store page for the app id above; a missing handler becomes a toast.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ASD_APP_STORE_ID));
				
                startActivity(browserIntent);
			} 
			catch (ActivityNotFoundException e) 
			{
				Toast.makeText(this, "Failed to open browser.", Toast.LENGTH_LONG).show();
			}
		}
		else if (itemId== R.id.menu_send_mail) 
		{

	        // Starts the mail composer for the support address.
	        ASDSendEmail ex = new ASDSendEmail(this);
			ex.sendTo("androiddev@vendor.example");
		}	 
		else
			bHandled = super.onOptionsItemSelected(item);

		return bHandled;
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
    	// Menu items are updated only on supported processors, where the player exists.
    	if (!PlayerModel.runningOnUnsupportedProcessor())
    	{
	    	MenuItem item = menu.findItem(R.id.menu_asd_at_some_app_store);
	    	item.setTitle("ASD at Google Play");
	    	
	    	MenuItem eqMenuItem = menu.findItem(R.id.menu_eq);
	    	if (eqMenuItem != null)
	    	{
		    	if (m_playerModel.IsEQEnabled())
		    		eqMenuItem.setIcon(R.drawable.eq_icon_enabled);
		    	else
		    		eqMenuItem.setIcon(R.drawable.eq_icon);
	    	}
	    	
	    	item = menu.findItem(R.id.menu_export_file);
	    	// Exporting needs a local file that is open and stopped; both export items share this
	    	// rule.
	    	item.setEnabled((m_playerModel.IsOpen()) && (!m_playerModel.IsPlaying()) && (!m_playerModel.IsSpotifyTrack()));

	    	item = menu.findItem(R.id.menu_export_and_mail_file);
	    	item.setEnabled((m_playerModel.IsOpen()) && (!m_playerModel.IsPlaying()) && (!m_playerModel.IsSpotifyTrack()));
    	}

    	return true;
    }
	
    /**
     * Opens a path in the player, falling back to ASDFileStreamCopy with the intent when the
     * direct open fails. On success it updates the title, recent files, saved path and loop
     * sliders; on failure it shows the path in a dialog. The controls are refreshed in both cases.
     */
    protected void TryToOpenFile(Intent intent, String realPath)
    {
		boolean bFileOpenedOK;
		
		if (!m_playerModel.OpenFile(realPath))
		{
			bFileOpenedOK = false;
			
			ASDFileStreamCopy fsc = new ASDFileStreamCopy();
			// The copy works from the intent, which is null for Spotify selections from the
			// receiver; a null result means no copy was made.
			String newPathIfOK = fsc.DoIt(this, intent);
			if (newPathIfOK != null)
			{
				realPath = newPathIfOK;
				bFileOpenedOK = m_playerModel.OpenFile(realPath);
			}
			
			if (!bFileOpenedOK)
			{
				mCurrentSongTitle = "Failed to open file";
			    MyAndroidUtils.showSimpleOKDialog(this, mCurrentSongTitle, realPath);			    
			    // Even a failed file moves the browser's start folder, so the next pick opens next
			    // to it.
			    mFileBrowserDefaultMusicPath = MyStringUtils.deleteLastPathComponent(realPath);
			}
		}
		else
		{
			bFileOpenedOK = true;
    		// The playlist id is taken only on a direct open; a copied file keeps whatever value
    		// was there before.
    		if (intent != null)
    			mLastUsedPlaylistIDString = intent.getStringExtra("PlaylistID_String");
		}

		if (bFileOpenedOK)
		{
			// Spotify tracks take their title from the tracks activity and do not change the
			// browser folder.
			if (SpotifyPlayerModel.IsSpotifyTrack(realPath))
			{
				if (SpotifyTracksActivity.mSelectedSongTitle != null)
					mCurrentSongTitle = SpotifyTracksActivity.mSelectedSongTitle;
				else
					mCurrentSongTitle = "A Spotify song";
			}
			else
			{
				mFileBrowserDefaultMusicPath = MyStringUtils.deleteLastPathComponent(realPath);
				
				m_amazingApplication.storeStringForKeyInPrefs(mFileBrowserDefaultMusicPath, "FileBrowserDefaultMusicPathKey");
		
				setSongTitle(realPath);
			}
			
			// Every successful open is added to the recent files list with its title.
			OnePlaylistActivity.addToRecentFiles_STATIC(this, realPath, mCurrentSongTitle);
			
			m_amazingApplication.storeStringForKeyInPrefs(realPath, "LastUsedMusicFilePathKey");
		
			updateCueSliderNudgeValue();
		
			// Sliders are reset to the full track before the saved default loop, if any, is
			// applied by Get.
			startSlider.setProgress(0);
			endSlider.setProgress(endSlider.getMax());

			Toast.makeText(this, "This free version will play the first 1/4 of a file only.", Toast.LENGTH_SHORT).show();

		
			ASDDefaultLoop newDefaultLoop = new ASDDefaultLoop(this, m_playerModel);
			newDefaultLoop.Get();
		}
		
		updateControls();    	
		updateRealTimeControls(m_playerModel.GetCurrentPosition());		
    }
    
    
	/**
	 * Handles Spotify login results and every result sent with FILE_PICKER_RESULT_CODE; other
	 * request codes are ignored.
	 */
	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent intent)
	{
		switch(requestCode)
		{
			case(SpotifyAuthentication.REQUEST_CODE):
				StringBuilder responseText = new StringBuilder();
				// A failed login shows the text that HandleResponse wrote into the builder.
				if (!SpotifyAuthentication.HandleResponse(MainActivity.this, resultCode, intent, responseText))
					MyAndroidUtils.showSimpleOKDialog(MainActivity.this, "Spotify Login Failed", responseText.toString());
				break;
					
			case(FILE_PICKER_RESULT_CODE):

				if (resultCode == RESULT_OK)
				{
					// Without file permission the switch is left at once, skipping the control
					// refresh at the end of this case.
					if (!MyAndroidUtils.doFilePermissionRequestTest(this))
						break;
					
					// A plain pick clears the playlist id; it is set again below only for results
					// that carry one.
					mLastUsedPlaylistIDString = null;

					try
					{
						String realPath = null;
						// Results with data are files or content URIs: an existing file's path is
						// used as-is, other URIs are resolved to a real path, and the raw URI path
						// is the last fallback.
						if (intent.getData() != null)
						{
							File tempFile = new File(intent.getData().getPath());
							if ((tempFile != null) && (tempFile.isFile()))
								realPath = intent.getData().getPath();
							else
								realPath = MyAudioUriUtils.getRealFilePathFromUri(this, intent.getData());
							if (realPath == null)
								realPath = intent.getData().getPath();
						}
						else
						{
							// Results without data carry a track id extra; a missing id becomes
							// "??", is logged, and is then passed on like any other path.
							realPath = intent.getExtras().getString("TrackID_String");
							if (realPath == null)
							{
								realPath = "??";
								Log.e(logtag, "MainActivity onActivityResult() SpotifyTracksActivity.Track_ID_Intent_String failed: realPath " + realPath);
							}
							else
							{
					    		mLastUsedPlaylistIDString = intent.getStringExtra("PlaylistID_String");
							}
						}

						// Current playback stops and its loop is saved before the new track
						// replaces it.
						handleStop();							
	  					ASDDefaultLoop oldDefaultLoop = new ASDDefaultLoop(this, m_playerModel);
						oldDefaultLoop.Set();

						// Spotify ids go to the Spotify player; local files first shut that player
						// down, then open through TryToOpenFile.
						if (SpotifyPlayerModel.IsSpotifyTrack(realPath))
							m_amazingApplication.m_spotifyPlayerModel.SelectTrack(realPath);
						else
						{
							m_amazingApplication.m_spotifyPlayerModel.DestroyPlayerAndCloseFile();
							TryToOpenFile(intent, realPath);
						}
					}
					catch (Exception e1)
					{
						// Any failure while resolving or opening is printed and the result is
						// dropped; the controls are still refreshed below.
						e1.printStackTrace();
					}
				}

				updateControls();
	
				updateRealTimeControls(m_playerModel.GetCurrentPosition());

				break;
			
		}
	}
	
	private void DisplayFileBrowser()
    {
	    // The extras give the browser its start folder, hide hidden entries and filter by the
	    // app's supported extensions.
	    Intent fileExploreIntent = new Intent("com.belnovio.myjavalibrary.androidfilebrowser.SELECT_FILE_ACTION",
                                              null,
                                              MainActivity.this,
                                              FileBrowserActivity.class
                                              );
	    fileExploreIntent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.startDirectoryPath", mFileBrowserDefaultMusicPath);
	    fileExploreIntent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.showHiddenFilesAndDirs", false);
	    fileExploreIntent.putExtra("com.belnovio.myjavalibrary.androidfilebrowser.filefilterExtensions", AmazingApplication.getSupportedFileExtensions());
	    startActivityForResult(fileExploreIntent, FILE_PICKER_RESULT_CODE);
		
    }    
    /**
     * Checks file permission, then uses either the built-in file browser or the system content
     * picker for audio; both report through FILE_PICKER_RESULT_CODE.
     */
    private View.OnClickListener pickListener = new View.OnClickListener() 
    {
    	@Override
    	@TargetApi(Build.VERSION_CODES.KITKAT)
 		public void onClick(View v) 
		{
			if (!MyAndroidUtils.doFilePermissionRequestTest(MainActivity.this))
				return;
					
			if (!AmazingApplication.bUseMusicPicker)		
    		{
    			DisplayFileBrowser();
    		}
    		else
    		{
    			final boolean bUseNewActionOpenDocument = false;
    			
    			try
    			{
    				if (bUseNewActionOpenDocument && (m_sdkVersionInt >= Build.VERSION_CODES.KITKAT))
    				{
    					Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

    					// only audio files are offered
    					intent.addCategory(Intent.CATEGORY_OPENABLE);
    					intent.setType("audio/*");

    					startActivityForResult(intent, FILE_PICKER_RESULT_CODE);
    				}
    				else
    				{
    					// GET_CONTENT restricted to audio types lets any installed picker answer;
    					// a start failure is logged.
    					Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
    					intent.setType("audio/*");

    					startActivityForResult(intent, FILE_PICKER_RESULT_CODE);
    				}
    			}
    			catch(Exception e)
    			{
    				Log.e(logtag, "startActivityForResult(intent, FILE_PICKER_RESULT_CODE) Exception " + e.toString());
    			}		
    		}
		}
	};
	
    private void displayDSPDialogWrapper()
    {
		Intent intent = new Intent (this, DSPOverlayActivity.class);
		startActivity(intent);
    }

    private void displayTrimDialogWrapper(boolean bIsStartPoint)
    {
		Intent intent = new Intent (this, TrimLoopsActivity.class);
		// The extra tells the trim screen whether the start or the end point is being trimmed.
		intent.putExtra("TrimLoops_IsStartPoint", bIsStartPoint);
		startActivity(intent);
    }    


    private void displayManageLoopsActivityWrapper()
    {
		Intent intent = new Intent (this, ManageLoopsActivity.class);
		startActivity(intent);

    }
    
    // OnAudioFocusChangeListerner implementation
    @Override
    public void onAudioFocusChange(int focusChange) 
    {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) 
        {
        	m_bDidCallStateChangeAfterLoosingAudioFocus = false;
        	
	        // Pause playback
        	if (m_playerModel.IsPlaying())
        		handlePlayStop(false, true);
	        
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) 
        {
	        if (!m_playerModel.IsPlaying())
	        {
	        	if (!m_bDidCallStateChangeAfterLoosingAudioFocus)
				// Resume playback
	        		handlePlayStop(false, true);
	        }
	        	
	        m_bDidCallStateChangeAfterLoosingAudioFocus = false;

        } 
        else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) 
        {
        	// Stop playback
        	requestAudioFocus(false);
        	if (m_playerModel.IsPlaying())
        		handlePlayStop(false, true);
        }
        // Refreshes the play/pause icon and the other controls after any focus event.
        updateControls();
    }

    /**
     * Does nothing when already stopped, so it can be called on every path that must make sure
     * playback has ended.
     */
    private void handleStop()
    {
    	if (m_playerModel.IsPlaying())
    	{ 
			m_playerModel.StopPlayback();

	 	    stopMainTimerTask();
    	}
    }

    /**
     * Toggles playback and returns with the refresh timer in step with the new state. The previous
     * state is read before PlayStop, because the call flips it.
     */
    private void handlePlayStop(boolean bHandleRewindOnStop, boolean bUpdateLoopsToPlay)
    {
    	boolean bIsPlaying = false;
    	long startMS = System.currentTimeMillis();
    	boolean bWasPlaying = m_playerModel.IsPlaying();		

    	m_playerModel.PlayStop(false, bUpdateLoopsToPlay);

    	if (!bWasPlaying)
			bIsPlaying = true;


	    if (bIsPlaying)
	    {
	    	// Only the start is timed; the end-of-loop wait subtracts this delay.
	    	m_timeToStartPlaybackMS = System.currentTimeMillis() - startMS;
	    	
		    startMainTimerTask();
	    }
	    else
	    {
	    	stopMainTimerTask();
	    	
	    	// Optional rewind on stop. Example: stopping at 0.5 of a 200 s track with a 2 s
	    	// setting gives 0.5 - 2 / 200 = 0.49, raised to the loop start if that falls below it.
	    	float fResumePosition = m_playerModel.GetCurrentPosition();
	    	if (bHandleRewindOnStop && (AmazingApplication.rewindOnStopSec > 0))
			{
				float unitsPerSec = 1.0f / m_playerModel.GetTotalPlayingTime();
				fResumePosition -= AmazingApplication.rewindOnStopSec * unitsPerSec;
				
				if (fResumePosition < m_playerModel.GetStartPosition())
					fResumePosition = m_playerModel.GetStartPosition();
				
				m_playerModel.SetCurrentPosition(fResumePosition);
				updateRealTimeControls(m_playerModel.GetCurrentPosition());			
			}
	    }
    }

    /**
     * Both countdown kinds end here; only the playback-delay countdown passes true for updating
     * loops to play.
     */
    @Override
	public void onCountDownAlertDialogClick(AlertDialog dialog, CountDownAlertDialog.CountDownType countDownType) 
    {
		handlePlayStop(false, countDownType == CountDownAlertDialog.CountDownType.DelayPlayback);
		updateControls();
	}    

    /**
     * Starting with a nonzero delay shows a countdown instead, and the dialog's click starts
     * playback; stopping is never delayed.
     */
    private void handlePlayStopButton(boolean bHandleRewindOnStop)
    {
    	if ((AmazingApplication.delayBeforePlaybackSeconds == 0) || m_playerModel.IsPlaying())
    		handlePlayStop(bHandleRewindOnStop, true);
    	else
    		m_amazingApplication.countDownAlertDialog.showIt(this, CountDownAlertDialog.CountDownType.DelayPlayback, "Delay Playback", AmazingApplication.delayBeforePlaybackSeconds);
    }
    
    /**
     * When mixing with other audio is enabled, focus is always abandoned, even on a request; a
     * result other than granted is only logged.
     */
    private void requestAudioFocus(boolean bRequest)
    {
    	if (AmazingApplication.bMixWithOtherAudio)
    		mAudioManager.abandonAudioFocus(this); // just make sure it's off...
    	else
    	{
	        int result; 
	        
	        if (bRequest)
	        	result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	        else
	        	result = mAudioManager.abandonAudioFocus(this);
	
	        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
	            Log.e(logtag, "AUDIOFOCUS_REQUEST_GRANTED FAILED!!!!!");
	            
    	}
    }
    
    /**
     * Called before the toggle, so "not playing" means playback is about to start and needs focus;
     * with a delay set, focus is taken at the tap rather than when sound begins.
     */
    private void configureAudioFocusBasedOnNextPlaybackState()
    {
    	if (!m_playerModel.IsPlaying())
    	{
    		requestAudioFocus(true);
    	}
    	else
    	{
			requestAudioFocus(false);
    	}
    }
    
    /**
     * Records the down time for every view that uses it and starts or ends press-and-hold seeking
     * on the forward and backward buttons.
     */
    private View.OnTouchListener onTouchListener = new View.OnTouchListener()
    {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			boolean bConsumed = false;
            // Get the action that was done on this touch event
            switch (event.getAction())
            {
	            case MotionEvent.ACTION_DOWN:
		            {
						m_startEndTouchDownTimeMS = m_playerModel.PGetSystemTime();
							
						if (v == buttonBackward)
						{
							oneSecForwardBackwardTouchDownAction(buttonBackward);
		            	}
						else if (v == buttonForward)
		            	{
							oneSecForwardBackwardTouchDownAction(buttonForward);
		            	}
		            }		            
	                break;
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_CANCEL:
		            {
						if (v == buttonBackward)
						{
							oneSecForwardBackwardTouchUpAction(buttonBackward);
		            	}
						else if (v == buttonForward)
		            	{
							oneSecForwardBackwardTouchUpAction(buttonForward);
		            	}

		            }		            
	            	break;
	            default:
	            	// DOWN, UP and CANCEL return false so clicks and long clicks still fire; every
	            	// other action, such as moves, is consumed.
	            	bConsumed = true;
            }
		
			return bConsumed;
		}
    };
    
    /**
     * Steps the working scroll position by the increment, keeping it inside the loop when looping
     * or inside the track otherwise. With forwardRewindMayExtendLoop set, stepping past a loop
     * edge pushes that edge outward instead.
     */
    private void oneSecForwardOrBackward(boolean bForward, float incrementSeconds)
    {
		float totalTimeInSec = m_playerModel.GetTotalPlayingTime();
		float minPosInSec = 0.0f;		
		float maxPosInSec = totalTimeInSec;
        
		m_fScrollTimerValueSeconds += (bForward ? incrementSeconds : -incrementSeconds);
		if (m_playerModel.GetLoopOn())
		{
			minPosInSec = m_playerModel.GetStartPosition() * totalTimeInSec;
			maxPosInSec = m_playerModel.GetEndPosition() * totalTimeInSec;
	        
	        // handle start and loop extensions here
			if (AmazingApplication.forwardRewindMayExtendLoop)
			{
				if ((bForward) && (m_fScrollTimerValueSeconds > maxPosInSec))
				{
					// Example: a 200 s track with a loop from 50 to 60 s at 59.5 s, stepping 1 s
					// forward, reaches 60.5 s and moves the end to 61 s, a fraction of 0.305.
					m_fScrollTimerValueSeconds = maxPosInSec + incrementSeconds;
					if (m_fScrollTimerValueSeconds > totalTimeInSec)
						m_fScrollTimerValueSeconds = totalTimeInSec;
					
					float fValue = m_fScrollTimerValueSeconds / totalTimeInSec;					
					endSlider.setProgress((int)(startSlider.getMax() * fValue));
					m_playerModel.SetEndPosition(fValue);
			    	updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);
					maxPosInSec = fValue * totalTimeInSec;

					updateCueSliderNudgeValue();
				}
				else if ((!bForward) && (m_fScrollTimerValueSeconds < minPosInSec))
				{
					// The start edge moves back one increment below the old start, clamped at
					// zero.
					m_fScrollTimerValueSeconds = minPosInSec - incrementSeconds;
						
					if (m_fScrollTimerValueSeconds < 0.0f)
						m_fScrollTimerValueSeconds = 0.0f;
					
					float fValue = m_fScrollTimerValueSeconds / totalTimeInSec;
						
					startSlider.setProgress((int)(startSlider.getMax() * fValue));
					m_playerModel.SetStartPosition(fValue);
			    	updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
			    	minPosInSec = fValue * totalTimeInSec;

					updateCueSliderNudgeValue();
				}	
			}
		}
		
		// The final clamp uses the possibly moved edges, so an extended loop is followed into at
		// once.
		if (m_fScrollTimerValueSeconds < minPosInSec)
			m_fScrollTimerValueSeconds = minPosInSec;
		else if (m_fScrollTimerValueSeconds > maxPosInSec)
			m_fScrollTimerValueSeconds = maxPosInSec;

		// Only the display follows each step; the player moves on touch up.
		updateRealTimeControls(m_fScrollTimerValueSeconds / totalTimeInSec);
    }
    
    
    /**
     * The timer's cue refresh is suppressed so it cannot overwrite the scrolled position, and the
     * working position starts from the player's position in seconds.
     */
    private void oneSecForwardBackwardTouchDownAction(View v)
    {
    	m_bSkipCueSliderUpdating = true;
    	m_fScrollTimerValueSeconds = m_playerModel.GetCurrentPosition() * m_playerModel.GetTotalPlayingTime();
    	if (v == buttonForward)
    	{
    		if (mbOneSecBackwardButtonHeldDown == false)
    		{
    			mbOneSecForwardButtonHeldDown = true;
    			// One step is taken at once on touch down; the timer adds repeated one-second
    			// steps while the button is held.
    			oneSecForwardOrBackward(true, AmazingApplication.forwRewInitialTouchValueSeconds);
    		}
    	} 
    	else if (v == buttonBackward)
    	{
    		if (mbOneSecForwardButtonHeldDown == false)
    		{
    			mbOneSecBackwardButtonHeldDown = true;
    			oneSecForwardOrBackward(false, AmazingApplication.forwRewInitialTouchValueSeconds);
    		}
    	}

    	mForwardBackwardTimerCounter = 0;
    	startScrollTimerTask();
    }
    
    /**
     * Ends a held seek by committing the working position to the player and letting the cue slider
     * follow playback again.
     */
    private void oneSecForwardBackwardTouchUpAction(View v)
    {
    	if (v == buttonForward)
    		mbOneSecForwardButtonHeldDown = false;
    	else if (v == buttonBackward)
    		mbOneSecBackwardButtonHeldDown = false;
    	
    	stopScrollTimerTask();
    	
    	// Example: 61 s on a 200 s track commits 0.305.
    	float fVal = m_fScrollTimerValueSeconds / m_playerModel.GetTotalPlayingTime();
    	m_playerModel.SetCurrentPosition(fVal);

    	updateRealTimeControls(fVal);

        m_bSkipCueSliderUpdating = false;
    }
    
    
    /**
     * Ticks every 50 ms, and the posted runnable steps one second only on some ticks. Steps fire
     * at counts 10 and 15, at 20, at every third count from 24 to 33, every second from 36 to 46,
     * and on every tick from 48 on. The first repeat comes after 500 ms and the rate reaches 20
     * steps per second after 2.4 s.
     */
    private void startScrollTimerTask()
    {
    	if (m_bScrollTimerRunning)
    		Log.e(logtag, "startScrollTimerTask() m_bScrollTimerRunning == true - this is a bug!");
    	else
    	{
	    	mScrollTimerTask = new TimerTask()
	        {
	            @Override
	            public void run()
	            {
	            	m_bScrollTimerRunning = true;
	            	
		            ScrollHandler.post(new Runnable() 
		            {
		                public void run() 
		                {
		                   	mForwardBackwardTimerCounter++;
		                   	// the longer the button is held, the more often it steps
		                   	int moduloVal;
		                   	if (mForwardBackwardTimerCounter < 10)
		                   		moduloVal = 10;
		                   	else if (mForwardBackwardTimerCounter < 18)
		                   		moduloVal = 5;
		                   	else if (mForwardBackwardTimerCounter < 24)
		                   		moduloVal = 4;
		                   	else if (mForwardBackwardTimerCounter < 36)
		                   		moduloVal = 3;
		                   	else if (mForwardBackwardTimerCounter < 48)
		                   		moduloVal = 2;
		                   	else
		                   		moduloVal = 1;
	                   	
		                   	if ((mForwardBackwardTimerCounter % moduloVal) == 0)
		                   	{
			                    if (mbOneSecForwardButtonHeldDown) 
			                    	oneSecForwardOrBackward(true, 1.0f);
			                    else if (mbOneSecBackwardButtonHeldDown) 
			                    	oneSecForwardOrBackward(false, 1.0f);
		                   	}		                        
		                }
		            });
		        }
		    };
		    
		    // The first tick runs at once; the tick count, not the delay, holds off the first
		    // repeated step.
		    ScrollGuiTimer.schedule(mScrollTimerTask, 0, SCROLL_TIMER_UPDATE_INTERVAL_MS);
    	}
    }

	/**
	 * Afterwards the display shows the player's real position, which the touch-up handler has
	 * already updated.
	 */
	private void stopScrollTimerTask()
	{
		m_bScrollTimerRunning = false;
		
	    if (mScrollTimerTask != null)
	    {
	    	mScrollTimerTask.cancel();
	    	mScrollTimerTask = null;
	    	updateRealTimeControls(m_playerModel.GetCurrentPosition());
	 	}
	}
    
    
    
    /**
     * Stops playback and rewinds to the loop start when looping, or to the track start otherwise.
     */
    private void doStuffForEOF()
    {
		handleStop();

		if (m_playerModel.GetLoopOn())
			m_playerModel.Rewind(m_playerModel.GetStartPosition());
		else
			m_playerModel.Rewind(0.0f);
		
		// The slider is zeroed and then set from the player's rewound position by the refresh
		// below.
		cueSlider.setProgress(0);
		
		updateControls();	    

		updateRealTimeControls(m_playerModel.GetCurrentPosition());
    }
    
    // the GUI is updated periodically by a Timer, posting to a Handler
    private void startMainTimerTask()
    {
    	// Starting twice is harmless: the second call only logs.
    	if (m_bMainTimerRunning)
    		Log.e(logtag, "MainActivity startMainTimerTask(): trying to start but already running - it's OK");
    	else
    	{
	    	mMainTimerTask = new TimerTask()
	        {
	            @Override
	            public void run()
	            {
	            	m_bMainTimerRunning = true;
	            	
		            mainHandler.post(new Runnable() 
		            {
		                public void run() 
		                {
		                    // Ticks do nothing while stopped or while a slider drag or held seek
		                    // sets the skip flag.
		                    if ((m_playerModel.IsPlaying()) && (!m_bSkipCueSliderUpdating))
		                    	updateRealTimeControls(m_playerModel.GetCurrentPosition());
		                }
		            });
		        }
		    };

	    	try
	    	{	
		        mainGuiTimer.schedule(mMainTimerTask, 0, CUE_SLIDER_TIMER_UPDATE_INTERVAL_MS);
	    	}
	    	catch (Exception e)
	    	{
	    		e.printStackTrace();
	    	}
    	}
    }
	
	/**
	 * updateControls runs only when a task existed, so the controls reflect the stopped state.
	 */
	private void stopMainTimerTask()
	{
	    m_bMainTimerRunning = false;

	    if (mMainTimerTask != null)
	    {		    
	    	mMainTimerTask.cancel();
	    	mMainTimerTask = null;
	    	
		    updateControls();
		}
	}
	    
	
	/**
	 * Long press on start or end opens the trim screen, but only while looping; it still returns
	 * true when looping is off, so no click follows the long press.
	 */
	private View.OnLongClickListener anyLongListener = new View.OnLongClickListener() 
	{
		@Override
		public boolean onLongClick(View v) 
		{
			boolean bRetValue = false;
		
			if (v == buttonStartPoint)
			{
				if (m_playerModel.GetLoopOn())
					displayTrimDialogWrapper(true);
				bRetValue = true;
			}
			else if (v == buttonEndPoint)
			{
				if (m_playerModel.GetLoopOn())
					displayTrimDialogWrapper(false);
				bRetValue = true;
			}

			return bRetValue;  
		}	
	};
		
	/**
	 * Dispatches clicks by view identity and calls updateControls after each one.
	 */
	private View.OnClickListener anyListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			float newPos = 0.0f;

			// Only the start and end buttons record a touch-down time, so this delay is meaningful
			// only in their branches.
			long measuredTouchDelayMS = m_playerModel.PGetSystemTime() - m_startEndTouchDownTimeMS;

			if (v == buttonLists)
			{
				displayPlaylists();
			}			
			else if (v == buttonDSP)
			{
				displayDSPDialogWrapper();
			}
			else if (v == buttonPlayStop)
			{
				configureAudioFocusBasedOnNextPlaybackState(); 

				handlePlayStopButton(true);
			}			
			else if (v == buttonRewind)
			{
				// Rewinds to the loop start when looping, or to zero.
				if (m_playerModel.GetLoopOn())
					newPos = m_playerModel.GetStartPosition();
				
				m_playerModel.Rewind(newPos);
				updateRealTimeControls(m_playerModel.GetCurrentPosition());
			}
			else if (v == buttonLoop)
			{				
				// Turning looping off widens the range to the whole track; turning it on takes the
				// range from the start/end sliders, which updateControls leaves alone while
				// looping is off. A position outside the new loop moves to its start: with a loop
				// from 0.2 to 0.4 and the position at 0.5, playback moves to 0.2.
				m_playerModel.SetLoopOn(!m_playerModel.GetLoopOn());															

				if (!m_playerModel.GetLoopOn())
				{
					m_playerModel.SetStartPosition(0.0f);
					m_playerModel.SetEndPosition(1.0f);
				}
				else
				{
					float startSliderPos = (float)startSlider.getProgress() / startSlider.getMax();
					float endSliderPos = (float)endSlider.getProgress() / endSlider.getMax();
					
					m_playerModel.SetStartPosition(startSliderPos);
					m_playerModel.SetEndPosition(endSliderPos);
			
					if ((m_playerModel.GetCurrentPosition() >= m_playerModel.GetEndPosition()) || (m_playerModel.GetCurrentPosition() < m_playerModel.GetStartPosition()))
						m_playerModel.SetCurrentPosition(m_playerModel.GetStartPosition());
				}
					
				updateRealTimeControls(m_playerModel.GetCurrentPosition());
			}
			else if (v == buttonStoreLoop)
			{
				displayManageLoopsActivityWrapper();
			}
			else if (v == buttonSlideLoopBackward)
			{
				m_playerModel.SlideLoopBackwardAction();
			}
			else if (v == buttonSlideLoopForward) 
			{
				
				m_playerModel.SlideLoopForwardAction();
			}
			else if (v == buttonHalfLoop)
			{
				m_playerModel.HalfLoopAction();
			}
			else if (v == buttonDoubleLoop)
			{
				m_playerModel.DoubleLoopAction();
			}
			else if (v == buttonStartPoint)
			{
				// The measured press delay goes to the player along with the start and end
				// actions.
				m_playerModel.SetStartButtonAction(measuredTouchDelayMS);
			}
			else if (v == buttonEndPoint)
			{
				m_playerModel.SetEndButtonAction(measuredTouchDelayMS);
			}

			updateControls();
		}
	};
	
	
	
    /**
     * Chooses which playlist screens to open from the last playlist id: an id that parses as an
     * int leads to OnePlaylistActivity, and any other id leads to the Spotify playlist screens.
     * With no id, or with the flag below clear, only the top-level list opens. Every screen is
     * started for FILE_PICKER_RESULT_CODE, so a pick from any of them reaches onActivityResult.
     */
    private void displayPlaylists()
    {
    	boolean bIsOrdinaryPlaylist = true;
    	
		if (mLastUsedPlaylistIDString != null)
		{
			try
			{
				Integer.parseInt(mLastUsedPlaylistIDString);
			}
			catch (Exception e)
			{
				bIsOrdinaryPlaylist = false;
			}
		}
    	
    	if (!bIsOrdinaryPlaylist)
    	{
    		// With the flag set, the screens are stacked in order with no animation, leaving the
    		// innermost one on top.
    		if (g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK)
    		{
		        Intent allPlaylistsIntent = new Intent(this, AllPlaylistsActivity.class);
		        allPlaylistsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(allPlaylistsIntent, FILE_PICKER_RESULT_CODE);			
	
		        Intent spotifyPlaylistIntent = new Intent(this, SpotifyPlaylistsActivity.class);
		        spotifyPlaylistIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startActivityForResult(spotifyPlaylistIntent, FILE_PICKER_RESULT_CODE);			

				Intent onePlaylistIntent = new Intent(this, SpotifyTracksActivity.class);
				onePlaylistIntent.putExtra("PlaylistID_String", mLastUsedPlaylistIDString);
				startActivityForResult(onePlaylistIntent, FILE_PICKER_RESULT_CODE);			
    		}
    		else
    			startActivityForResult(new Intent(this, AllPlaylistsActivity.class), FILE_PICKER_RESULT_CODE);			
    	}
    	else
    	{
    		if (mLastUsedPlaylistIDString == null)
    			startActivityForResult(new Intent(this, AllPlaylistsActivity.class), FILE_PICKER_RESULT_CODE);			

    		else
    		{
	    		if (g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK)
	    		{
			        Intent allPlaylistsIntent = new Intent(this, AllPlaylistsActivity.class);
			        allPlaylistsIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivityForResult(allPlaylistsIntent, FILE_PICKER_RESULT_CODE);			
	
					Intent onePlaylistIntent = new Intent(this, OnePlaylistActivity.class);
					onePlaylistIntent.putExtra("PlaylistID_String", mLastUsedPlaylistIDString);
					startActivityForResult(onePlaylistIntent, FILE_PICKER_RESULT_CODE);			
	    		}
	    		else
	    			startActivityForResult(new Intent(this, AllPlaylistsActivity.class), FILE_PICKER_RESULT_CODE);			
    		}
    	}
    	
    	// The flag is cleared on every call, so the stacked opening happens once for each time it
    	// is set.
    	g_bQuitAllPlaylistsBeforeEvenStarting_UBER_HACK = false;
    }
    	
    private  void  myImageButtonSetEnabled(ImageButton b, boolean bEnabled)
	{
    	b.setEnabled(bEnabled);
    	// Disabled buttons are drawn at alpha 50 out of 255 so they look dimmed.
    	b.setAlpha(bEnabled ? 255 : 50);
	}
    
	/**
	 * Enables each loop edit button only if its result stays in range. Slide forward needs start +
	 * 2·length within 1 plus a tolerance, slide back needs start - length no lower than minus the
	 * tolerance, double needs start + 2·length ≤ 1, and half needs at least 0.999 s after halving.
	 * Example: start 0.6 and end 0.8 give 0.6 + 0.4 = 1.0, so forward and double stay enabled.
	 */
	private void setLoopButtonsState()
	{
		final boolean bIsOpen = m_playerModel.IsOpen();
		if (bIsOpen)
		{
			final boolean bLoopOn = m_playerModel.GetLoopOn();
			
			// update slide buttons
			
		    float startVal = m_playerModel.GetStartPosition();
		    float endVal = m_playerModel.GetEndPosition();
		    
		    final float diff = endVal - startVal;

		    // forward
			myImageButtonSetEnabled(buttonSlideLoopForward, !((2.0f * diff) + startVal > (1.0f + PlayerModel.kSlideLoopRoundOfErrorSec)));

			// backward
			myImageButtonSetEnabled(buttonSlideLoopBackward, !(startVal - diff < -PlayerModel.kSlideLoopRoundOfErrorSec));
			
			// With looping off, both slide buttons are forced off after the checks above.
			if (!bLoopOn)
			{
				myImageButtonSetEnabled(buttonSlideLoopForward, false);
				myImageButtonSetEnabled(buttonSlideLoopBackward, false);
			}

			// double
			myImageButtonSetEnabled(buttonDoubleLoop, !(2.0f * diff + startVal > 1.0f));
			
			// half
			float totalTimeInSec = m_playerModel.GetTotalPlayingTime();
			// Example for half: a loop of 0.005 of a 200 s track is 1 s, which halves to 0.5 s and
			// disables the button.
			float fDifInSec = diff * totalTimeInSec;
			fDifInSec /= 2.0;
			
			myImageButtonSetEnabled(buttonHalfLoop, !(fDifInSec < 0.999f));
			
			if (!bLoopOn)
			{
				myImageButtonSetEnabled(buttonHalfLoop, false);
				myImageButtonSetEnabled(buttonDoubleLoop, false);
			}
		}
	}
	
	
	/**
	 * Values are read back from the model, so the text shows what the player accepted rather than
	 * the raw slider position.
	 */
	private void updateDSPTextViews()
	{
		if (m_bHaveDSPControls)
		{
			Assert.assertTrue(textViewSpeedValue != null);
			textViewSpeedValue.setText(formatSpeedString());
			textViewPitchValue.setText(formatPitchString());
			textViewMixValue.setText(formatMixString());
		}
	}


	/**
	 * Rebuilds the enabled state and icons of every control from the model; several receiver
	 * actions, clicks and lifecycle steps call it.
	 */
	private void updateControls()
	{
		textViewSongTitle.setText(mCurrentSongTitle);

		final boolean bIsOpen = m_playerModel.IsOpen();
		final boolean bLoopOn = m_playerModel.GetLoopOn();

		if (m_bHaveDSPControls)
		{
			Assert.assertTrue(speedSlider != null);
			// Speed and pitch are disabled when no file is open or processing is bypassed, and mix
			// is disabled for mono files; each label follows its slider.
			speedSlider.setEnabled(bIsOpen && !m_playerModel.GetBypass());
			textViewSpeedLabel.setEnabled(speedSlider.isEnabled());
			textViewSpeedValue.setEnabled(speedSlider.isEnabled());
	
			pitchSlider.setEnabled(bIsOpen && !m_playerModel.GetBypass());				
			textViewPitchLabel.setEnabled(pitchSlider.isEnabled());
			textViewPitchValue.setEnabled(pitchSlider.isEnabled());
	
			mixSlider.setEnabled(bIsOpen && !m_playerModel.IsMonoFile());				
			textViewMixValue.setEnabled(mixSlider.isEnabled());

			textViewMixLabel.setEnabled(mixSlider.isEnabled());

			// DSP sliders are moved to the model's values, mapped through the same range limits
			// used when setting them.
			speedSlider.setProgress(m_playerModel.GetSliderPositionFromTimeStretch(AmazingApplication.bLimitSpeedRange));
			pitchSlider.setProgress(m_playerModel.GetSliderPositionFromPitch(AmazingApplication.bLimitPitchRange));	
			mixSlider.setProgress(m_playerModel.GetSliderPositionFromMix());
		}
		else
		{
			Assert.assertTrue(buttonDSP != null);
			// Layouts without inline DSP sliders use the DSP button, which opens an overlay, with
			// the same enabling rule.
			buttonDSP.setEnabled(bIsOpen && !m_playerModel.GetBypass());
		}

		cueSlider.setEnabled(bIsOpen);
		startSlider.setEnabled(bIsOpen);
		endSlider.setEnabled(bIsOpen);

		myImageButtonSetEnabled(buttonStartPoint, bIsOpen);
		myImageButtonSetEnabled(buttonEndPoint, bIsOpen && bLoopOn);
		myImageButtonSetEnabled(buttonLoop, bIsOpen);
		myImageButtonSetEnabled(buttonStoreLoop, bIsOpen && bLoopOn);
		myImageButtonSetEnabled(buttonHalfLoop, bIsOpen && bLoopOn);
		myImageButtonSetEnabled(buttonDoubleLoop, bIsOpen && bLoopOn);
		myImageButtonSetEnabled(buttonSlideLoopBackward, bIsOpen && bLoopOn);
		myImageButtonSetEnabled(buttonSlideLoopForward, bIsOpen && bLoopOn);
		myImageButtonSetEnabled(buttonRewind, bIsOpen);
		myImageButtonSetEnabled(buttonForward, bIsOpen);
		myImageButtonSetEnabled(buttonBackward, bIsOpen);

		myImageButtonSetEnabled(buttonPlayStop, bIsOpen);
		
		boolean bIsPlaying = m_playerModel.IsPlaying();
		
		// Icons are looked up by drawable name, pause while playing and play otherwise.
		int resID = getResources().getIdentifier(bIsPlaying ? "pause" : "play" , "drawable", getPackageName());
		buttonPlayStop.setImageResource(resID);
		
		resID = getResources().getIdentifier(bLoopOn ? "loop" : "noloop" , "drawable", getPackageName());
		buttonLoop.setImageResource(resID);

		// The start/end sliders follow the model only while looping, so with looping off they keep
		// the positions the loop button reads when looping is turned back on.
		if (bIsOpen && bLoopOn)
		{
			startSlider.setProgress((int)(m_playerModel.GetStartPosition() * startSlider.getMax()));
			endSlider.setProgress((int)(m_playerModel.GetEndPosition() * endSlider.getMax()));
		}
		startSlider.setEnabled(bIsOpen && bLoopOn);
		endSlider.setEnabled(bIsOpen && bLoopOn);

		myImageButtonSetEnabled(buttonStoreLoop, bIsOpen && bLoopOn);

		// Runs after the generic enabling above and may disable the slide, half and double buttons
		// that were just enabled.
		setLoopButtonsState();

		updateDSPTextViews();

		updateStartOrEndSliderLabels(textViewLoopStartTime, m_playerModel.GetStartPosition(), textViewLoopStartLabel);
		updateStartOrEndSliderLabels(textViewLoopEndTime, m_playerModel.GetEndPosition(), textViewLoopEndLabel);
	}



    /**
     * Shows a loop edge's time, or 0:00 when nothing is open; the value and label views are
     * enabled only while looping on an open file, and either view may be null.
     */
    private void updateStartOrEndSliderLabels(TextView valueView, float fPosition, TextView labelView)
	{
		boolean bEnableTextViews;
		
    	if (m_playerModel.IsOpen() && m_playerModel.GetLoopOn())
			bEnableTextViews = true;
		else
			bEnableTextViews = false;


    	if (valueView != null)
    	{
	    	if (m_playerModel.IsOpen())
	    	{
				valueView.setText(formatTimeString(fPosition, false, false, false));
	    	}
	    	else
	    	{
				valueView.setText("0:00");
	    	}
	    	valueView.setEnabled(bEnableTextViews);
    	}

    	if (labelView != null)
    		labelView.setEnabled(bEnableTextViews);
	}
    
    /**
     * The remaining-time view may be absent in some layouts, so it is null-checked.
     */
    private void updateCueSliderLabels(float currentPos, boolean bWithinLoop)
    {
		textViewCurrentPosition.setText(formatTimeString(currentPos, bWithinLoop, false, false));
		if (textViewTimeLeft != null)
			textViewTimeLeft.setText(formatTimeString(currentPos, bWithinLoop, true, false));
    }



    
	
	/**
	 * Takes a track fraction; when looping, it is mapped into the loop span so the cue slider's
	 * full range covers the loop. Example: a loop from 0.2 to 0.4 at 0.3 gives 0.5. A zero-length
	 * loop leaves the value unmapped to avoid dividing by zero.
	 */
	private void updateRealTimeControls(float curPos)
	{
    	if (m_playerModel.IsOpen())
    	{
    		// cue slider zero-one range within start and end positions
    		if (m_playerModel.GetLoopOn())
    		{
    			float startPos = m_playerModel.GetStartPosition();
    			float endPos  = m_playerModel.GetEndPosition();
    			if (endPos - startPos != 0)
    			{
		    	    float adjustedP = curPos - startPos;
		    	    curPos = adjustedP / (endPos - startPos);
    			}
    		}
    		
    		// The mapped value goes to the labels with the loop flag, so formatTimeString can map
    		// it back to track time.
    		updateCueSliderLabels(curPos, m_playerModel.GetLoopOn());
    		cueSlider.setProgress((int)(cueSlider.getMax() * curPos));
    	}
    	else
    	{
    		updateCueSliderLabels(0.0f, false); // no loop when the file i closed...
    		cueSlider.setProgress(0);
    	}
	} 
    
    /**
     * Shows the mix as two percentages that sum to 100: a mix of 0.25 gives "75/25".
     */
    private String formatMixString()
    {
    	int intVal = (int)(m_playerModel.GetMix() * 100.0f);
    	
    	return String.format(Locale.getDefault(), "%d/%d", (100 - intVal), intVal);
    }
    
    private String formatPitchString()
    {
    	float pitch = m_playerModel.GetPitch();
    	
    	// Values within 0.01 of zero are shown as zero, which also keeps "-0.00" out of the
    	// display.
    	if (Math.abs(pitch) < 0.01)
    		pitch = 0.0f; // hack
    	
    	// Locale.US keeps the decimal separator a dot whatever the device locale.
    	return String.format(Locale.US, "%.2f", pitch);
    }
    
    private String formatSpeedString()
    {
    	// Speed is shown as the inverse of the time stretch: a stretch of 2.0 gives "50 %", with
    	// %% printing a literal percent sign.
    	return String.format(Locale.getDefault(), "%.0f %%", (100.0f / m_playerModel.GetTimeStretch()));
    }

    /**
     * Turns a fraction into a time string, truncating rather than rounding. bWithinLoop treats
     * fPos as a fraction of the loop: a loop from 0.2 to 0.4 on a 200 s track at 0.5 gives 60 s
     * played and 20 s left to the loop end. Times of an hour or more drop the seconds and show
     * hours.minutes: 3725.5 s gives "1.02", or "1.02:05:500" with milliseconds.
     */
    private String formatTimeString(float fPos, boolean bWithinLoop, boolean bTimeLeft, boolean bMilliSeconds)
    {
    	String s;
    	
        float fTotalTimeInSeconds = 0.0f;

        if (m_playerModel.IsOpen())
        	fTotalTimeInSeconds = m_playerModel.GetTotalPlayingTime();
        
        // With no open file the total is zero, so every result reads as zero.
        float currentPosSec = fTotalTimeInSeconds * fPos;
	    float leftToPlaySec = fTotalTimeInSeconds - currentPosSec;
        
        if (bWithinLoop && m_playerModel.GetLoopOn())
        {
        	float startPos = m_playerModel.GetStartPosition();
        	float endPos = m_playerModel.GetEndPosition();
        	currentPosSec = (startPos + (endPos - startPos) * fPos) * fTotalTimeInSeconds;
        	leftToPlaySec = endPos * fTotalTimeInSeconds - currentPosSec;
        }
        
	    int min;
	    int sec;
	    int hour;
	    int ms;
	    
	    if (!bTimeLeft)
	    {
	    	// current time, do not round up
	        min = ((int) currentPosSec) / 60;
			hour = min / 60;

	        sec = ((int) currentPosSec) % 60;
	        
	        // Milliseconds come from the fractional part of the seconds.
	        ms = (int) (1000.0f * (currentPosSec - (int)currentPosSec));
	
			if (bMilliSeconds)
			{
				if (hour >= 1)
				{
					min %= 60;
					s= String.format(Locale.getDefault(), "%d.%02d:%02d:%03d", hour, min, sec, ms);	
				}
				else
					s= String.format(Locale.getDefault(), "%d:%02d:%03d", min, sec, ms);				
			}
			else
			{
				if (hour >= 1)
				{
					min %= 60;
					s= String.format(Locale.getDefault(), "%d.%02d", hour, min);				
				}
				else
					s= String.format(Locale.getDefault(), "%d:%02d", min, sec);				
			}
	    }
	    else
	    {
	    	// time left
			min = (int) leftToPlaySec / 60;
			sec = (int) leftToPlaySec % 60;
			hour = min / 60;
	    	
			// A zero remainder is shown with a leading space instead of a minus sign.
			if ((hour == 0) && (min == 0) && (sec == 0))
		    	s= String.format(Locale.getDefault(), " %d:%02d", min, sec);
			else
			{
				if (hour >= 1)
				{
					min %= 60;
					s= String.format(Locale.getDefault(), "-%d.%02d", hour, min);	
				}
				else
					s= String.format(Locale.getDefault(), "-%d:%02d", min, sec);				
					
			}
	    }
	    
	    return s;
    }
    
    /**
     * A new toast is made for each touch; the flag lets the release handler cancel it.
     */
    private void displayToastForSeekBar(String string, int gravity, int xOffset, int yOffset)
    {
    	m_seekBarToast = Toast.makeText(this, string, Toast.LENGTH_SHORT);
    	m_seekBarToast.setGravity(gravity, xOffset, yOffset);
    	m_seekBarToast.show();
    	m_bToastIsDisplayed = true;
    }

    private void updateToastForSeekBar(String string)
    {
		// Reuses the toast shown on touch down, so the text changes without a new toast popping
		// up.
		m_seekBarToast.setText(string);
		m_seekBarToast.show();
    }
    
    /**
     * Sets shared slider behavior from the current preferences; the default nudge of 100 units is
     * later replaced for cue/start/end by updateCueSliderNudgeValue. DSP sliders accept double
     * taps and get their own steps: with a maximum of 1000, mix nudges 100, pitch 41 because of
     * integer division, and speed 20.
     */
    private void setMySeekBarDefault(MySeekBar aSlider)
    {
    	aSlider.SetDelegate(this);
    	aSlider.m_bSmartSlider = true;
    	aSlider.m_bTapAnywhere = AmazingApplication.bSliderTapAnywhere;
    	aSlider.m_bAcceptDoubleTaps = false;
    	aSlider.m_bUseMostProbableValue = true;
    	aSlider.m_bNudgeValue = AmazingApplication.bSliderEnableNudgeValue;
    	aSlider.m_TheNudgeValue = 100.0f;
    	
    	if (aSlider == mixSlider)
    	{
        	aSlider.m_bAcceptDoubleTaps = true;
    		aSlider.m_TheNudgeValue = aSlider.getMax() / 10;
    	}
    	else if (aSlider == pitchSlider)
        {
        	aSlider.m_bAcceptDoubleTaps = true;
    		aSlider.m_TheNudgeValue = aSlider.getMax() / 24;
    	}
        else if (aSlider == speedSlider)
        {
        	aSlider.m_bAcceptDoubleTaps = true;
    		aSlider.m_TheNudgeValue = aSlider.getMax() * 0.02f;
    	}
    }

	/**
	 * Cue moves only update labels and the toast, and the position is committed on release. Start
	 * and end moves go to the model at once and show the fraction it returned; the second argument
	 * is true while moving and false on release.
	 */
	@Override
	public void onSeekBarActionMove(MySeekBar seekBar, float progress) 
	{
		float progressZeroOneRange = progress / seekBar.getMax();
		if (seekBar == cueSlider)
		{
	        updateToastForSeekBar(formatTimeString(progressZeroOneRange, m_playerModel.GetLoopOn(), false, true));
	    	updateCueSliderLabels(progressZeroOneRange, m_playerModel.GetLoopOn());
		}
		else if (seekBar == startSlider)
		{
			float fTimeZeroOneRange = m_playerModel.SetStartSliderAction(progressZeroOneRange, true);
			updateToastForSeekBar(formatTimeString(fTimeZeroOneRange, false, false, true));
			
			if (m_playerModel.IsPlaying())
				updateStartOrEndSliderLabels(textViewLoopStartTime, fTimeZeroOneRange, textViewLoopEndLabel);
		}
		else if (seekBar == endSlider)
		{
			float fTimeZeroOneRange = m_playerModel.SetEndSliderAction(progressZeroOneRange, true);
			updateToastForSeekBar(formatTimeString(fTimeZeroOneRange, false, false, true));
			
			if (m_playerModel.IsPlaying())
				updateStartOrEndSliderLabels(textViewLoopEndTime, fTimeZeroOneRange, textViewLoopStartLabel);
		}

		// DSP values are applied live while dragging, so the sound follows the finger.
		if (m_bHaveDSPControls)
		{
	        if (seekBar == speedSlider)
	        {
				m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, (int)progress, seekBar.getMax());
	
				updateToastForSeekBar(formatSpeedString());
			}
	        else if (seekBar == pitchSlider)
			{
	        	// Snapping applies only with the full pitch range and regular precision.
	        	boolean bSnapPitch =  (m_bSnapToSemitones && !AmazingApplication.bLimitPitchRange);
				m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, (int)progress, seekBar.getMax(), bSnapPitch);
	
				updateToastForSeekBar(formatPitchString());
			}
	 		else if (seekBar == mixSlider)
			{
				m_playerModel.SetMixFromSliderPosition((int)progress, seekBar.getMax());
				updateToastForSeekBar(formatMixString());
			}
			 		
	 		updateDSPTextViews();
		}
	}

	/**
	 * Places a value toast above the touched slider and shows the value under the touch; DSP
	 * sliders also apply that value at once.
	 */
	@Override
	public void onSeekBarActionDown(MySeekBar seekBar) 
	{
	    float progressZeroOneRange = (float)seekBar.getProgress() / seekBar.getMax();	    
		
		int[] location = new int[2];
	    seekBar.getLocationOnScreen(location);

		
		int gravity;
		int toastXPos = 0;
		int toastYPos = 0; 
		
		if (m_bHaveDSPControls)
		{
			// correct for thumb
			int trackingAreaWidth = seekBar.getWidth() - seekBar.getThumbOffset() * 2;
			int xLeftPos = (int)((trackingAreaWidth - 1) * ((float)seekBar.getProgress() / seekBar.getMax()));
			xLeftPos += location[0];
			
			gravity = Gravity.CENTER;

			View parent = seekBar.getRootView();

		    Rect gvr = new Rect();
		    if (parent.getGlobalVisibleRect(gvr))
		    {
		    	// toast offsets are relative to the center of the visible root view
		    	toastXPos = xLeftPos - ((gvr.right - gvr.left) / 2);
		    	toastXPos += seekBar.getThumbOffset();
		    	
		    	toastYPos = location[1] - 2 * seekBar.getHeight();
		    	toastYPos -= ((gvr.bottom - gvr.top) / 2);
		    }
		}
		else
		{
			// Without DSP sliders the toast is centered horizontally, three slider heights above
			// the slider.
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			toastYPos = location[1] - 3 * seekBar.getHeight();
		}
	    
	    // A tap outside the thumb jumps to the tapped value, so that value is shown; a touch on
	    // the thumb shows the current model value.
	    boolean bDidTapOutsideThumb = seekBar.didTapOutsideThumb();
		
		if (seekBar == cueSlider)
		{
			// Stops the timer's refresh from overwriting the slider until release or cancel.
			m_bSkipCueSliderUpdating = true;
			
			if (bDidTapOutsideThumb)
			{
				updateCueSliderLabels(progressZeroOneRange, m_playerModel.GetLoopOn());
				
				// With nudging on, tapping outside the thumb on the cue slider shows no toast.
				if (!seekBar.m_bNudgeValue)
					displayToastForSeekBar(formatTimeString(progressZeroOneRange, m_playerModel.GetLoopOn(), false, true), gravity, toastXPos, toastYPos);
			}
			else
				displayToastForSeekBar(formatTimeString(m_playerModel.GetCurrentPosition(), false, false, true), gravity, toastXPos, toastYPos);
		}
		else if (seekBar == startSlider)
		{			
			float fPosition;
			if (bDidTapOutsideThumb)
				fPosition = progressZeroOneRange;
			else
				fPosition = m_playerModel.GetStartPosition();	
		
			displayToastForSeekBar(formatTimeString(fPosition, false, false, true), gravity, toastXPos, toastYPos);
		}
		else if (seekBar == endSlider)
		{
			float fPosition;
			if (bDidTapOutsideThumb)
				fPosition = progressZeroOneRange;
			else
				fPosition = m_playerModel.GetEndPosition();	
		
			displayToastForSeekBar(formatTimeString(fPosition, false, false, true), gravity, toastXPos, toastYPos);
		}
	
		

		if (m_bHaveDSPControls)
		{
			// Cleared on each new touch; a double tap sets it again in onSeekBarActionDownRepeat
			// before release.
			m_bDidDoubleTap = false;
	        if (seekBar == speedSlider)
	        {
				m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, seekBar.getProgress(), seekBar.getMax());
	
				displayToastForSeekBar(formatSpeedString(), gravity, toastXPos, toastYPos);
			}
	        else if (seekBar == pitchSlider)
			{
	        	boolean bSnapPitch =  (!AmazingApplication.bLimitPitchRange && m_bSnapToSemitones);
				m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, seekBar.getProgress(), seekBar.getMax(), bSnapPitch);
	
				displayToastForSeekBar(formatPitchString(), gravity, toastXPos, toastYPos);
			}
			else if (seekBar == mixSlider)
			{
				m_playerModel.SetMixFromSliderPosition(seekBar.getProgress(), seekBar.getMax());
	
				displayToastForSeekBar(formatMixString(), gravity, toastXPos, toastYPos);
			}
		
			updateDSPTextViews();			
		}
	}

	/**
	 * Cancels the toast, commits cue/start/end values if the slider was grabbed, and finishes any
	 * double-tap reset of a DSP slider.
	 */
	@Override
	public void onSeekBarActionUp(MySeekBar seekBar, float progress) 
	{
		if (m_bToastIsDisplayed && (m_seekBarToast != null))
		{
			m_bToastIsDisplayed = false;
			m_seekBarToast.cancel();
		}
		
		if (seekBar.sliderCatched())
		{
			if (seekBar == cueSlider)
			{
				float startPos = m_playerModel.GetStartPosition();
				float endPos = m_playerModel.GetEndPosition();
				if (!m_playerModel.GetLoopOn())
				{
					startPos = 0.0f;
					endPos = 1.0f;					
				}
		    	
				// The slider fraction is mapped into the loop span, or the whole track when not
				// looping. Example: a loop from 0.2 to 0.4 with the slider at half sets 0.3.
				float val = progress / seekBar.getMax();
		    	
		    	val = startPos + ((endPos - startPos) * val);
		    	
		    	// SetCurrentPosition: val in zero-one range
	    		m_playerModel.SetCurrentPosition(val);
			}
			else if (seekBar == startSlider)
			{
				float fTimeZeroOneRange = m_playerModel.SetStartSliderAction(progress / seekBar.getMax(), false);
				// Sets the slider to the value the model accepted, which can differ from where the
				// thumb was released.
				seekBar.setProgress((int)(seekBar.getMax() * fTimeZeroOneRange)); // this is neccessary since this may have been double clicked, and not moved.
	
	
			}
			else if (seekBar == endSlider)
			{
				float fTimeZeroOneRange = m_playerModel.SetEndSliderAction(progress / seekBar.getMax(), false);
				seekBar.setProgress((int)(seekBar.getMax() * fTimeZeroOneRange)); // this is neccessary since this may have been double clicked, and not moved.
	
			}
		}

		if (m_bHaveDSPControls)
		{
		    // Center of the slider, the reset value for a double tap.
		    int value = seekBar.getMax() / 2;
	
		    if (seekBar == speedSlider)
	        {
				// Re-applies the center value chosen by the double tap, overriding any moves
				// reported after it.
				if (m_bDidDoubleTap)
				{
					m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, value, seekBar.getMax());
					seekBar.setProgress(value);
				}
			}
	        else if (seekBar == pitchSlider)
			{
				if (m_bDidDoubleTap)
				{
		        	boolean bSnapPitch =  (!AmazingApplication.bLimitPitchRange && m_bSnapToSemitones);
					m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, value, seekBar.getMax(), bSnapPitch);
					seekBar.setProgress(value);
				}
			}
	        else if (seekBar == mixSlider)
			{
				if (m_bDidDoubleTap)
				{
					m_playerModel.SetMixFromSliderPosition(value, seekBar.getMax());
					seekBar.setProgress(value);
				}
			}		
			
			updateDSPTextViews();
		}

		
		// Lets the main timer drive the cue slider again.
		m_bSkipCueSliderUpdating = false;
	}

	/**
	 * A double tap resets a DSP slider to its center at once; pitch is applied there without
	 * snapping.
	 */
	@Override
	public void onSeekBarActionDownRepeat(MySeekBar seekBar) 
	{
		m_bSkipCueSliderUpdating = true;
		
		if (m_bHaveDSPControls)
		{
			m_bDidDoubleTap = true;
		    int value = seekBar.getMax() / 2;
	
		    if (seekBar == speedSlider)
	        {
				m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, value, seekBar.getMax());
			}
	        else if (seekBar == pitchSlider)
			{
				m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, value, seekBar.getMax(), false);
			}
	        else if (seekBar == mixSlider)
			{
				m_playerModel.SetMixFromSliderPosition(value, seekBar.getMax());
			}		
			seekBar.setProgress(value);
			
			updateDSPTextViews();
		}
	}

	@Override
	public void onSeekBarActionCancel(MySeekBar seekBar) 
	{
		if (m_bToastIsDisplayed&& (m_seekBarToast != null))
		{
			m_seekBarToast.cancel();
		}
		
		// Cancel clears the skip flag like a release but commits no position.
		m_bSkipCueSliderUpdating = false;

		Log.e(logtag, "onSeekBarActionCancel");
		
	}

	@Override
	public void onSeekBarActionSetPrecision(MySeekBar seekBar,
			MySeekBarInterface.CURRENT_PRECISION precision) 
	{
		if (seekBar == pitchSlider)
    	{
    		// Any precision other than regular turns off semitone snapping for the next pitch
    		// changes.
    		m_bSnapToSemitones = (precision == MySeekBarInterface.CURRENT_PRECISION.MSUIS_REGULAR_PRECISION);
    	}		
	}
}
