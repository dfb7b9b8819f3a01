// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

import android.content.Context;

/**
 * Stand-in for the Spotify player's configuration: the access token the player logs in with.
 */
public class Config {

    final String mOauthToken;

    public Config(Context context, String oauthToken, String clientId) {
        mOauthToken = oauthToken;
    }

    /**
     * The stand-in streams silence and caches nothing.
     */
    public void useCache(boolean useCache) {
    }
}
