/*
 * Sets up process-wide state when the app starts. onCreate reads SharedPreferences into public
 * static settings and into a newly built PlayerModel and SpotifyPlayerModel, then creates the
 * export and countdown helpers, registers a lifecycle handler and starts the media session
 * service, but only when PlayerModel reports a supported processor. The statics act as global
 * settings for the rest of the app, and setWaitBetweenLoopsType keeps the wait mode in step with
 * PlayerModel.bWaitBetweenLoops. The two store methods write values back under the same keys.
 * Activities can start a licensing thread or a kill thread; each broadcasts a local intent, waits
 * five seconds and sends SIGKILL to this process.
 */
package com.belnovio.asdlite;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.spotify.SpotifyPlayerModel;
import com.spotify.sdk.android.player.PlaybackBitrate;

import java.util.List;

import kaaes.spotify.webapi.android.models.Track;

public class AmazingApplication extends Application {

    // Build Versions
    public static final boolean bGooglePlayVersion = true;
    /**
     * Compile-time flags; because they are static final constants, branches that test them are
     * fixed at build time.
     */
    public static final boolean bIsLiteVersion = true;
    public static final boolean bIsBelnoVioTestVersion = false;

    // Preference keys
    public static final String first_time_running_Settings_KEY = "firstTimeRunningKey";
    public static final String filePicker_Settings_KEY = "filePickerKey";
    public static final String delayBeforePlaybackPicker_Settings_KEY = "delayPlaybackPickerKey";
    public static final String stopAfterLoopingPicker_Settings_KEY = "stopAfterLoopingPickerKey";
    public static final String waitBetweenLoops_Seconds_Settings_KEY = "waitBetweenLoopsSeconds";
    public static final String waitBetweenLoops_Mode_Settings_KEY = "waitBetweenLoopsMode";
    public static final String rewindOnStopPicker_Settings_KEY = "rewindOnStopPickerKey";
    public static final String rewindInitialTouchValuePicker_Settings_KEY = "rewindInitialTouchValuePickerKey";
    public static final String forwardRewindMayExtendLoopKey_Settings_KEY = "forwardRewindMayExtendLoopKey";
    public static final String nudgeValue_Settings_KEY = "nudgeValueKey";
    public static final String stereoProcessing_Settings_KEY = "stereoProcessingEnabledKey";
    public static final String audioProcessingEnabled_Settings_KEY = "audioProcessingEnabledKey";
    public static final String quality_Settings_KEY = "audioProcessingQualityKey";
    public static final String tapAnywhere_Settings_KEY = "tapAnywhereKey";
    public static final String limitSpeedRange_Settings_KEY = "limitSpeedRangeKey";
    public static final String limitPitchRange_Settings_KEY = "limitPitchRangeKey";
    public static final String allowSleep_Settings_KEY = "allowSleepKey";
    public static final String spotifySupport_Settings_KEY = "spotifySupportKey";
    public static final String spotify_bitrate_Settings_KEY = "spotifyBitrate";
    public static final String spotify_search_Settings_KEY = "spotifySearchSetting";
    public static final String mixWithOtherAudio_Settings_KEY = "mixWithOtherAudioKey";
    public static final String eq_enabled_Settings_KEY = "EQEnabledKey";
    public static final String eq_volume_Settings_KEY = "EQVolumeKey";
    public static final String eq_1_Settings_KEY = "EQ1Key";
    public static final String eq_2_Settings_KEY = "EQ2Key";
    public static final String eq_3_Settings_KEY = "EQ3Key";
    public static final String eq_4_Settings_KEY = "EQ4Key";
    public static final String eq_5_Settings_KEY = "EQ5Key";
    public static final String eq_6_Settings_KEY = "EQ6Key";
    public static final String eq_7_Settings_KEY = "EQ7Key";
    public static final String last_used_music_file_path_Settings_KEY = "LastUsedMusicFilePathKey";
    public static final String file_browser_default_music_path_Settings_KEY = "FileBrowserDefaultMusicPathKey";

    private static String logtag = "ASD_app";
    public final static String myAndroidDevEmailAddress = "support@mail.example";

    /**
     * Actions of the local broadcasts sent by the licensing and kill runnables; a receiver must
     * register through LocalBroadcastManager with the same string to see them.
     */
    public static String app_not_licensed_Intent_String = "app_not_licensed";
    public static String unsupported_processor_Intent_String = "unsupported_processor";

    // GLOBAL app preferences
    public static boolean bFirstTimeRunning;
    /**
     * These initial values apply only until onCreate overwrites them from preferences, and only on
     * a supported processor; on an unsupported one they keep these values.
     */
    public static boolean bSpotifyEnabled = true;
    public static boolean bUseMusicPicker = true;
    public static boolean bSliderTapAnywhere = true;
    public static boolean bSliderEnableNudgeValue = false;
    public static boolean bLimitSpeedRange = true;
    public static boolean bLimitPitchRange = true;
    public static int rewindOnStopSec = 0;
    public static boolean bAllowSleep = true;
    public static int forwRewInitialTouchValueSeconds = 1;
    public static boolean forwardRewindMayExtendLoop = true;
    public static int delayBeforePlaybackSeconds = 0;
    public static int waitBetweenLoopsSeconds = 1;
    /**
     * The stored mode is the enum ordinal, so reordering these constants changes how saved
     * preferences decode (NEVER 0, SECONDS 1, LOOP_LEN 2).
     */
    public enum WaitBetweenLoopsType {
        WBL_NEVER,
        WBL_SECONDS,
        WBL_LOOP_LEN
    }
    /**
     * Private so that writes go through setWaitBetweenLoopsType, which also updates
     * PlayerModel.bWaitBetweenLoops.
     */
    private static WaitBetweenLoopsType waitBetweenLoopsType = WaitBetweenLoopsType.WBL_NEVER;
    static public boolean bMixWithOtherAudio = false;

    // GLOBAL
    static final int m_sdkVersionInt = Build.VERSION.SDK_INT;

    public static String getAppName()
    {
        return "Amazing Slow Downer Lite";
    }
    public static String getShortAppName()
    {
        return "ASD Lite";
    }
    /**
     * Returns one space-separated list. On API 23 or higher " mid kar" is appended, so the result
     * ends "... amr webm mid kar"; below 23 those two are absent.
     */
    public static String getSupportedFileExtensions()
    {
        String fileExtensionsString = "mp4 m4a aac mp3 wav flac ogg wma 3gpp 3gp 3ga amr webm";

        // API 23 or higher
        if (m_sdkVersionInt >= 23) {
            fileExtensionsString += " mid kar";
        }

        return fileExtensionsString;
    }

    /**
     * PlayerModel only gets a boolean: true for WBL_SECONDS and WBL_LOOP_LEN, false for WBL_NEVER.
     * The mode itself stays here for callers to read through the getter.
     */
    public static void setWaitBetweenLoopsType(WaitBetweenLoopsType type)
    {
        waitBetweenLoopsType = type;
        PlayerModel.bWaitBetweenLoops = waitBetweenLoopsType != WaitBetweenLoopsType.WBL_NEVER ? true : false;
    }
    public static WaitBetweenLoopsType getWaitBetweenLoopsType()
    {
        return waitBetweenLoopsType;
    }

    // Instance Variables
    public PlayerModel m_playerModel;
    public SpotifyPlayerModel m_spotifyPlayerModel;
    public ExportFile exportFile;
    public CountDownAlertDialog countDownAlertDialog;

    // Needed for licencing and detecting unsupported processors
    private boolean mbLicenseIsCheckedAndOK = false;
    /**
     * Captured in onCreate and used by both runnables as the target of SIGKILL.
     */
    private int m_pid;
    /**
     * Shared by both runnables and overwritten by each start call. A runnable reads it only when
     * its thread runs, so a later start call made before then changes the activity it uses.
     */
    private Activity mActivityToKillIfNeeded;

    // Shared list of Spotify tracks
    public static List<Track> allSpotifyTracks = null;


    // Save a string value via the SharedPreferences system for a given Key. Read back via getString()
    public void storeStringForKeyInPrefs(String str, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, str);
        editor.apply();
    }

    // Save a boolean value via the SharedPreferences system for a given Key. Read back via getBoolean()
    public void storeBooleanForKeyInPrefs(boolean bVal, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, bVal);
        editor.apply();
    }

    /**
     * Reads the EQ on/off switch, a master volume and seven band gains and pushes them into
     * m_playerModel. EQ1..EQ7 map to band indices 0..6. Values are stored as strings and parsed to
     * float, with "1" as the default for any missing entry. Requires m_playerModel to exist.
     */
    private void getAndSetEQSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        boolean bEQEnabled = prefs.getBoolean(AmazingApplication.eq_enabled_Settings_KEY, false);
        m_playerModel.EnableEQ(bEQEnabled);

        float fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_volume_Settings_KEY, "1"));
        m_playerModel.SetEQMasterVolume(fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_1_Settings_KEY, "1"));
        m_playerModel.SetEQGain(0, fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_2_Settings_KEY, "1"));
        m_playerModel.SetEQGain(1, fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_3_Settings_KEY, "1"));
        m_playerModel.SetEQGain(2, fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_4_Settings_KEY, "1"));
        m_playerModel.SetEQGain(3, fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_5_Settings_KEY, "1"));
        m_playerModel.SetEQGain(4, fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_6_Settings_KEY, "1"));
        m_playerModel.SetEQGain(5, fVal);

        fVal = Float.parseFloat(prefs.getString(AmazingApplication.eq_7_Settings_KEY, "1"));
        m_playerModel.SetEQGain(6, fVal);
    }


    /**
     * Copies the per-loop speed and pitch stepping settings into
     * m_playerModel.changeAtNewLoopData. These keys are literals rather than the constants above,
     * so the code that writes them must use the same spelling.
     */
    private void getAndSetChangeAtNewLoopSettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // SPEED
        m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled = prefs.getBoolean("changeSpeedAtNewLoopEnabledKey", false);
        m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewSpeed = prefs.getInt("changeSpeedAfterXLoopsKey", 1);
        m_playerModel.changeAtNewLoopData.iChangeSpeedByPercentAtNewLoop = prefs.getInt("increaseSpeedPercentKey", 0);
        m_playerModel.changeAtNewLoopData.iChangeSpeedNumberIncrements = prefs.getInt("incrementSpeedXTimesKey", 1);

        // PITCH
        m_playerModel.changeAtNewLoopData.bChangePitchEnabled = prefs.getBoolean("changePitchAtNewLoopEnabledKey", false);
        m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewPitch = prefs.getInt("changePitchAfterXLoopsKey", 1);
        m_playerModel.changeAtNewLoopData.iChangePitchAtNewLoop = prefs.getInt("changeSemitonesKey", 0);
        m_playerModel.changeAtNewLoopData.iChangePitchNumberIncrements = prefs.getInt("incrementPitchXTimesKey", 1);
    }

    /**
     * Requires m_spotifyPlayerModel to exist. The bitrate is stored as a PlaybackBitrate ordinal,
     * defaulting to BITRATE_NORMAL's.
     */
    private void getAndSetSpotifySettings()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


        // Bitrate
        int br = prefs.getInt(AmazingApplication.spotify_bitrate_Settings_KEY, PlaybackBitrate.BITRATE_NORMAL.ordinal());
        // A stored ordinal matching none of the three leaves the Spotify model's bitrate as it
        // was.
        if (br == PlaybackBitrate.BITRATE_HIGH.ordinal()) {
            m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_HIGH);
        } else if (br == PlaybackBitrate.BITRATE_NORMAL.ordinal()) {
            m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_NORMAL);
        } else if (br == PlaybackBitrate.BITRATE_LOW.ordinal()) {
            m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_LOW);
        }

        // Search
        // Writes a static on the activity class, so the setting applies to every later instance of
        // it.
        SpotifyTracksActivity.searchType = prefs.getInt(AmazingApplication.spotify_search_Settings_KEY, SpotifyTracksActivity.defaultSearchType);

    }

    // Class overrides

    private static Context mContext;

    /**
     * Returns null until onCreate has run; afterwards it is the Application object, which lives as
     * long as the process.
     */
    public static Context getContext() {
        return mContext;
    }

    @Override
    public void onCreate() {

        Log.d(logtag, "Name: " + getAppName());

        super.onCreate();

        // Assigned before anything else in onCreate, so code running later in startup can use
        // getContext().
        mContext = this;
        // If PlayerModel reports an unsupported processor, nothing below this block runs.
        // m_playerModel, m_spotifyPlayerModel, exportFile and countDownAlertDialog then stay null,
        // and the static settings keep their field initial values.
        m_pid = android.os.Process.myPid();

        // processor check
        if (!PlayerModel.runningOnUnsupportedProcessor()) {

            // Load Prefs
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The flag is read before false is written back, so it is true only on the first
            // launch with no stored value, for example after install or cleared data.
            bFirstTimeRunning = prefs.getBoolean(first_time_running_Settings_KEY, true);

            // Put this so we don't do first setup again
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(AmazingApplication.first_time_running_Settings_KEY, false);
            editor.apply();

            // Get more prefs
            boolean bAudioProcessingEnabled = prefs.getBoolean(AmazingApplication.audioProcessingEnabled_Settings_KEY, true);
            boolean bStereoProcessing = prefs.getBoolean(AmazingApplication.stereoProcessing_Settings_KEY, true);
            String qualityString = prefs.getString(AmazingApplication.quality_Settings_KEY, "3");
            int iQuality = Integer.parseInt(qualityString);
            // Clamps the parsed quality into the range kLowAudioProcessingQuality to
            // kVeryHighAudioProcessingQuality. A stored value above the very-high constant becomes
            // that constant; one below the low constant becomes the low one.
            iQuality = Math.max(PlayerModel.kLowAudioProcessingQuality, Math.min(iQuality, PlayerModel.kVeryHighAudioProcessingQuality));
            int numPhysicalProcessor = PlayerModel.GetNumPhysicalProcessorCores();
            // On first run with fewer than two physical cores, the quality becomes
            // kHighAudioProcessingQuality whatever was stored. On later runs the stored, clamped
            // value is used.
            if (bFirstTimeRunning && numPhysicalProcessor < 2) {
                iQuality = PlayerModel.kHighAudioProcessingQuality;
            }

            // Create the player model
            m_playerModel = new PlayerModel(this, iQuality, bStereoProcessing, !bAudioProcessingEnabled);

            // Create the Spotify model
            m_spotifyPlayerModel = new SpotifyPlayerModel(this, m_playerModel);

            // Load settings for Spotify bitrate and Spotify search setting
            // must be done AFTER player model is created
            getAndSetSpotifySettings();

            // Load settings from prefs
            getAndSetChangeAtNewLoopSettings();
            // All three helpers write into the models built just above, so they must stay after
            // both constructors.
            getAndSetEQSettings();

            // Which File picker
            int iPick = Integer.parseInt(prefs.getString(AmazingApplication.filePicker_Settings_KEY, "0"));
            // Only a stored "1" selects the music picker; "0" or any other number leaves it off.
            bUseMusicPicker = (iPick == 1);

            // Delay before playback
            delayBeforePlaybackSeconds = Integer.parseInt(prefs.getString(AmazingApplication.delayBeforePlaybackPicker_Settings_KEY, "0"));

            // Auto loop
            PlayerModel.loopsToPlay = Integer.parseInt(prefs.getString(AmazingApplication.stopAfterLoopingPicker_Settings_KEY, "2147483647"));
            // loopsToPlay, set just above, defaults to 2147483647 (Integer.MAX_VALUE) when no loop
            // limit is stored.
            waitBetweenLoopsSeconds = prefs.getInt(AmazingApplication.waitBetweenLoops_Seconds_Settings_KEY, 1);
            int mode = prefs.getInt(AmazingApplication.waitBetweenLoops_Mode_Settings_KEY, 0);
            // The mode is matched by ordinal. A value matching no constant skips every branch,
            // leaving the previous type and PlayerModel.bWaitBetweenLoops unchanged.
            if (mode == WaitBetweenLoopsType.WBL_NEVER.ordinal()) {
                setWaitBetweenLoopsType(WaitBetweenLoopsType.WBL_NEVER);
            }
            else if (mode == WaitBetweenLoopsType.WBL_LOOP_LEN.ordinal()) {
                setWaitBetweenLoopsType(WaitBetweenLoopsType.WBL_LOOP_LEN);
            }
            else if (mode == WaitBetweenLoopsType.WBL_SECONDS.ordinal()) {
                setWaitBetweenLoopsType(WaitBetweenLoopsType.WBL_SECONDS);
            }

            // Rewind on stop
            rewindOnStopSec = Integer.parseInt(prefs.getString(AmazingApplication.rewindOnStopPicker_Settings_KEY, "0"));

            // forward / rewind touch value
            forwRewInitialTouchValueSeconds = Integer.parseInt(prefs.getString(AmazingApplication.rewindInitialTouchValuePicker_Settings_KEY, "1"));
            // With no stored value this yields false, replacing the field's initial true. The
            // speed and pitch range limits below likewise default to false here although their
            // fields start as true.
            forwardRewindMayExtendLoop = prefs.getBoolean(AmazingApplication.forwardRewindMayExtendLoopKey_Settings_KEY, false);

            // Load Nudge Value setting for sliders
            bSliderEnableNudgeValue = prefs.getBoolean(AmazingApplication.nudgeValue_Settings_KEY, false);

            // Load Tap Anywhere setting for sliders
            bSliderTapAnywhere = prefs.getBoolean(AmazingApplication.tapAnywhere_Settings_KEY, true);

            // Load Limit Speed Range setting for sliders
            bLimitSpeedRange = prefs.getBoolean(AmazingApplication.limitSpeedRange_Settings_KEY, false);

            // Load Limit Pitch Range setting for sliders
            bLimitPitchRange = prefs.getBoolean(AmazingApplication.limitPitchRange_Settings_KEY, false);

		    // Get Allow Sleep setting
            bAllowSleep = prefs.getBoolean(AmazingApplication.allowSleep_Settings_KEY, true);

            // Spotify enabled setting
            bSpotifyEnabled = prefs.getBoolean(AmazingApplication.spotifySupport_Settings_KEY, true);

            // Mix with other audio
            bMixWithOtherAudio = prefs.getBoolean(AmazingApplication.mixWithOtherAudio_Settings_KEY, false);

            // Handle foreground / background mode
            MyLifecycleHandler myLifecycleHandler = new MyLifecycleHandler(this);
            // The handler receives every activity's lifecycle callbacks from here on, so it must
            // be registered before any activity starts.
            registerActivityLifecycleCallbacks(myLifecycleHandler);

            // Media buttons and transport controls reach the app through this service's session
            startService(new Intent(this, ASDMediaSessionService.class));

            // Export functionality
            exportFile = new ExportFile(m_playerModel);

            // Created once per process and shared through this Application object.
            countDownAlertDialog = new CountDownAlertDialog();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }


    //!!!!! licensing
    // used to display alert box and kill the app
    public Runnable myLicensingRunnable = new Runnable() {
        // Runs on a thread created in startLicensingThread. Looper.prepare gives that thread a
        // message loop; preparing twice on one thread throws, which is why each start call makes a
        // new Thread.
        public void run() {
            Looper.prepare();

            // create license check object
            ASDLicensing licObj = new ASDLicensing(mActivityToKillIfNeeded);
            // run the licensing check
            mbLicenseIsCheckedAndOK = licObj.check();

            // The result is kept in mbLicenseIsCheckedAndOK, so after one successful check
            // startLicensingThread does nothing on later calls. A failed check leaves it false,
            // and a later call checks again.
            if (!mbLicenseIsCheckedAndOK) {
                Intent intent = new Intent(app_not_licensed_Intent_String);
                // Uses the stored activity as the context for LocalBroadcastManager. The
                // five-second sleep that follows gives the receiver time to show its alert before
                // the process is killed.
                LocalBroadcastManager.getInstance(mActivityToKillIfNeeded).sendBroadcast(intent);
                // sleep for 5 seconds
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // send a kill signal to myself
                android.os.Process.sendSignal(m_pid, android.os.Process.SIGNAL_KILL);
            }
        }
    };
    // used to display alert box and kill the app
    public Runnable myKillRunnable = new Runnable() {
        // Unlike the licensing runnable it kills unconditionally: broadcast the
        // unsupported-processor action, wait five seconds, then send SIGKILL to m_pid.
        public void run() {
            Looper.prepare();

            Intent intent = new Intent(unsupported_processor_Intent_String);
            LocalBroadcastManager.getInstance(mActivityToKillIfNeeded).sendBroadcast(intent);
            // sleep for 5 seconds
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // send a kill signal to myself
            android.os.Process.sendSignal(m_pid, android.os.Process.SIGNAL_KILL);
        }
    };
    /**
     * Must be called after onCreate, since the runnable signals m_pid, which onCreate sets.
     */
    public void startLicensingThread(Activity activity) {
        if (!mbLicenseIsCheckedAndOK) { // only need to check once

            // find out who to kill in the following function
            mActivityToKillIfNeeded = activity;

            // start the background licensing thread
            Thread licensingThread = new Thread(myLicensingRunnable);
            // MIN_PRIORITY + 1 is priority 2, so the check yields to the UI and audio threads.
            licensingThread.setPriority(Thread.MIN_PRIORITY + 1);
            licensingThread.start();
        }
    }
    /**
     * Unlike startLicensingThread this has no guard, so every call starts another kill thread.
     */
    public void startKillThread(Activity activity) {

        // find out who to kill in the following function
        mActivityToKillIfNeeded = activity;

        // start the background kill thread
        Thread killThread = new Thread(myKillRunnable);
        killThread.setPriority(Thread.MIN_PRIORITY + 1);
        killThread.start();
    }
}
