// Stand-in for the Spotify Web API wrapper's saved-track entry.
package kaaes.spotify.webapi.android.models;

public class SavedTrack {
    public Track track;
}
