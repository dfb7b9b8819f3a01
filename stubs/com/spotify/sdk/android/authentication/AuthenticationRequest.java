// Stand-in for the outside Spotify sign-in library (com.spotify.sdk.android.authentication), written from its callers' use.
package com.spotify.sdk.android.authentication;

/**
 * Stand-in for the Spotify sign-in request: the stand-in LoginActivity signs in whatever it asks,
 * so it holds nothing.
 */
public class AuthenticationRequest {

    private AuthenticationRequest() {
    }

    public static class Builder {

        public Builder(String clientId, AuthenticationResponse.Type responseType, String redirectUri) {
        }

        public Builder setScopes(String[] scopes) {
            return this;
        }

        public AuthenticationRequest build() {
            return new AuthenticationRequest();
        }
    }
}
