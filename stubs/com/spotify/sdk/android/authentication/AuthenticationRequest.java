// Stand-in for the outside Spotify sign-in library (com.spotify.sdk.android.authentication), written from its callers' use.
package com.spotify.sdk.android.authentication;

/**
 * Stand-in for the Spotify sign-in request: holds what the builder was given; the stand-in
 * LoginActivity signs in whatever it asks.
 */
public class AuthenticationRequest {

    private final String mClientId;
    private final AuthenticationResponse.Type mResponseType;
    private final String mRedirectUri;
    private final String[] mScopes;

    private AuthenticationRequest(Builder builder) {
        mClientId = builder.mClientId;
        mResponseType = builder.mResponseType;
        mRedirectUri = builder.mRedirectUri;
        mScopes = builder.mScopes;
    }

    public static class Builder {
        private final String mClientId;
        private final AuthenticationResponse.Type mResponseType;
        private final String mRedirectUri;
        private String[] mScopes;

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
            mClientId = clientId;
            mResponseType = responseType;
            mRedirectUri = redirectUri;
        }

        public Builder setScopes(String[] scopes) {
            mScopes = scopes;
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest(this);
        }
    }
}
