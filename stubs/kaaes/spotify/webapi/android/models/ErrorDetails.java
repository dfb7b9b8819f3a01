// Stand-in for the Spotify Web API wrapper's error body: the HTTP status.
package kaaes.spotify.webapi.android.models;

/**
 * Only the status; the wrapper's ErrorDetails also has the message.
 */
public class ErrorDetails {
    public int status;
}
