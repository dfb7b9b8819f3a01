// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android;

import retrofit.client.Response;

/**
 * Stand-in for the Spotify Web API wrapper's callback: SpotifyService calls one of the two on the
 * main thread.
 */
public abstract class SpotifyCallback<T> {

    public abstract void success(T t, Response response);

    public abstract void failure(SpotifyError error);
}
