// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

import android.content.Context;

/**
 * Stand-in for the Spotify player's configuration: the access token the player logs in with.
 */
public class Config {

    final String mOauthToken;
    final String mClientId;
    boolean mUseCache;

    public Config(Context context, String oauthToken, String clientId) {
        mOauthToken = oauthToken;
        mClientId = clientId;
    }

    public void useCache(boolean useCache) {
        mUseCache = useCache;
    }
}
