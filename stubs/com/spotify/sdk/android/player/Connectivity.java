// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player's network states: offline or connected.
 */
public enum Connectivity {
    OFFLINE,
    WIRELESS;

    /**
     * A ConnectivityManager.TYPE_* of a connected network: silence streams the same on any, so
     * every one is WIRELESS.
     */
    public static Connectivity fromNetworkType(int networkType) {
        return WIRELESS;
    }
}
