/*
 * Connects the Spotify Android player to native audio code: it creates and destroys a
 * SpotifyPlayer, passes the PCM frames that its AudioController receives to native code, and
 * reacts to login, playback, error and network events. Native code drives playback through the
 * *_JNI_Callback methods. A small state machine in nextOperation decides, for each delivery in
 * onAudioDataDelivered, whether frames are dropped, paused on, silenced or passed on. Flags shared
 * between SDK callback threads and the calling thread coordinate seeks, flushes and a stop
 * handshake, in which StopDecoderAndWaitForCloseEvent blocks until onAudioPaused signals or three
 * seconds pass.
 */
package com.belnovio.spotify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.belnovio.jniglue.PlayerModel;
import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.Error;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.PlaybackBitrate;
import com.spotify.sdk.android.player.PlaybackState;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Registered in onInitialized as both notification and connection-state callback, so SDK events
 * reach the overridden methods below.
 */
public class SpotifyPlayerModel implements Player.NotificationCallback, ConnectionStateCallback {

    /**
     * Passed to Config.useCache when CreatePlayerIfNeeded builds a player.
     */
    private static final boolean mbUseCache = true;
    /**
     * Trimmed from durations over 30000 ms by GetDuration_JNI_Callback; for example, a 200000 ms
     * track is reported as 199500 ms.
     */
    private static final long m_subtractSongDurationMS = 500;
    private SpotifyNetworkUpdateReceiver m_networkUpdateReceiver;
    private static String logtag = "SpotifyPlayerModel";
    private SpotifyPlayer mSpotifyPlayer;
    private PlaybackBitrate mPlaybackBitrate = PlaybackBitrate.BITRATE_NORMAL;
    private Context m_context;
    private PlayerModel m_playerModel;
    private boolean m_bDoDecoding = false;          // user requested play or pause
    private boolean m_bIsDecoderRunning = false;    // actual state (maybe not in user requested state)
    private boolean m_bTrackUnavailableDisplayedRightNow = false;
    /**
     * Set by SeekToPosition_JNI_Callback when not playing. While true, onAudioDataDelivered
     * flushes and writes silence instead of real frames. onAudioFlush, onAudioResumed and
     * onAudioPaused clear it.
     */
    private boolean m_bSkipDeliverAudioDuringSeek = false;
    /**
     * Cleared after the initial seek on a track change, so real audio is replaced by silence until
     * onAudioFlush reports that the seek's flush happened.
     */
    private boolean m_bFlushEventReceived = true;
    private boolean m_bReceivedPlaybackError = false;
    private boolean m_bLostPermission = false;
    private boolean m_bFatalErrorOccured = false;
    private String m_currentTrack = null;
    private long m_durationMS = 0;
    private boolean m_bIsLogedIn = false;
    private Connectivity mSpotifyConnectivity = Connectivity.OFFLINE;
    /**
     * Starts at StopAndRestartSpotifyPlayback, so the first delivery after a track is selected
     * pauses the player instead of playing it.
     */
    private MySPTOperation nextOperation = MySPTOperation.StopAndRestartSpotifyPlayback;
    private Toast m_aToast;
    /**
     * Volatile because the waiting thread writes it and onAudioPaused reads and sets it on the
     * SDK's audio thread. True means no stop handshake is outstanding.
     */
    private volatile boolean m_bCloseEventReceived = true;
    private final Lock closeLock = new ReentrantLock();
    private final Condition closeCondition = closeLock.newCondition();
    /**
     * Only while this is true does a TrackChanged event read metadata and seek. SelectTrack and
     * TrackDelivered set it; the first TrackChanged handled clears it.
     */
    private boolean mbFirstTimeOrTrackEnded = true;
    /**
     * Incremented per seek request and decremented in both outcomes of mSeekOperationCallback.
     * Above 1 means seeks overlap, and delivered frames are zeroed meanwhile.
     */
    private int mCountSeeksNotFinished = 0;
    private boolean m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = false;
    /**
     * While true, onAudioDataDelivered passes nothing to native code but still returns the full
     * frame count, so those frames are consumed and dropped.
     */
    private boolean mbSeekStartedOnOtherThread_WaitingForCompletion = false;
    /**
     * Starts at 2048 samples and grows in onAudioDataDelivered when a delivery holds more.
     */
    private short[] mSilenceBuffer = new short[2048];
    /**
     * Shared by fire-and-forget player calls; success is ignored and errors are only logged.
     */
    private final Player.OperationCallback mDefaultOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(Error error) {
            Log.d(logtag, "mDefaultOperationCallback ERROR: " + error);
        }
    };
    /**
     * Both outcomes undo the counter increment from SeekToPosition and clear the other-thread
     * flag, so a failed seek does not leave audio blocked.
     */
    private final Player.OperationCallback mSeekOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {
            mCountSeeksNotFinished--;
            ResetSeekFlags();
        }

        @Override
        public void onError(Error error) {
            mCountSeeksNotFinished--;
            ResetSeekFlags();
        }
    };
    /**
     * Action names for local broadcasts; URI_Intent_String is the extra key that carries the track
     * URI with TrackChanged_Intent_String.
     */
    public static final String TrackChanged_Intent_String = "SpotifyTrackSelected";
    public static final String URI_Intent_String = "SpotifyTrackName";
    public static final String Stop_Playback_Intent_String = "Stop_Playback_Intent_String";

    /**
     * Sent when player initialization fails, with the error message under the second key.
     */
    public static final String Player_Initialized_Failed_Intent_String = "Player_Initialized_Failed_Intent_String";
    public static final String Player_Initialized_Error_Message_Intent_String = "Player_Initialized_Error_Message_Intent_String";

    /**
     * The network receiver is created here but only registered once a player reports
     * onInitialized.
     */
    public SpotifyPlayerModel(Context context, PlayerModel _playerModel) {
        m_context = context;
        m_playerModel = _playerModel;
        m_networkUpdateReceiver = new SpotifyNetworkUpdateReceiver();
        SetGlobalRefNative();
    }

    private native void SetGlobalRefNative();

    /**
     * A null argument yields false because the exception is caught. For example, "spotify:track:x"
     * gives true and "spotify:album:x" gives false.
     */
    public static boolean IsSpotifyTrack(String str) {

        boolean ret = false;
        try {
            ret = str.startsWith("spotify:track:");
        }
        catch (Exception ex) {
        }

        return ret;
    }

    /**
     * A connected active network is mapped by its type through Connectivity.fromNetworkType. No
     * network, or one that is not connected, gives OFFLINE.
     */
    private Connectivity getNetworkConnectivity(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return Connectivity.fromNetworkType(activeNetwork.getType());
        } else {
            return Connectivity.OFFLINE;
        }
    }

    /**
     * The previous toast is cancelled first, so a new message replaces it instead of queueing
     * behind it.
     */
    private void DisplayToast(String str, int duration) {
        if (m_aToast != null)
            m_aToast.cancel();
        m_aToast = Toast.makeText(m_context, str, duration);
        m_aToast.show();
    }

    private boolean IsMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    private void ResetSeekFlags() {
        mbSeekStartedOnOtherThread_WaitingForCompletion = false;
    }

    /**
     * Clears error and decoding state and marks no close wait pending. Seek counters, the flush
     * flag and nextOperation are left unchanged.
     */
    private void ResetFlags() {
        m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = false;
        m_bDoDecoding = false;
        m_bLostPermission = false;
        m_bIsDecoderRunning = false;
        m_bCloseEventReceived = true;
        m_bFatalErrorOccured = false;
        m_bTrackUnavailableDisplayedRightNow = false;
        m_bReceivedPlaybackError = false;
    }

    /**
     * Does nothing when the decoder is already running. nextOperation is set to StartDecoding and
     * m_bDoDecoding to true before resume, so the first delivery after resuming moves to
     * NormalDecoding. onAudioResumed later sets the running flag.
     */
    private void StartDecoder() {
        if (!m_bIsDecoderRunning) {
            nextOperation = MySPTOperation.StartDecoding;
            SignalSpotifyLoopEventNative();
            m_bDoDecoding = true;
            // resume the spotify player so that audio data gets delivered again
            mSpotifyPlayer.resume(mDefaultOperationCallback);
        }
    }

    /**
     * QuitDecoding makes onAudioDataDelivered drop frames at once. Pause is only requested when
     * the decoder is running, and onAudioPaused later clears that flag.
     */
    private void StopDecoder() {
        m_bDoDecoding = false;
        nextOperation = MySPTOperation.QuitDecoding;
        if (m_bIsDecoderRunning)
            mSpotifyPlayer.pause(mDefaultOperationCallback);
        SignalSpotifyLoopEventNative();

    }

    /**
     * Expected on the main thread and logs otherwise. The flag is cleared before StopDecoder so
     * that the pause it triggers makes onAudioPaused signal. onAudioPaused sets the flag while
     * holding closeLock, so here the flag is either already true or the await receives the signal.
     * await returns false after 3 seconds; an interrupt leaves bLockReturnValue true.
     */
    private void StopDecoderAndWaitForCloseEvent() {
        if (!IsMainThread())
            Log.e(logtag, "StopDecoderAndWaitForCloseEvent() NOT ON MAIN THREAD, IT MUST BE");
        m_bCloseEventReceived = false;
        StopDecoder();

        closeLock.lock();
        boolean bLockReturnValue = true;
        if (!m_bCloseEventReceived) {
            try {
                // maximum 3 seconds
                bLockReturnValue = closeCondition.await(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        closeLock.unlock();

        if (!bLockReturnValue)
            Log.e(logtag, "StopDecoderAndWaitForCloseEvent timed out!!");
    }

    /**
     * Uses LocalBroadcastManager, so the intent stays inside this app's process.
     */
    private void SendBroadcast(String str) {
        Intent intent = new Intent(str);
        LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
    }

    private void BroadcastUpdateGUI() {
        SendBroadcast("Update_Controls");
        SendBroadcast("Update_CueSlider");
    }

    private void NonFatalErrorStop() {

        SignalEventsNative();
        // tell the GUI to stop playback
        SendBroadcast(SpotifyPlayerModel.Stop_Playback_Intent_String);
        BroadcastUpdateGUI();

    }

    /**
     * Sets the fatal flag, which makes the next CreatePlayerIfNeeded rebuild the player, and
     * forces re-authentication. It then stops and closes the player model and waits for the
     * decoder to close. It wakes native waiters before and after that wait, then tells the GUI to
     * stop.
     */
    private void FatalErrorStop() {

        m_bFatalErrorOccured = true;
        SpotifyAuthentication.ForceReAuthentication();
        SignalEventsNative();
        if (m_playerModel.IsPlaying())
            m_playerModel.StopPlayback();
        m_playerModel.CloseFile();

        // Stop the decoder and wait for it's close event.
        if (m_bIsDecoderRunning)    // else m_bCloseEventReceived == true
            StopDecoderAndWaitForCloseEvent();

        SignalEventsNative();

        // tell the GUI to stop playback
        SendBroadcast(SpotifyPlayerModel.Stop_Playback_Intent_String);
        BroadcastUpdateGUI();

    }

    /**
     * Sets the other-thread flag from the calling thread, so a seek from a non-main thread mutes
     * delivery until mSeekOperationCallback resets it. The counter is raised before the request so
     * that the callback's decrement pairs with it.
     */
    private void SeekToPosition(int posMS, boolean bFromJNI) {
        // when we're on some other thread
        mbSeekStartedOnOtherThread_WaitingForCompletion = !IsMainThread();

        if (m_bIsDecoderRunning)
            SignalSpotifyLoopEventNative();

        mCountSeeksNotFinished++;
        mSpotifyPlayer.seekToPosition(mSeekOperationCallback, posMS);
    }

    public boolean IsLogedIn() {
        return m_bIsLogedIn;
    }

    /**
     * Acts only when logged in and a player exists; it clears cookies before logging the player
     * out.
     */
    public void Logout() {
        if (m_bIsLogedIn)
            if (mSpotifyPlayer != null) {
                SpotifyAuthentication.clearCookies(m_context);
                mSpotifyPlayer.logout();
            }
    }

    /**
     * The value is stored even without a player, and onInitialized applies it to each new player.
     */
    public void SetPlaybackBitrate(PlaybackBitrate playbackBitrate) {
        mPlaybackBitrate = playbackBitrate;
        if (mSpotifyPlayer != null)
            mSpotifyPlayer.setPlaybackBitrate(mDefaultOperationCallback, mPlaybackBitrate);
    }

    public PlaybackBitrate GetPlaybackBitrate() {
        return mPlaybackBitrate;
    }

    /**
     * The order matters. Any running decoder is stopped and awaited before the file is closed and
     * flags reset. nextOperation is set before playUri so that the first delivery pauses the
     * player. That pause reaches onAudioPaused with StartDecoding pending, which broadcasts the
     * new track URI.
     */
    public void SelectTrack(String uri) {

        if (mSpotifyPlayer == null)
            Log.e(logtag, "SelectTrack() mSpotifyPlayer == null");
        else {
            if (m_bIsDecoderRunning)
                StopDecoderAndWaitForCloseEvent();
            if (m_playerModel.IsPlaying())
                Log.e(logtag, "SelectTrack() m_playerModel must not be playing!");
            if (m_playerModel.IsOpen())
                m_playerModel.CloseFile();
            BroadcastUpdateGUI();

            ResetFlags();

            nextOperation = MySPTOperation.StopAndRestartSpotifyPlayback;

            m_currentTrack = uri;

            mSpotifyPlayer.playUri(mDefaultOperationCallback, uri, 0, 0);
            mSpotifyPlayer.setRepeat(mDefaultOperationCallback, true);
            mbFirstTimeOrTrackEnded = true;
        }
    }

    /**
     * The SDK's player reference count; nonzero means a player exists.
     */
    public boolean IsPlayerCreated() {
        return Spotify.getReferenceCount() != 0;
    }

    /**
     * Stops the decoder and closes the file before asking the SDK to destroy the player, then
     * waits up to 10 seconds. Returns false on timeout or interruption, and logs the reference
     * count.
     */
    private boolean AwaitDestroyPlayerNoThrow() {

        if (m_bIsDecoderRunning)
            StopDecoderAndWaitForCloseEvent();
        if (m_playerModel.IsOpen())
            m_playerModel.CloseFile();

        boolean bWasInterrupted = false;
        boolean bDestroyedOK = false;
        try {
            bDestroyedOK = Spotify.awaitDestroyPlayer(this, 10000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            bDestroyedOK = false;
            bWasInterrupted = true;
            Log.e(logtag, "Spotify.awaitDestroyPlayer() InterruptedException");
        }
        if (!bDestroyedOK)
            Log.e(logtag, "Spotify.awaitDestroyPlayer() returned false Spotify.getReferenceCount() " + Spotify.getReferenceCount());
        if (bWasInterrupted)
            Log.e(logtag, "Spotify.awaitDestroyPlayer() bWasInterrupted Spotify.getReferenceCount() " + Spotify.getReferenceCount());
        return bDestroyedOK;
    }

    /**
     * The receiver is unregistered only when a player existed, since it is registered in
     * onInitialized. The player field and login flag are cleared in every case.
     */
    public void DestroyPlayerAndCloseFile() {

        if (Spotify.getReferenceCount() > 0) {
            boolean bDestroyedOK = AwaitDestroyPlayerNoThrow();
            if (!bDestroyedOK)
                Log.e(logtag, "DestroyPlayerAndCloseFile() AwaitDestroyPlayerNoThrow() returned bDestroyedOK " + bDestroyedOK);
            m_context.unregisterReceiver(m_networkUpdateReceiver);
        }

        SpotifyAuthentication.ForceReAuthentication();

        mSpotifyPlayer = null;
        m_bIsLogedIn = false;
    }

    /**
     * An existing player is rebuilt after a fatal error, a lost login, or an hour or more since
     * the last token refresh; for example, hoursSinceLastTokenRefresh of 1 triggers it. While the
     * model is playing it returns early, so the rebuild is tried again on a later call.
     */
    public void CreatePlayerIfNeeded() {

        if (IsPlayerCreated()) {
            boolean bRecreatePlayer = (m_bFatalErrorOccured || !mSpotifyPlayer.isLoggedIn() || SpotifyAuthentication.hoursSinceLastTokenRefresh > 0);
            if (bRecreatePlayer) {
                Log.e(logtag, "CreatePlayerIfNeeded() we have decided we should destroy and recretae player");
                if (m_playerModel.IsPlaying()) {
                    Log.e(logtag, "CreatePlayerIfNeeded() try next time to destroy and create again");
                    return;
                }
                boolean bDestroyedOK = AwaitDestroyPlayerNoThrow();
                if (!bDestroyedOK)
                    Log.e(logtag, "CreatePlayerIfNeeded() AwaitDestroyPlayerNoThrow() returned bDestroyedOK " + bDestroyedOK);
                // onInitialized registers the receiver again for the new player
                m_context.unregisterReceiver(m_networkUpdateReceiver);
                SpotifyAuthentication.hoursSinceLastTokenRefresh = 0;
            }
        }

        // Builds a player only when none exists, either from the start or after the destroy above.
        // Audio frames arrive through MyAudioController.
        if (Spotify.getReferenceCount() <= 0) {
            Config playerConfig = new Config(m_context, SpotifyAuthentication.token, SpotifyAuthentication.GetClientID());
            playerConfig.useCache(mbUseCache);
            SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(playerConfig);
            builder.setAudioController(new MyAudioController());
            mSpotifyPlayer = Spotify.getPlayer(builder, this, new SpotifyPlayer.InitializationObserver() {
                @Override
                public void onInitialized(SpotifyPlayer spotifyPlayer) {
                    // Reapplies the stored bitrate, registers this object for connection and
                    // playback events, and registers for connectivity changes.
                    mSpotifyPlayer.setPlaybackBitrate(mDefaultOperationCallback, mPlaybackBitrate);
                    mSpotifyPlayer.addConnectionStateCallback(SpotifyPlayerModel.this);
                    mSpotifyPlayer.addNotificationCallback(SpotifyPlayerModel.this);
                    IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
                    m_context.registerReceiver(m_networkUpdateReceiver, intentFilter);
                }

                @Override
                public void onError(Throwable throwable) {
                    Log.e(logtag, "Could not initialize player: " + throwable.getMessage());

                    Intent intent = new Intent(Player_Initialized_Failed_Intent_String);
                    String error_message = throwable.getMessage();
                    if (error_message == null)
                        error_message = "?";
                    intent.putExtra(Player_Initialized_Error_Message_Intent_String, error_message);
                    LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
                }
            });
        }
    }

    @Override
    public void onLoggedIn() {
        m_bIsLogedIn = true;
    }

    @Override
    public void onLoggedOut() {
        Log.e(logtag, "mSpotifyPlayer onLoggedOut()");
        FatalErrorStop();
        m_bIsLogedIn = false;
        DisplayToast("Player has been logged out from Spotify.", Toast.LENGTH_LONG);
    }

    @Override
    public void onLoginFailed(int error) {
        Log.e(logtag, "mSpotifyPlayer onLoginFailed() error: " + error);

    }

    @Override
    public void onTemporaryError() {
        Log.e(logtag, "mSpotifyPlayer onTemporaryError()");

    }

    @Override
    public void onConnectionMessage(String s) {
        Log.e(logtag, "mSpotifyPlayer onConnectionMessage(): " + s);
    }


    @Override
    public void onPlaybackEvent(PlayerEvent playerEvent) {
        try {
            switch (playerEvent) {
                // Arms the next TrackChanged to seek again and silences audio until it does.
                case kSpPlaybackNotifyTrackDelivered:
                    mbFirstTimeOrTrackEnded = true;
                    m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = true;
                    break;
                // With looping on, the start position is used as a fraction of the duration. For
                // example, a duration of 200000 ms and a start of 0.25 give a seek to 50000 ms;
                // with looping off the seek goes to 0.
                case kSpPlaybackNotifyTrackChanged:
                    if (mbFirstTimeOrTrackEnded && mSpotifyPlayer != null) {
                        mbFirstTimeOrTrackEnded = false;
                        Metadata md = mSpotifyPlayer.getMetadata();
                        Metadata.Track tk = md.currentTrack;
                        m_durationMS = tk.durationMs;

                        // with looping on, start at the loop start position
                        int startMS = 0;
                        if (m_playerModel.GetLoopOn()) {
                            startMS = (int) (m_durationMS * m_playerModel.GetStartPosition());
                        }
                        SeekToPosition(startMS, false);
                        m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged = false;
                        m_bFlushEventReceived = false;

                    }
                    break;
                // After a playback error, a pause is undone by resuming, but only while the
                // network is not offline.
                case kSpPlaybackNotifyPause:
                    if (m_bReceivedPlaybackError)
                        if (mSpotifyConnectivity != Connectivity.OFFLINE)
                            if (mSpotifyPlayer != null)
                                mSpotifyPlayer.resume(mDefaultOperationCallback);
                    break;
                // The lost-permission flag lets RestartDecoderIfNotRunning_JNI_Callback restart
                // decoding later.
                case kSpPlaybackNotifyLostPermission:
                    Log.e(logtag, "LOST_PERMISSION");
                    m_bLostPermission = true;
                    FatalErrorStop();
                    DisplayToast("Spotify playback has been paused because your account is being used somewhere else.", Toast.LENGTH_LONG);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPlaybackError(Error errorType) {
        Log.e(logtag, "Playback error received: " + errorType.name());
        PlaybackState mPlaybackState = mSpotifyPlayer.getPlaybackState();
        Log.e(logtag, "onPlaybackError: mPlaybackState.isPlaying " + mPlaybackState.isPlaying);
        Log.e(logtag, "onPlaybackError: mPlaybackState.positionMs " + mPlaybackState.positionMs);
        switch (errorType) {

            // The error flag allows the automatic resume on pause and the JNI restart. A fatal
            // stop happens only when the token is invalid and no "not available" toast was just
            // shown. The toast marker is then reset, so it suppresses only the next general error.
            case kSpErrorGeneralPlaybackError:
                // with an invalid token, the session has expired
                m_bReceivedPlaybackError = true;
                if (!m_bTrackUnavailableDisplayedRightNow) {
                    if (!SpotifyAuthentication.IsTokenValid()) {
                        DisplayToast("Spotify session has expired.", Toast.LENGTH_SHORT);
                        FatalErrorStop();
                    }
                }
                m_bTrackUnavailableDisplayedRightNow = false;
                break;

            // Shows the toast only once until a general error or ResetFlags clears the marker.
            case kSpErrorPrefetchItemUnavailable:
                if (m_playerModel.IsOpen())
                    m_playerModel.CloseFile();
                BroadcastUpdateGUI();
                if (!m_bTrackUnavailableDisplayedRightNow)
                    DisplayToast("Track not available.", Toast.LENGTH_SHORT);
                m_bTrackUnavailableDisplayedRightNow = true;
                break;

            case kSpErrorFailed:
                Log.e(logtag, "kSpErrorFailed: mPlaybackState.positionMs " + mPlaybackState.positionMs);
                break;

            case UNKNOWN:

                DisplayToast("An unknown error occured.", Toast.LENGTH_SHORT);
                break;

            default:
                Log.e(logtag, "Unhandled default error: " + errorType.name());
                break;
        }
    }

    /**
     * Its return value is the consumed frame count that onAudioDataDelivered reports to the SDK.
     */
    private native int DataDeliveredNative(short[] audioFrames, int numFrames, int sampleRate, int channels);

    private native void FlushBufferNative();

    private native boolean InsideReadLoopNative();

    private native boolean InsideSpotifyLooppNative();

    private native void SignalEventsNative();

    private native void SignalSpotifyLoopEventNative();

    /**
     * Decoding starts only if not already running.
     */
    private void StartDecoder_JNI_Callback() {
        StartDecoder();
    }

    /**
     * Stops and waits only when the decoder is running.
     */
    private void StopDecoder_JNI_Callback() {
        if (m_bIsDecoderRunning)
            StopDecoderAndWaitForCloseEvent();
    }

    /**
     * The skip flag is set before seeking, so audio is muted from the first delivery after the
     * seek.
     */
    private void SeekToPosition_JNI_Callback(int ms) {
        // if not playing, don't deliver audio until the seek has flushed
        m_bSkipDeliverAudioDuringSeek = !m_playerModel.IsPlaying();
        SeekToPosition(ms, true);
        BroadcastUpdateGUI();
    }

    // Calculate the duration here
    private int GetDuration_JNI_Callback() {
        // tracks longer than 30 seconds are reported 500ms shorter
        return (m_durationMS > 30000) ? (int) (m_durationMS - m_subtractSongDurationMS) : (int) m_durationMS;
    }

    // restart a decoder that was stopped by a lost permission or a playback error
    private void RestartDecoderIfNotRunning_JNI_Callback() {
        // Restarts only after a lost permission or a playback error, and only when the decoder is
        // not running. ResetFlags clears both triggers, so a restart happens once per error.
        if (m_bLostPermission || m_bReceivedPlaybackError) {
            if (!m_bIsDecoderRunning) {
                Log.e(logtag, "RestartDecoderIfNotRunning_JNI_CallBack()");
                ResetFlags();
                StartDecoder();
            }
        }
    }


    /**
     * After a track is selected, StopAndRestartSpotifyPlayback becomes StartDecoding on the first
     * delivery. StartDecoding becomes NormalDecoding once decoding is requested, and StopDecoder
     * sets QuitDecoding.
     */
    private enum MySPTOperation {
        StopAndRestartSpotifyPlayback,
        StartDecoding,
        NormalDecoding,
        QuitDecoding,
    }

    /**
     * On every connectivity change, the current state is passed to the player, and going offline
     * triggers a fatal stop.
     */
    private class SpotifyNetworkUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mSpotifyPlayer != null) {
                mSpotifyConnectivity = getNetworkConnectivity(m_context);
                mSpotifyPlayer.setConnectivityStatus(mDefaultOperationCallback, mSpotifyConnectivity);
                if (mSpotifyConnectivity == Connectivity.OFFLINE)
                    FatalErrorStop();
            }
        }
    }

    /**
     * Installed through the builder, so the SDK hands its decoded audio to this object instead of
     * playing it.
     */
    private class MyAudioController implements AudioController {

        @Override
        public void start() {
            // Called when playback start.
            Log.d(logtag, "MyAudioController start()");
        }

        @Override
        public void stop() {
            // Called when playback must stop immediately.
            Log.d(logtag, "MyAudioController stop()");
        }

        @Override
        public int onAudioDataDelivered(short[] audioFrames, int numFrames, int sampleRate, int channels) {

            // Despite its name, this holds the frame count, which is returned unchanged unless a
            // branch below changes it.
            int numSamples = numFrames;

            // while quitting, the delivered data is reported as consumed and dropped
            if (nextOperation != MySPTOperation.QuitDecoding) {
                // The first delivery after SelectTrack pauses the player and reports its frames as
                // consumed, so they are never played.
                if (nextOperation == MySPTOperation.StopAndRestartSpotifyPlayback) {     // after Select Track.
                    nextOperation = MySPTOperation.StartDecoding;
                    mSpotifyPlayer.pause(mDefaultOperationCallback);
                } else {
                    // decoder is paused and must start loading data before playback can begin
                    if (nextOperation == MySPTOperation.StartDecoding && m_bDoDecoding)
                        nextOperation = MySPTOperation.NormalDecoding;

                    // Before decoding is requested, 0 is returned, so none of these frames are
                    // consumed.
                    if (nextOperation != MySPTOperation.NormalDecoding)
                        numSamples = 0;
                    else {
                        // deliver audio data
                        if (m_bFlushEventReceived &&
                                !m_bSkipDeliverAudioDuringSeek) {
                            if (numSamples == 0)
                                Log.e(logtag, "SpotifyPlayerModel onAudioDataDelivered() numSamples == 0! why?");
                            else if (!mbSeekStartedOnOtherThread_WaitingForCompletion) {
                                // silence the audio between track delivered and track changed, or while more than one seek is pending
                                if (m_bSilenceAudioBetween_NotifyTrackDelivered_and_NotifyTrackChanged ||
                                        mCountSeeksNotFinished > 1)
                                    Arrays.fill(audioFrames, (short) 0);
                                // Frames were zeroed first when muting applies, and the native
                                // code's count becomes the result.
                                numSamples = DataDeliveredNative(audioFrames, numSamples, sampleRate, channels);
                            }
                        }
                        else {
                            // Clear buffer out of old audio data which we do not want to be output.
                            FlushBufferNative();

                            // make the silence buffer bigger if needed
                            if (mSilenceBuffer.length < numSamples)
                                mSilenceBuffer = new short[numSamples];

                            // write silence audio data into the circular buffer
                            DataDeliveredNative(mSilenceBuffer, numSamples, sampleRate, channels);
                            // Silence was written in place of real audio, yet 0 frames are
                            // reported, so the SDK's frames stay unconsumed.
                            numSamples = 0;
                        }
                    }
                }
            }

            return numSamples;
        }


        @Override
        public void onAudioFlush() {
            // Clearing the skip flag and setting the flush flag lets real audio pass in
            // onAudioDataDelivered again.
            m_bSkipDeliverAudioDuringSeek = false;
            m_bFlushEventReceived = true;       // let Spotifys thread flush the audio data
            FlushBufferNative();                // but also flush here to be sure it gets flushed
        }

        @Override
        public void onAudioResumed() {
            // Marks the decoder running, which StartDecoder and SelectTrack check before acting.
            m_bIsDecoderRunning = true;
            m_bSkipDeliverAudioDuringSeek = false;
        }

        @Override
        public void onAudioPaused() {
            // When StartDecoding is pending, for instance after the pause issued by the first
            // delivery following SelectTrack, decoding is marked as requested and listeners
            // receive the track URI.
            m_bSkipDeliverAudioDuringSeek = false;
            m_bIsDecoderRunning = false;

            if (nextOperation == MySPTOperation.StartDecoding)
            {
                m_bDoDecoding = true;
                // Broadcast track selected event
                Intent intent = new Intent(TrackChanged_Intent_String);
                intent.putExtra(URI_Intent_String, m_currentTrack);
                LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
            }
            // stop locking thread, in case StopDecoderAndWaitForCloseEvent() was called.
            if (!m_bCloseEventReceived) {
                // The flag is set under the lock, which makes the waiter's check-then-await
                // atomic, so the signal cannot be missed.
                closeLock.lock();
                closeCondition.signal();
                m_bCloseEventReceived = true;
                closeLock.unlock();
            }
        }
    }

}
