// Stand-in for the Spotify Web API wrapper's playlist model; href is
// "https://api.spotify.com/v1/users/<owner>/playlists/<id>".
package kaaes.spotify.webapi.android.models;

public class PlaylistSimple {
    public String id;
    public String name;
    public String href;
}
