// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android.models;

import java.util.List;

// Stand-in for the Spotify Web API wrapper's answer to a several-tracks request.
public class Tracks {
    public List<Track> tracks;
}
