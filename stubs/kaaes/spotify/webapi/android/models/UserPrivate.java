// Stand-in for the Spotify Web API wrapper's current-user model.
package kaaes.spotify.webapi.android.models;

public class UserPrivate {
    public String id;
    public String country;
}
