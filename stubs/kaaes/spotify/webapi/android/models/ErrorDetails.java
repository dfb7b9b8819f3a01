// Stand-in for the Spotify Web API wrapper's error body: HTTP status and message.
package kaaes.spotify.webapi.android.models;

public class ErrorDetails {
    public int status;
    public String message;
}
