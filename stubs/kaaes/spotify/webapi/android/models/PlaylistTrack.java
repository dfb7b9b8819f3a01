// Stand-in for the Spotify Web API wrapper's playlist entry.
package kaaes.spotify.webapi.android.models;

public class PlaylistTrack {
    public Track track;
    public Boolean is_local;
}
