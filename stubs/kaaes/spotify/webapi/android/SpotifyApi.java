// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android;

/**
 * Stand-in for the Spotify Web API wrapper's entry point: keeps the access token that its
 * SpotifyService sends with each call.
 */
public class SpotifyApi {

    String mAccessToken;

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public SpotifyService getService() {
        return new SpotifyService(this);
    }
}
