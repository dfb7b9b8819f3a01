// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

import android.net.ConnectivityManager;

/**
 * Stand-in for the Spotify player's network states.
 */
public enum Connectivity {
    OFFLINE,
    MOBILE,
    WIRELESS,
    WIRED;

    /**
     * A ConnectivityManager.TYPE_* of a connected network.
     */
    public static Connectivity fromNetworkType(int networkType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                return MOBILE;
            case ConnectivityManager.TYPE_ETHERNET:
                return WIRED;
            default:
                return WIRELESS;
        }
    }
}
