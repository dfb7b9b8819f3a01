// Stand-in for the outside Spotify sign-in library (com.spotify.sdk.android.authentication), written from its callers' use.
package com.spotify.sdk.android.authentication;

/**
 * Stand-in for the Spotify sign-in result: a TOKEN with its lifetime in seconds, or an ERROR with
 * its message.
 */
public class AuthenticationResponse {

    public enum Type {
        TOKEN,
        ERROR,
    }

    private final Type mType;
    private final String mAccessToken;
    private final int mExpiresIn;
    private final String mError;

    AuthenticationResponse(Type type, String accessToken, int expiresIn, String error) {
        mType = type;
        mAccessToken = accessToken;
        mExpiresIn = expiresIn;
        mError = error;
    }

    public Type getType() {
        return mType;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public int getExpiresIn() {
        return mExpiresIn;
    }

    public String getError() {
        return mError;
    }
}
