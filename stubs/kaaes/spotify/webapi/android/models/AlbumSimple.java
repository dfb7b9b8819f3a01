// Stand-in for the Spotify Web API wrapper's album model: only the name the app shows.
package kaaes.spotify.webapi.android.models;

public class AlbumSimple {
    public String name;
}
