/*
 * Wraps a native audio player reached through JNI and drives loop editing on top of it. The static
 * initializer decides by processor type whether the native library is loaded, and each instance
 * forwards file, playback, stretch, pitch, mix and EQ calls to native methods. Java-side copies of
 * the EQ settings, the opened path bytes and the loop-wait settings let ReCreatePlayer replay them
 * into a freshly created native player. Loop actions convert between normalized positions (0..1 of
 * the track) and seconds, keep loops at least MIN_LOOP_LEN_SEC long, and announce each change to
 * the UI through local broadcasts.
 */
package com.belnovio.jniglue;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.belnovio.asdlite.ChangeAtNewLoopData;
import com.belnovio.myjavalibrary.MyDetectProcessorType;
import com.belnovio.spotify.SpotifyPlayerModel;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerModel
{
    private static String logtag = "ASD_app";
    /**
     * Set only when an ARMv7 processor lacks NEON; in that case no native library is loaded, so
     * the constructor's native calls would fail and callers must check
     * runningOnUnsupportedProcessor before creating a PlayerModel.
     */
    private static boolean mbRunningOn_ARMEBAI_OrWithoutNEONSupport_AndMustDie = false;


    /**
     * Runs once when the class is loaded, before any instance exists: x86 loads the library, ARMv7
     * loads it only with NEON, and every other processor loads it too.
     */
    static // load native .so library
    {
        MyDetectProcessorType myDetectProcessorType = new MyDetectProcessorType();
        if (myDetectProcessorType.IsX86())
        {
            Log.d(logtag, "myDetectProcessorType.IsX86()");
            System.loadLibrary("asdjni");
        }
        else
        {
            if (myDetectProcessorType.IsARMv7()) // on ARMv7 Android devices ARM NEON is needed
            {
                Log.d(logtag, "myDetectProcessorType.HaveNEON() " + myDetectProcessorType.HaveNEON());
                if (myDetectProcessorType.HaveNEON())
                {
                    Log.d(logtag, "myDetectProcessorType.HaveNEON()");
                    System.loadLibrary("asdjni");
                }
                else // ARMv7 without NEON is not supported
                {
                    Log.d(logtag, "No NEON support, app must die!");
                    mbRunningOn_ARMEBAI_OrWithoutNEONSupport_AndMustDie = true;
                }
            }
            else // neither x86 nor ARMv7
            {
                // Every processor that is neither x86 nor ARMv7 takes this branch and still loads
                // the library.
                Log.d(logtag, "Fallback if libDetectProcessorType.so is missing");
                System.loadLibrary("asdjni");
            }
        }
    }

    /**
     * True only when the static initializer skipped loading the library because of missing NEON.
     */
    public static boolean runningOnUnsupportedProcessor()
    {
        return mbRunningOn_ARMEBAI_OrWithoutNEONSupport_AndMustDie;
    }



    // ============================== AudiosourceBuffer offline functions ===============================

    public boolean InitOffline(byte[] fileNameArray)
    {
        // The offline functions use their own native entry points and do not touch the player
        // created in the constructor from this side.
        return InitOfflineNative(fileNameArray);
    }

    public boolean DecodeOffline(float[] floatArray)
    {
        return DecodeOfflineNative(floatArray);
    }

    public void DeinitOffline()
    {
        DeinitOfflineNative();
    }

    // ============================== end AudiosourceBuffer offline functions ===============================



    // =================================================================================================

    public static int GetNumPhysicalProcessorCores()
    {
        // Static, so it needs no instance, but it still requires that the static initializer
        // loaded the library.
        return GetNumPhysicalProcessorCoresNative();
    }

    // =================================================================================================


    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public PlayerModel(Context context, int quality, boolean bStereoProcessing, boolean bBypass)
    {
        // Kept for SendBroadcast and the EOF timer task, which both need a context for
        // LocalBroadcastManager.
        m_context = context;
        // Runs before CreatePlayerNative, so the native side already has the app name when the
        // player is built.
        SetJavaAppNameEndingWithSlash();
        // Placeholder so GetPathAsString never sees null; if ReCreatePlayer runs before OpenFile,
        // these two zero bytes are what it tries to reopen, and a false result ends recreation
        // early.
        m_pathByteBuffer = new byte[2]; // temporary, replaced by the path bytes in OpenFile()

        // AudioManager.getProperty exists only from API 17 on; below that the 44100 Hz and
        // 512-frame defaults are used.
        if (m_sdkVersionInt >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // These properties may be missing, in which case the defaults are kept
            String osr = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            if (osr != null)
                m_audioManagerDefaultSampleRate = Integer.parseInt(osr);
            String fpb = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
            if (fpb != null)
                m_audioManagerDefaultFramesPerBuffer = Integer.parseInt(fpb);
        }
        // The result is only logged and construction continues either way; the last argument is
        // passed as false here and in ReCreatePlayer.
        boolean bOK = CreatePlayerNative(m_audioManagerDefaultSampleRate, m_audioManagerDefaultFramesPerBuffer,
                quality, bStereoProcessing, bBypass, false);
        if (!bOK)
        {
            Log.d(logtag, "PlayerModel cstr - CreatePlayerNative() failed! App will crash!");
        }

        // Resets the Java-side EQ copies only; nothing is pushed to native here, so the native EQ
        // gets these values through the setters or ReCreatePlayer.
        initEQStuff();
        // This object is handed to native code at the start of each playback in PlayStop and again
        // in ReCreatePlayer.
        changeAtNewLoopData = new ChangeAtNewLoopData();
    }

    /**
     * Sets every gain and the master volume to 1.0 and marks EQ disabled, replacing the field
     * initializer's array.
     */
    private void initEQStuff()
    {
        // The array is sized from kNumEQ at construction; SetEQGain and GetEQGain index it
        // directly, so iWhatControl outside 0..kNumEQ-1 throws ArrayIndexOutOfBoundsException.
        m_eqValues = new float[kNumEQ];
        for (int i = 0; i < kNumEQ; ++i)
        {
            m_eqValues[i] = 1.0f;
        }
        m_EQMasterVolume = 1.0f;
        m_bEQEnabled = false;
    }


    private void SendBroadcast(String message)
    {
        // The intent carries only the action string, and LocalBroadcastManager delivers it only to
        // receivers registered in this app process.
        Intent intent = new Intent(message);
        LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
    }



    private void SetJavaAppNameEndingWithSlash()
    {
        String appNameEndingWithSlash  = "com/belnovio/asdlite/";
        try
        {
            // UTF-8 is a charset every Java platform must support, so the catch below only prints
            // the trace.
            byte[] byteBufferTemp = appNameEndingWithSlash.getBytes("UTF-8");

            byte[] byteBuffer = new byte[byteBufferTemp.length];
            System.arraycopy(appNameEndingWithSlash.getBytes("UTF-8"), 0, byteBuffer, 0, byteBufferTemp.length);

            SetJavaAppNameEndingWithSlashNative(byteBuffer);
        }
        catch (java.io.UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    //========================================= EQ stuff ===========================================

    public void SetEQMasterVolume(float value)
    {
        // The value is always stored, but native receives it only while EQ is enabled and 1.0
        // otherwise; a volume set while disabled takes effect on the next EnableEQ(true).
        m_EQMasterVolume = value;
        SetRMMasterVolumeNative(m_bEQEnabled ? m_EQMasterVolume : 1.0f);
    }

    public float GetEQMasterVolume()
    {
        return m_EQMasterVolume;
    }

    public void EnableEQ(boolean bEnable)
    {
        m_bEQEnabled = bEnable;
        // Enabling is sent before the volume, so the volume sent next already matches the new
        // enabled state.
        EnableRMEQNative(bEnable);
        SetRMMasterVolumeNative(m_bEQEnabled ? m_EQMasterVolume : 1.0f);
    }

    public boolean IsEQEnabled()
    {
        return m_bEQEnabled;
    }

    public void SetEQGain(int iWhatControl, float gainVal)
    {
        // Stored on the Java side before the native call so ReCreatePlayer can replay every band
        // into a new player.
        m_eqValues[iWhatControl] = gainVal;
        SetRMEQGainNative(iWhatControl, gainVal);
    }

    public float GetEQGain(int iWhatControl)
    {
        // Reads the Java copy, not the native player, so it reflects the last SetEQGain even if
        // native clamps the value.
        return m_eqValues[iWhatControl];
    }

    //=================================== end EQ stuff ===========================================




    //========================================== mono/stereo/player stuff =============================================

    public int GetProcessingQuality()
    {
        return GetProcessingQualityNative();
    }


    public boolean IsStereoProcessing()
    {
        return IsStereoProcessingNative();
    }


    public boolean IsMonoFile()
    {
        return IsMonoFileNative();
    }



    /**
     * Rebuilds the native player with new quality or stereo settings. Loop, stretch, pitch, mix,
     * positions and EQ are read from the old player first and pushed into the new one, and
     * playback resumes if it was running. If the stored path fails to reopen, as when no file is
     * open, the method returns after the player-wide settings, before the file's loop and positions.
     */
    public void ReCreatePlayer(int qualitySelected, boolean bStereoProcessing, boolean bBypass)
    {
        boolean bWasPlaying = false;
        if (IsPlaying())
        {
            bWasPlaying = true;
            // Playback is stopped before any state is read, so the captured current position does
            // not move while the rest is saved.
            StopPlayback();
        }
        boolean bLoopOn = GetLoopOn();
        float ts = GetTimeStretch();
        float pitch = GetPitch();
        float mix = GetMix();

        // Defaults of 0, 0 and 1 are only placeholders; they are applied only if a file was open.
        float fCurPos = 0, fStartPos = 0, fEndPos = 1;
        boolean bWasOpen = IsOpen();
        if (bWasOpen)
        {
            fCurPos = GetCurrentPosition();
            fStartPos = GetStartPosition();
            fEndPos = GetEndPosition();
        }

        // recreate player
        boolean bOK = CreatePlayerNative(m_audioManagerDefaultSampleRate, m_audioManagerDefaultFramesPerBuffer,
                qualitySelected, bStereoProcessing, bBypass, false);
        // Failure is only logged; the settings below are still sent to whatever the native side
        // now holds.
        if (!bOK)
        {
            Log.d(logtag, "PlayerModel ReCreatePlayer() - CreatePlayerNative() failed! App will crash!");
        }
        // Stretch, pitch and mix are player-wide and are restored before the file is reopened.
        SetTimeStretch(ts);
        SetPitch(pitch);
        SetMix(mix);

        // ----------- EQ ---------------------------------------------------------
        SetRMMasterVolumeNative(m_bEQEnabled ? m_EQMasterVolume : 1.0f);
        // EQ is replayed from the Java copies, since the new native player starts without these
        // settings.
        EnableRMEQNative(m_bEQEnabled);
        for (int iWhatControl = 0; iWhatControl < kNumEQ; ++iWhatControl)
            SetRMEQGainNative(iWhatControl, m_eqValues[iWhatControl]);
        // The loop-wait flag and change-at-new-loop data come from the shared static and instance
        // fields, the same values PlayStop sends.
        SetWaitBetweenLoopsNative(bWaitBetweenLoops);
        SetChangeAtNewLoopDataNative(changeAtNewLoopData);

        // reopen the file from the stored path
        boolean bOpen = OpenFileNative(m_pathByteBuffer);
        // With no file to reopen, loop state, positions and playback are not restored.
        if (bOpen == false)
        {
            return;
        }

        // Loop state is applied only after the file is open again.
        SetLoopOn(bLoopOn);

        // ----------- sliders ---------------------------------------------------------
        if (bWasOpen)
        {
            // Start and end are set before the current position so the cue is placed within the
            // restored loop.
            SetStartPosition(fStartPos);
            SetEndPosition(fEndPos);
            SetCurrentPosition(fCurPos);
        }
        // ----------- update states and variables ----------------------------------------
        if (bWasPlaying)
        {
            // Resumes from the restored current position, not from the start, and resends
            // loopsToPlay; PlayStop also cancels any pending EOF timer.
            PlayStop(false, true);
        }
    }

    //==================================== end mono/stereo/player stuff =============================================




    public long PGetSystemTime()
    {
        return PGetSystemTimeNative();
    }


    public void CloseFile()
    {
        CloseFileNative();
    }

    public boolean OpenFile(String path)
    {
        boolean bOpened = false;
        // Reset first, so a null path or an encoding failure leaves the track flag false.
        m_bIsSpotifyTrack = false;

        if (path != null)
        {
            try
            {
                // the native side receives the path as UTF-8 bytes
                byte[] byteBufferTemp = path.getBytes("UTF-8");
                // The stored path is replaced before the open attempt, so even a failed open
                // changes what ReCreatePlayer will try to reopen.
                m_pathByteBuffer = new byte[byteBufferTemp.length];
                System.arraycopy(path.getBytes("UTF-8"), 0, m_pathByteBuffer, 0, byteBufferTemp.length);

                // The track-type flag is set from the path string before the native open and keeps
                // its value even if that open fails.
                m_bIsSpotifyTrack = SpotifyPlayerModel.IsSpotifyTrack(path);

                bOpened = OpenFileNative(m_pathByteBuffer);
            }
            catch (java.io.UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        // False for a null path, an encoding failure, or a failed native open.
        return bOpened;
    }

    public String GetPathAsString()
    {
        // Decodes the stored bytes with the platform default charset, while OpenFile encoded them
        // as UTF-8.
        return new String(m_pathByteBuffer);
    }

    public boolean IsSpotifyTrack()
    {
        return m_bIsSpotifyTrack;
    }



    public void DontResetChangeSpeedPitchAtStartInitialize()
    {
        DontResetChangeSpeedPitchAtStartInitializeNative();
    }

    public void ClearStoppedForWaitBetweenLoops()
    {
        ClearStoppedForWaitBetweenLoopsNative();
    }

    public boolean PlayStop(boolean bFromStart, boolean bUpdateLoopsToPlay)
    {
        // The setup below runs only when starting from a stopped state, not when this call stops
        // playback.
        if (!IsPlaying())
        {
            // reset global flag before starting new playback session; an EOF of the last one
            // that is still pending is not sent
            if (m_stopNotificationTimer != null)
                m_stopNotificationTimer.cancel();
            // Cancelling the last stop timer and clearing the flag keep an EOF scheduled by the
            // previous session from being sent or seen after the new one starts.
            bReached_EOF_BroadcastHaveBeenSent = false;

            SetWaitBetweenLoopsNative(bWaitBetweenLoops);
            SetChangeAtNewLoopDataNative(changeAtNewLoopData);
        }

        // With bUpdateLoopsToPlay false, -1 is passed instead of loopsToPlay; with it true, the
        // shared static count is sent, Integer.MAX_VALUE unless changed.
        return PlayStopNative(bFromStart, bUpdateLoopsToPlay ? loopsToPlay : -1);
    }


    public void StopPlayback()
    {
        StopPlaybackNative();
    }

    public boolean IsPlaying()
    {
        return IsPlayingNative();
    }




    public boolean IsOpen()
    {
        return IsOpenNative();
    }

    public boolean GetBypass()
    {
        return GetBypassNative();
    }


    public long GetLoopsLeftToPlay()
    {
        return GetLoopsLeftToPlayNative();
    }


    public boolean GetLoopOn()
    {
        return GetLoopOnNative();
    }

    public void SetLoopOn(boolean bLoopOn)
    {
        SetLoopOnNative(bLoopOn);
    }

    /**
     * Positions are normalized to 0..1 of the track; the loop actions multiply them by
     * GetTotalPlayingTime to get seconds.
     */
    public void SetCurrentPosition(float val) {SetCurrentPositionNative(val);}

    public float GetStartPosition()
    {
        return GetStartPositionNative();
    }

    public void SetStartPosition(float val){SetStartPositionNative(val);}
    private float m_EQMasterVolume = 1.0f;

    public void SetEndPosition(float val){SetEndPositionNative(val);}

    public float GetEndPosition()
    {
        return GetEndPositionNative();
    }

    public float GetCurrentPosition()
    {
        return GetCurrentPositionNative();
    }

    /**
     * Track length in seconds, used as the divisor in the loop actions; with float division a zero
     * total gives Infinity or NaN positions.
     */
    public float GetTotalPlayingTime()
    {
        return GetTotalPlayingTimeNative();
    }


    public int GetSliderPositionFromTimeStretch(boolean bLimitedRange)
    {
        return GetSliderPositionFromTimeStretchNative(bLimitedRange);
    }

    /**
     * The native side maps pos out of range onto the stretch value; bLimitedRange selects which
     * mapping.
     */
    public void SetTimeStretchFromSliderPosition(boolean bLimitedRange, int pos, int range)
    {
        SetTimeStretchFromSliderPositionNative(bLimitedRange, pos, range);
    }

    public float GetTimeStretch()
    {
        return GetTimeStretchNative();
    }

    public void SetTimeStretch(float stretch)
    {
        SetTimeStretchNative(stretch);
    }


    public int GetSliderPositionFromPitch(boolean bLimitedRange)
    {
        return GetSliderPositionFromPitchNative(bLimitedRange);
    }

    public void SetPitchFromSliderPosition(boolean bLimitedRange, int pos, int range, boolean
            bSnapToSemitones)
    {
        SetPitchFromSliderPositionNative(bLimitedRange, pos, range, bSnapToSemitones);
    }

    public float GetPitch()
    {
        return GetPitchNative();
    }

    public void SetPitch(float pitch)
    {
        SetPitchNative(pitch);
    }


    public int GetSliderPositionFromMix()
    {
        return GetSliderPositionFromMixNative();
    }

    public void SetMixFromSliderPosition(int pos, int range)
    {
        SetMixFromSliderPositionNative(pos, range);
    }

    public float GetMix()
    {
        return GetMixNative();
    }

    public void SetMix(float mix)
    {
        SetMixNative(mix);
    }
    //-----------------------------------------------------------------------------------------



    private float GetButtonDelay(long measuredTouchDelayMS)
    {
        // Converts the reaction delay into a normalized offset. Example: playing and not bypassed,
        // 20 ms average processing and 80 ms touch delay gives 0.05 + 0.02 + 0.08 = 0.15 s, which
        // on a 60 s track is 0.0025.
        float fDelay;
        if (!IsPlaying())
        {
            // When stopped, the position is not advancing, so no compensation is subtracted.
            fDelay = 0;
        }
        else
        {
            float fDelayInSec = 0.05f; // 50 msec initial delay

            if (!GetBypassNative())
            {
                int ms = GetAverageProcessingTimeNative();
                // Native processing time is added only when processing is active; bypass skips it.
                fDelayInSec += ms / 1000.0f;
            }
            fDelayInSec += measuredTouchDelayMS / 1000.0f;

            float totalTimeInSec = GetTotalPlayingTime();
            fDelay =  fDelayInSec / totalTimeInSec;
        }

        return fDelay;
    }


    public boolean Rewind(float pos)
    {
        // Returns false only when no file is open; otherwise start and current both move to pos
        // whether or not it is playing.
        boolean bResult = true;
        if (!IsOpen())
        {
            bResult = false;
        }
        else
        {
            if (!IsPlaying())
            {
                SetStartPosition(pos);
                SetCurrentPosition(pos);
            }
            else
            {
                SetStartPosition(pos);
                SetCurrentPosition(pos);
            }
        }
        return bResult;
    }



    public float SetStartSliderAction(float fStartVal, boolean bComputeOnly)
    {
        // On a 60 s track with end 0.5 (30 s), a start of 0.495 (29.7 s) is within 1 s of the end,
        // so the end moves to 30.7 s, about 0.5117, and the start stays.
        float totalTimeInSec = GetTotalPlayingTime();
        float startValInSec = fStartVal * totalTimeInSec;
        float curEndTimeSec = GetEndPosition() * totalTimeInSec;

        boolean bEndPositionChanged = false;

        // With bComputeOnly the same adjustment is computed and returned, but neither end nor
        // start is written and nothing is broadcast.
        if (startValInSec > (curEndTimeSec - MIN_LOOP_LEN_SEC))
        {
            float newEndTimeSec = startValInSec + MIN_LOOP_LEN_SEC;
            if (newEndTimeSec > totalTimeInSec)
            {
                newEndTimeSec = totalTimeInSec;
            }
            float fEndVal = newEndTimeSec / totalTimeInSec;
            if (!bComputeOnly)
            {
                bEndPositionChanged = true;
                SetEndPosition(fEndVal);
            }

            // This second check only changes the start when the new end was clamped to the track
            // length. Example: 60 s track, start 0.99 (59.4 s): the end is clamped to 60 s, so the
            // start is pulled to 59 s, about 0.9833.
            if (startValInSec > (newEndTimeSec - MIN_LOOP_LEN_SEC))
            {
                startValInSec = (newEndTimeSec - MIN_LOOP_LEN_SEC);
                if (startValInSec < 0)
                {
                    // A track shorter than MIN_LOOP_LEN_SEC would make the pulled-back start
                    // negative, so it is held at 0.
                    startValInSec = 0;
                }
            }
            fStartVal = startValInSec / totalTimeInSec ;
        }

        if (!bComputeOnly)
        {
            // The cue jumps to the new start along with it.
            SetStartPosition(fStartVal);
            SetCurrentPosition(fStartVal);

            // The end-slider update is sent only when this call actually moved the end.
            if (bEndPositionChanged)
                SendBroadcast(PlayerModel.End_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String);
        }
        return fStartVal;
    }

    /**
     * The end is kept at least MIN_LOOP_LEN_SEC after the current start. Example: 60 s track,
     * start 0.5, requested end 0.505 becomes 31/60 = 0.5167. The result is at most 1, so a start
     * within a second of the track end yields the track end.
     */
    public float SetEndSliderAction(float fEndVal, boolean bComputeOnly)
    {
        float totalTimeInSec = GetTotalPlayingTime();
        float endValInSec = fEndVal * totalTimeInSec;
        float curStartTimeSec = GetStartPosition() * totalTimeInSec;

        if (endValInSec < curStartTimeSec + MIN_LOOP_LEN_SEC)
        {
            fEndVal = (curStartTimeSec + MIN_LOOP_LEN_SEC) / totalTimeInSec;
            if (fEndVal > kMaxSliderValue)
                fEndVal = kMaxSliderValue;
        }

        if (!bComputeOnly)
        {
            SetEndPosition(fEndVal);
            // Moving the end before the playback cursor pulls the cursor back to the new end.
            if (fEndVal < GetCurrentPosition())
            {
                SetCurrentPosition(fEndVal);
            }
            SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String);
            SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String);
        }
        return  fEndVal;
    }

    public void SetStartButtonAction(long measuredTouchDelayMS)
    {
        // The new start is taken from the live playback position rather than a slider value.
        float fStartVal = GetCurrentPosition();
        float totalTimeInSec = GetTotalPlayingTime();

        // 1. Get current time position and compensate by the time it takes to press the button
        fStartVal -= GetButtonDelay(measuredTouchDelayMS);
        // A delay larger than the current position would give a negative start, so it is clamped
        // to 0.
        if (fStartVal < 0)
        {
            fStartVal = 0;
        }
        boolean bLoopHasBeenEnabledBySetStart = false;
        // With no loop active, the end is reset to the track end before the start is checked, and
        // the loop is switched on below.
        if (!GetLoopOn())
        {
            float fEndVal = 1;
            SetEndPosition(fEndVal);
            SendBroadcast(PlayerModel.End_Position_Changed_Intent_String); // update end slider
            bLoopHasBeenEnabledBySetStart = true;
        }

        //2. modify (slightly) to allow min loop len (if necessary)
        float curStartTimeSec = fStartVal * totalTimeInSec;
        float curEndTimeSec = GetEndPosition() * totalTimeInSec;
        // Keeps the start at least 1 s before the end. Example: 60 s track with end 1.0 and a
        // compensated start of 0.995 (59.7 s) gives 59 s, about 0.9833.
        if (curStartTimeSec > (curEndTimeSec - MIN_LOOP_LEN_SEC))
        {
            float newStartTimeInSeconds = curEndTimeSec - MIN_LOOP_LEN_SEC;
            fStartVal = newStartTimeInSeconds / totalTimeInSec ;
            if (fStartVal < 0)
            {
                fStartVal = 0;
            }
        }
        // Only the start is written; the current position is left where playback is.
        SetStartPosition(fStartVal);
        if (bLoopHasBeenEnabledBySetStart)
        {
            SetLoopOn(true); // enable active loop; call needs to be after start&end position set
            SendBroadcast(PlayerModel.Something_Else_Changed_Intent_String); // update Set/Halve/Double loop buttons
        }

        SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String); // update loop buttons
        SendBroadcast(PlayerModel.Start_Position_Changed_Intent_String); // update start slider
        SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String); // update cue slider
    }


    public void SetEndButtonAction(long measuredTouchDelayMS)
    {
        float fEndVal = GetCurrentPosition();
        float totalTimeInSec = GetTotalPlayingTime();

        // 1. Get current time position and compensate by the time it takes to press the button
        fEndVal -= GetButtonDelay(measuredTouchDelayMS);
        // modify (slightly) to allow min loop len (if necessary)
        if (fEndVal <= GetStartPosition() + MIN_LOOP_LEN_SEC / totalTimeInSec)
        {
            float curStartTimeSec = GetStartPosition() * totalTimeInSec;
            float newEndTimeInSeconds = curStartTimeSec + MIN_LOOP_LEN_SEC;
            if (newEndTimeInSeconds > totalTimeInSec)
            {
                newEndTimeInSeconds = totalTimeInSec;
            }
            fEndVal = newEndTimeInSeconds / totalTimeInSec ;
        }
        //3. stop playback while the end is moved
        boolean bWasPlaying = IsPlaying();
        // Playback is stopped while the end moves and the cue returns to the loop start, then
        // PlayStop restarts from there.
        if (bWasPlaying)
        {
            StopPlayback();
        }
        //4. set end
        SetEndPosition(fEndVal);
        // The cue always goes back to the loop start, even if it was already inside the new loop.
        SetCurrentPosition(GetStartPosition());

        if (bWasPlaying)
        {
            PlayStop(false, true);
        }
        SendBroadcast(PlayerModel.End_Position_Changed_Intent_String); // update end slider
        SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String); // update cue slider
        SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String); // update loop buttons
    }


    // Slide loop forward by loop length
    public void SlideLoopForwardAction()
    {
        // Moves both points forward by the loop length. Example: start 0.2 and end 0.4 become 0.4
        // and 0.6.
        float fStartVal = GetStartPosition();
        float fEndVal = GetEndPosition();
        float diff = fEndVal - fStartVal; // should never be negative
        fStartVal += diff;
        fEndVal += diff;
        // Floating-point drift can leave the end just past 1, such as 1.000005; a value within the
        // tolerance is snapped to exactly 1.
        if (fEndVal > 1 && fEndVal < 1 + kSlideLoopRoundOfErrorSec)
        {
            fEndVal = 1;
        }
        // If the shifted loop would run past the track end, nothing is changed and nothing is
        // broadcast.
        if (fEndVal <= 1)
        {
            boolean bWasPlaying = false;
            if (bWasPlaying)
            {
                StopPlayback();
            }

            // The end is written before the start so the stored start never lies beyond the stored
            // end during the move.
            SetEndPosition(fEndVal);
            SetStartPosition(fStartVal);
            SetCurrentPosition(fStartVal);

            if (bWasPlaying)
            {
                PlayStop(true, true);
            }

            // call to ui for update
            SendBroadcast(PlayerModel.Start_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.End_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String);
        }
    }

    // Slide loop Backward by loop length
    public void SlideLoopBackwardAction()
    {
        float fStartVal = GetStartPosition();
        float fEndVal = GetEndPosition();
        float diff = fEndVal - fStartVal; // should never be negative
        fStartVal -= diff;
        // Drift just below 0, within the tolerance, is snapped to exactly 0.
        if (fStartVal < 0 && fStartVal > -kSlideLoopRoundOfErrorSec)
        {
            fStartVal = 0;
        }
        fEndVal -= diff;
        // If the shifted loop would start before the track, nothing is changed and nothing is
        // broadcast.
        if (fStartVal >= 0)
        {
            boolean bWasPlaying = false;
            if (bWasPlaying)
            {
                StopPlayback();
            }

            // The start is written before the end so the stored start stays below the stored end
            // at each step.
            SetStartPosition(fStartVal);
            SetCurrentPosition(fStartVal);
            SetEndPosition(fEndVal);

            if (bWasPlaying)
            {
                PlayStop(true, true);
            }

            // call to ui for update
            SendBroadcast(PlayerModel.Start_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.End_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String);
        }
    }


    public void HalfLoopAction()
    {
        float fStartVal = GetStartPosition();
        float fEndVal = GetEndPosition();
        float diff = fEndVal - fStartVal; // should never be negative
        float totalTimeInSec = GetTotalPlayingTime();

        // Example on a 60 s track: a loop from 0.2 to 0.25 is 3 s, and half of it, 1.5 s, passes
        // the check, so the end becomes 0.225; a 1.9 s loop halves to 0.95 s and is left
        // unchanged.
        float fDifInSec = diff * totalTimeInSec;
        // The 1 ms tolerance lets a loop of 2 s that computes as slightly less still be halved to
        // the 1 s minimum.
        if (fDifInSec / 2 >= MIN_LOOP_LEN_SEC - HALF_LOOP_ROUND_OF_ERR_SEC)
        {
            fEndVal = fStartVal + diff / 2;
            SetEndPosition(fEndVal);

            // If the cue is beyond the new end, it returns to the loop start, with playback
            // stopped and restarted around the move.
            if (fEndVal < GetCurrentPosition())
            {
                boolean bWasPlaying = IsPlaying();
                if (bWasPlaying)
                {
                    StopPlayback();
                }
                SetCurrentPosition(GetStartPosition());
                if (bWasPlaying)
                {
                    PlayStop(false, true);
                }
            }
            // call to ui for update
            SendBroadcast(PlayerModel.End_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String);
        }
    }


    // double the loop length, keeping the start
    public void DoubleLoopAction()
    {
        float fStartVal = GetStartPosition();
        float fEndVal = GetEndPosition();
        float diff = fEndVal - fStartVal; // should never be negative
        diff *= 2.0f;
        // The start stays fixed and the end doubles only if it still fits. Example: 0.6 to 0.8
        // becomes 0.6 to 1.0, while 0.7 to 0.9 would need 1.1 and is left unchanged.
        if (fStartVal + diff<= 1)
        {
            fEndVal = fStartVal + diff;
            SetEndPosition(fEndVal);

            // call to ui for update
            SendBroadcast(PlayerModel.End_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Current_Position_Changed_Intent_String);
            SendBroadcast(PlayerModel.Loop_Points_Changed_Intent_String);
        }
    }



    //========================================== private methods ======================================================

    private void SendBroadcast_StopNotification_JNI_Callback(float secondsLeftToPlay)
    {
        // Called when the native player has stopped feeding audio. The remaining output
        // still has to play, so the EOF broadcast is sent by a one-shot timer after
        // secondsLeftToPlay.
        class MyNoneGUITimerTask extends TimerTask
        {
            @Override
            public void run()
            {
                // Runs on the Timer's own thread, not the UI thread.
                Intent intent = new Intent(PlayerModel.ASD_Reached_EOF_Intent_String);
                intent.putExtra("someDouble", 150.9);
                // The flag is set before the broadcast and stays true until PlayStop starts the
                // next playback.
                bReached_EOF_BroadcastHaveBeenSent = true;
                LocalBroadcastManager.getInstance(m_context).sendBroadcast(intent);
            }
        }
        MyNoneGUITimerTask myTask = new MyNoneGUITimerTask();
        // A new Timer thread is created for each stop notification; the previous one is ended.
        if (m_stopNotificationTimer != null)
            m_stopNotificationTimer.cancel();
        // Kept in the field so PlayStop and the next stop notification can cancel a timer that has
        // not fired yet.
        Timer myTimer = m_stopNotificationTimer = new Timer();
        // Delay in ms is truncated, e.g. 2.3456 s gives 2345 ms; a negative secondsLeftToPlay
        // makes Timer.schedule throw IllegalArgumentException.
        myTimer.schedule(myTask, (int) (1000.0f * secondsLeftToPlay)); // schedule timer to do task in "delay" msec
    }

    /** The timer of the last stop notification; a new playback cancels it before it fires. */
    private Timer m_stopNotificationTimer;


    private void SendBroadcast_UpdateControls_JNI_Callback()
    {
        // Sends the generic controls-changed action, the same one SetStartButtonAction uses after
        // enabling the loop.
        SendBroadcast(PlayerModel.Something_Else_Changed_Intent_String);
    }



    private void ChangeFeederThreadPriority_JNI_Callback()
    {
        // Raises the priority of whichever thread makes the call, not a thread owned by this
        // class.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }


    public static void test_static_method_JNI_Callback()
    {

    }

    private native void sayHelloNative();
    private native int GetProcessingQualityNative();
    private native void SetJavaAppNameEndingWithSlashNative(byte[] nameBytes);
    private native boolean CreatePlayerNative(int audioManagerDefaultSampleRate, int audioManagerDefaultFramesPerBuffer,
                                              int quality, boolean bStereoProcessing, boolean bBypass, boolean bDefaultSpotifyMusicPlayer);

    private native boolean IsStereoProcessingNative();
    private native boolean IsMonoFileNative();


    /**
     * Public, static and not final; the EQ array is sized from it in initEQStuff, and
     * ReCreatePlayer loops over it.
     */
    public static int kNumEQ = 7;
    private boolean m_bEQEnabled = false;
    /**
     * Replaced in the constructor by initEQStuff, which allocates kNumEQ entries set to 1.0.
     */
    private float[] m_eqValues = {
            1.0f,
            1.0f,
            1.0f,
            1.0f,
            1.0f,
            1.0f,
            1.0f,
    };
    private native void SetRMMasterVolumeNative(float volume);
    private native void EnableRMEQNative(boolean bEnable);
    private native void SetRMEQGainNative(int iWhatControl, float gainVal);

    private native boolean IsPlayingNative();
    private native long PGetSystemTimeNative();
    private native boolean PlayStopNative(boolean bFromStart, int loopsToPlay);
    private native void StopPlaybackNative();
    private native void DontResetChangeSpeedPitchAtStartInitializeNative();

    private native void ClearStoppedForWaitBetweenLoopsNative();
    private native boolean GetStoppedForWaitBetweenLoopsNative();
    private native void SetWaitBetweenLoopsNative(boolean bWait);
    private native boolean GetWaitBetweenLoopsNative();
    private native void SetChangeAtNewLoopDataNative(ChangeAtNewLoopData changeAtNewLoopData);

    private native boolean InitOfflineNative(byte[] fileNameArray);
    private native void DeinitOfflineNative();
    private native boolean DecodeOfflineNative(float[] floatArray);
    private native boolean OpenFileNative(byte[] path);
    private native void CloseFileNative();
    private native boolean IsOpenNative();
    private native boolean GetBypassNative();

    private native float GetTotalPlayingTimeNative();
    private native long GetLoopsLeftToPlayNative();
    private native void SetLoopOnNative(boolean bLoopOn);
    private native boolean GetLoopOnNative();
    private native void SetCurrentPositionNative(float val);
    private native void SetStartPositionNative(float val);
    private native float GetStartPositionNative();
    private native void SetEndPositionNative(float val);
    private native float GetEndPositionNative();
    private native float GetCurrentPositionNative();

    private native int GetSliderPositionFromTimeStretchNative(boolean bLimitedRange);
    private native void SetTimeStretchFromSliderPositionNative(boolean bLimitedRange, int pos, int range);
    private native float GetTimeStretchNative();
    private native void SetTimeStretchNative(float stretch);

    private native int GetSliderPositionFromPitchNative(boolean bLimitedRange);
    private native void SetPitchFromSliderPositionNative(boolean bLimitedRange, int pos, int range, boolean bSnapToSemitones);
    private native float GetPitchNative();
    private native void SetPitchNative(float pitch);

    private native int GetSliderPositionFromMixNative();
    private native void SetMixFromSliderPositionNative(int pos, int range);
    private native float GetMixNative();
    private native void SetMixNative(float mix);

    private native int GetAverageProcessingTimeNative();
    private static native int GetNumPhysicalProcessorCoresNative();

    /**
     * Public and replaced in the constructor; the same object reference is passed to native code
     * at each new playback and on recreation.
     */
    public ChangeAtNewLoopData changeAtNewLoopData;

    /**
     * Set only by OpenFile, from the path string.
     */
    private boolean m_bIsSpotifyTrack = false;


    /**
     * Static, so shared by all instances; PlayStop sends it only when bUpdateLoopsToPlay is true.
     */
    public static int loopsToPlay = Integer.MAX_VALUE;
    /**
     * Static and shared; pushed to native at each new playback and on recreation, not when it
     * changes.
     */
    public static boolean bWaitBetweenLoops = false;



    /**
     * Used as-is when API level is below 17 or AudioManager reports no value.
     */
    private int m_audioManagerDefaultSampleRate = 44100;
    private int m_audioManagerDefaultFramesPerBuffer = 512;
    /**
     * UTF-8 bytes of the last path given to OpenFile, sized exactly with no terminator.
     */
    private byte[] m_pathByteBuffer;

    private Context m_context;


    /**
     * Action strings for LocalBroadcastManager; receivers must register for these exact values to
     * get the updates.
     */
    public static final String Something_Else_Changed_Intent_String = "Update_Controls";

    public static final String ASD_Reached_EOF_Intent_String = "ReachedEOF";

    // _Position_ Intents for broadcasting
    public static final String Current_Position_Changed_Intent_String = "Update_CueSlider";
    public static final String End_Position_Changed_Intent_String = "Update_EndSlider";
    public static final String Start_Position_Changed_Intent_String = "Update_StartSlider";
    public static final String Loop_Points_Changed_Intent_String = "Update_LoopButtons";

    public static final int MIN_LOOP_LEN_MS = 1000; // loop start and end needs to be at least 1 sec apart

    /**
     * Equals 1.0 s; every loop action keeps start and end at least this far apart, converting
     * through the track length.
     */
    public static final float MIN_LOOP_LEN_SEC = MIN_LOOP_LEN_MS / 1000f; // loop start and end needs to be at least 1 sec apart
    /**
     * Used only by HalfLoopAction to tolerate rounding in the halved length.
     */
    public static final float HALF_LOOP_ROUND_OF_ERR_SEC = 1f / 1000f;

    // slide loop fwd/bwd round-off tolerance
    public static final float kSlideLoopRoundOfErrorSec = 0.00001f;


    /**
     * Written from the EOF timer thread and cleared by PlayStop, shared across all instances.
     */
    public static boolean bReached_EOF_BroadcastHaveBeenSent = false;

    public static final float kMinSliderValue = 0;
    /**
     * Upper bound that SetEndSliderAction applies when the minimum length would push the end past
     * the track end.
     */
    public static final float kMaxSliderValue = 1.0f;


    /**
     * Instance field initializers run before the constructor body, so this value is ready when the
     * constructor compares it.
     */
    final int m_sdkVersionInt = Build.VERSION.SDK_INT;

    /**
     * Values for the quality argument of the constructor and ReCreatePlayer;
     * kNumberAudioProcessingQuality is their count, 4.
     */
    public static final int kLowAudioProcessingQuality	= 0;
    public static final int kMediumAudioProcessingQuality = 1;
    public static final int kHighAudioProcessingQuality	= 2;
    public static final int kVeryHighAudioProcessingQuality = 3;
    public static final int kNumberAudioProcessingQuality = 4;

}
