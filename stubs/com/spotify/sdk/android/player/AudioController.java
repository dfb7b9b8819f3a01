// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player's audio sink, implemented by the app: SpotifyPlayer calls all of
 * these on its audio thread.
 */
public interface AudioController {

    void start();

    void stop();

    /**
     * Offers numFrames interleaved 16-bit frames; returns how many were taken, the rest is
     * offered again.
     */
    int onAudioDataDelivered(short[] audioFrames, int numFrames, int sampleRate, int channels);

    void onAudioFlush();

    void onAudioResumed();

    void onAudioPaused();
}
