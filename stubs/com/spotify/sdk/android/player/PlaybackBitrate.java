// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player's streaming bitrates; the app saves the ordinal.
 */
public enum PlaybackBitrate {
    BITRATE_LOW,
    BITRATE_NORMAL,
    BITRATE_HIGH,
}
