// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player's metadata: the current track (null before any), with its
 * length.
 */
public class Metadata {

    public static class Track {
        public final long durationMs;

        Track(long durationMs) {
            this.durationMs = durationMs;
        }
    }

    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }
}
