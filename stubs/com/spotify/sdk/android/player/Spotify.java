// Stand-in for the outside Spotify streaming player (com.spotify.sdk.android.player), written from its callers' use.
package com.spotify.sdk.android.player;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Spotify player factory: one shared player, kept while some owner holds it.
 */
public class Spotify {

    private static SpotifyPlayer sPlayer;
    private static final Set<Object> sOwners = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    /**
     * Returns the player at once; the observer hears of it on the main thread.
     */
    public static synchronized SpotifyPlayer getPlayer(SpotifyPlayer.Builder builder, Object owner,
                                                       final SpotifyPlayer.InitializationObserver observer) {
        if (sPlayer == null)
            sPlayer = new SpotifyPlayer(builder);
        sOwners.add(owner);
        final SpotifyPlayer player = sPlayer;
        player.post(new Runnable() {
            @Override
            public void run() {
                observer.onInitialized(player);
            }
        });
        return player;
    }

    public static synchronized int getReferenceCount() {
        return sOwners.size();
    }

    /**
     * Drops the owner's reference; the last one ends the player. False if its audio thread did not
     * end in time.
     */
    public static boolean awaitDestroyPlayer(Object owner, long timeout, TimeUnit unit) throws InterruptedException {
        SpotifyPlayer player;
        synchronized (Spotify.class) {
            sOwners.remove(owner);
            if (!sOwners.isEmpty() || sPlayer == null)
                return true;
            player = sPlayer;
            sPlayer = null;
        }
        return player.destroy(unit.toMillis(timeout));
    }
}
