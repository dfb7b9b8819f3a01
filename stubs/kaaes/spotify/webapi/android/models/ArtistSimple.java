// Stand-in for the Spotify Web API wrapper's artist model: only the name the app shows.
package kaaes.spotify.webapi.android.models;

public class ArtistSimple {
    public String name;
}
