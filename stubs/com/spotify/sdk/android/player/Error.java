// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player's error codes.
 */
public enum Error {
    kSpErrorFailed,
    kSpErrorGeneralPlaybackError,
    kSpErrorPrefetchItemUnavailable,
    UNKNOWN,
}
