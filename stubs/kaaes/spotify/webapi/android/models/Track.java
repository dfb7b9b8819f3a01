// Stand-in for the Spotify Web API wrapper's track model, filled from the stand-in account's JSON.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
    public String id;
    public String name;
    public String uri;
    public long duration_ms;
    public List<ArtistSimple> artists;
    public AlbumSimple album;
    public Boolean is_playable;
}
