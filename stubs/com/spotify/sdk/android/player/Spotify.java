// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Spotify player factory: one player at a time, for the app's one owner.
 */
public class Spotify {

    private static SpotifyPlayer sPlayer;

    /**
     * Returns a new player at once; the observer hears of it on the main thread.
     */
    public static synchronized SpotifyPlayer getPlayer(SpotifyPlayer.Builder builder, Object owner,
                                                       final SpotifyPlayer.InitializationObserver observer) {
        final SpotifyPlayer player = new SpotifyPlayer(builder);
        sPlayer = player;
        player.post(new Runnable() {
            @Override
            public void run() {
                observer.onInitialized(player);
            }
        });
        return player;
    }

    public static synchronized int getReferenceCount() {
        return sPlayer == null ? 0 : 1;
    }

    /**
     * Ends the player. False if its audio thread did not end in time.
     */
    public static boolean awaitDestroyPlayer(Object owner, long timeout, TimeUnit unit) throws InterruptedException {
        SpotifyPlayer player;
        synchronized (Spotify.class) {
            player = sPlayer;
            sPlayer = null;
        }
        return player.destroy(unit.toMillis(timeout));
    }
}
