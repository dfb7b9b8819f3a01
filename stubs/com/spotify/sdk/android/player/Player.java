// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

/**
 * Stand-in for the Spotify player interface: the listeners the app implements. Both are called on
 * the main thread.
 */
public interface Player {

    interface NotificationCallback {
        void onPlaybackEvent(PlayerEvent playerEvent);

        void onPlaybackError(Error error);
    }

    interface OperationCallback {
        void onSuccess();

        void onError(Error error);
    }
}
