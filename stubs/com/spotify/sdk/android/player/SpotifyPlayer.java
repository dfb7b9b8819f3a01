// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kaaes.spotify.webapi.android.StandInAccount;
import kaaes.spotify.webapi.android.models.Track;

/**
 * Stand-in for the Spotify streaming player: plays the stand-in account's tracks as silence. While
 * playing, its audio thread offers 16-bit stereo 44.1 kHz buffers to the AudioController in real
 * time and moves on by the frames it takes. Listeners and operation callbacks are called on the
 * main thread, the AudioController on the audio thread.
 */
public class SpotifyPlayer {

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer spotifyPlayer);

        void onError(Throwable throwable);
    }

    public static class Builder {
        final Config mConfig;
        AudioController mAudioController;

        public Builder(Config config) {
            mConfig = config;
        }

        public Builder setAudioController(AudioController audioController) {
            mAudioController = audioController;
            return this;
        }
    }

    private static final String TRACK_URI_PREFIX = "spotify:track:";
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int BUFFER_FRAMES = 4096;
    // How soon a buffer the controller did not take is offered again
    private static final long RETRY_MS = 20;

    private final AudioController mAudioController;
    private final List<Player.NotificationCallback> mNotificationCallbacks =
            new CopyOnWriteArrayList<Player.NotificationCallback>();
    private final List<ConnectionStateCallback> mConnectionStateCallbacks = new CopyOnWriteArrayList<ConnectionStateCallback>();
    private final Thread mAudioThread;

    // The fields below are guarded by this.
    // Controller calls for the audio thread to make before its next buffer
    private final List<Runnable> mAudioEvents = new ArrayList<Runnable>();
    private Track mTrack;
    private long mPositionFrames;
    // Bumped when the position jumps, so frames taken from a buffer offered before do not count
    private int mGeneration;
    private boolean mPlaying;
    private boolean mLoggedIn;
    private volatile boolean mDestroyed;

    SpotifyPlayer(Builder builder) {
        mAudioController = builder.mAudioController;
        mLoggedIn = builder.mConfig.mOauthToken != null && !builder.mConfig.mOauthToken.isEmpty();
        mAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                deliverAudio();
            }
        }, "SpotifyPlayer audio");
        mAudioThread.setDaemon(true);
        mAudioThread.start();
    }

    private static long frames(long ms) {
        return ms * SAMPLE_RATE / 1000;
    }

    /**
     * Runs r on the main thread, unless the player has been destroyed by then.
     */
    void post(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDestroyed)
                    r.run();
            }
        });
    }

    private void answer(final Player.OperationCallback callback, final Error error) {
        post(new Runnable() {
            @Override
            public void run() {
                if (error == null)
                    callback.onSuccess();
                else
                    callback.onError(error);
            }
        });
    }

    private void event(final PlayerEvent playerEvent) {
        post(new Runnable() {
            @Override
            public void run() {
                for (Player.NotificationCallback cb : mNotificationCallbacks)
                    cb.onPlaybackEvent(playerEvent);
            }
        });
    }

    // With the lock held
    private void setPlaying(final boolean playing) {
        if (mPlaying != playing) {
            mPlaying = playing;
            mAudioEvents.add(new Runnable() {
                @Override
                public void run() {
                    if (playing)
                        mAudioController.onAudioResumed();
                    else
                        mAudioController.onAudioPaused();
                }
            });
            notifyAll();
        }
    }

    public void addNotificationCallback(Player.NotificationCallback callback) {
        mNotificationCallbacks.add(callback);
    }

    /**
     * A player given a token is logged in: the callback hears onLoggedIn.
     */
    public synchronized void addConnectionStateCallback(final ConnectionStateCallback callback) {
        mConnectionStateCallbacks.add(callback);
        if (mLoggedIn) {
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onLoggedIn();
                }
            });
        }
    }

    public synchronized boolean isLoggedIn() {
        return mLoggedIn;
    }

    public void logout() {
        synchronized (this) {
            mLoggedIn = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionStateCallback cb : mConnectionStateCallbacks)
                    cb.onLoggedOut();
            }
        });
    }

    /**
     * Plays a catalog track from positionMs (index is not used): TrackChanged follows, and the
     * audio only after the listeners have heard it, as a streamed track's would. A uri not in the
     * catalog stops playback with kSpErrorPrefetchItemUnavailable.
     */
    public void playUri(Player.OperationCallback callback, String uri, int index, int positionMs) {
        Track track = null;
        if (uri.startsWith(TRACK_URI_PREFIX))
            track = StandInAccount.get().track(uri.substring(TRACK_URI_PREFIX.length()));
        synchronized (this) {
            mTrack = track;
            mPositionFrames = frames(positionMs);
            mGeneration++;
            setPlaying(false);
            if (track != null) {
                event(PlayerEvent.kSpPlaybackNotifyTrackChanged);
                final Track changed = track;
                post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (SpotifyPlayer.this) {
                            if (mTrack == changed)
                                setPlaying(true);
                        }
                    }
                });
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        for (Player.NotificationCallback cb : mNotificationCallbacks)
                            cb.onPlaybackError(Error.kSpErrorPrefetchItemUnavailable);
                    }
                });
            }
        }
        answer(callback, track != null ? null : Error.kSpErrorFailed);
    }

    public void pause(Player.OperationCallback callback) {
        synchronized (this) {
            if (mPlaying) {
                setPlaying(false);
                event(PlayerEvent.kSpPlaybackNotifyPause);
            }
        }
        answer(callback, null);
    }

    public void resume(Player.OperationCallback callback) {
        synchronized (this) {
            if (mTrack != null)
                setPlaying(true);
        }
        answer(callback, null);
    }

    /**
     * Takes effect from the main thread's next turn, as a seek answered by the service would: the
     * audio thread then calls onAudioFlush and the callback is answered.
     */
    public void seekToPosition(final Player.OperationCallback callback, final int positionMs) {
        post(new Runnable() {
            @Override
            public void run() {
                synchronized (SpotifyPlayer.this) {
                    if (mTrack == null) {
                        answer(callback, Error.kSpErrorFailed);
                        return;
                    }
                    mPositionFrames = frames(positionMs);
                    mGeneration++;
                    mAudioEvents.add(new Runnable() {
                        @Override
                        public void run() {
                            mAudioController.onAudioFlush();
                            answer(callback, null);
                        }
                    });
                    SpotifyPlayer.this.notifyAll();
                }
            }
        });
    }

    /**
     * The app asks for repeat with every track, so a track always repeats; this only answers.
     */
    public void setRepeat(Player.OperationCallback callback, boolean repeat) {
        answer(callback, null);
    }

    /**
     * Silence streams the same at any bitrate; the bitrate is only acknowledged.
     */
    public void setPlaybackBitrate(Player.OperationCallback callback, PlaybackBitrate playbackBitrate) {
        answer(callback, null);
    }

    /**
     * Silence streams the same on any network; the status is only acknowledged.
     */
    public void setConnectivityStatus(Player.OperationCallback callback, Connectivity connectivity) {
        answer(callback, null);
    }

    public synchronized Metadata getMetadata() {
        return new Metadata(mTrack == null ? null : new Metadata.Track(mTrack.duration_ms));
    }

    public synchronized PlaybackState getPlaybackState() {
        return new PlaybackState(mPlaying, mPositionFrames * 1000 / SAMPLE_RATE);
    }

    /**
     * Ends the audio thread; false if it did not end within timeoutMs.
     */
    boolean destroy(long timeoutMs) throws InterruptedException {
        synchronized (this) {
            mDestroyed = true;
            notifyAll();
        }
        mAudioThread.join(timeoutMs);
        return !mAudioThread.isAlive();
    }

    // With the lock held: the track repeats
    private void trackEnded() {
        event(PlayerEvent.kSpPlaybackNotifyTrackDelivered);
        mPositionFrames = 0;
        mGeneration++;
        event(PlayerEvent.kSpPlaybackNotifyTrackChanged);
    }

    private void deliverAudio() {
        short[] silence = new short[BUFFER_FRAMES * CHANNELS];
        long due = System.nanoTime();   // when the next buffer is to be offered
        mAudioController.start();
        try {
            while (true) {
                List<Runnable> events;
                int frames = 0;
                int generation = 0;
                synchronized (this) {
                    while (!mDestroyed && mAudioEvents.isEmpty()) {
                        if (!mPlaying) {
                            wait();
                            due = System.nanoTime();
                        } else {
                            long waitMs = (due - System.nanoTime()) / 1000000;
                            if (waitMs <= 0)
                                break;
                            wait(waitMs);
                        }
                    }
                    if (mDestroyed)
                        break;
                    events = new ArrayList<Runnable>(mAudioEvents);
                    mAudioEvents.clear();
                    if (events.isEmpty()) {
                        long end = frames(mTrack.duration_ms);
                        if (mPositionFrames >= end) {
                            trackEnded();
                            continue;
                        }
                        frames = (int) Math.min(BUFFER_FRAMES, end - mPositionFrames);
                        generation = mGeneration;
                    }
                }
                if (!events.isEmpty()) {
                    for (Runnable r : events)
                        r.run();
                    continue;
                }

                int taken = mAudioController.onAudioDataDelivered(silence, frames, SAMPLE_RATE, CHANNELS);
                synchronized (this) {
                    if (generation == mGeneration)
                        mPositionFrames += taken;
                }
                if (taken > 0)
                    due += taken * 1000000000L / SAMPLE_RATE;
                else
                    due = System.nanoTime() + RETRY_MS * 1000000;
            }
        } catch (InterruptedException e) {
            // ends the thread
        }
        mAudioController.stop();
    }
}
