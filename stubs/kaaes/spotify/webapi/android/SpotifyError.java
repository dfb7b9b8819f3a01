// Stand-in for the outside Spotify Web API wrapper (kaaes.spotify.webapi.android), written from its callers' use.
package kaaes.spotify.webapi.android;

import kaaes.spotify.webapi.android.models.ErrorDetails;

/**
 * Stand-in for the Spotify Web API wrapper's error: thrown by the blocking calls, handed to
 * SpotifyCallback.failure by the callback ones.
 */
public class SpotifyError extends RuntimeException {

    private final ErrorDetails mErrorDetails;

    SpotifyError(int status, String message) {
        super(status + " " + message);
        mErrorDetails = new ErrorDetails();
        mErrorDetails.status = status;
    }

    public ErrorDetails getErrorDetails() {
        return mErrorDetails;
    }
}
