// Stand-in for the outside Spotify sign-in library (com.spotify.sdk.android.authentication), written from its callers' use.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Spotify sign-in client: opens the stand-in LoginActivity for a result and reads
 * the response it returns.
 */
public class AuthenticationClient {

    public static void openLoginActivity(Activity contextActivity, int requestCode, AuthenticationRequest request) {
        // The request is dropped here; the library passes it on to its login screen.
        contextActivity.startActivityForResult(new Intent(contextActivity, LoginActivity.class), requestCode);
    }

    /**
     * RESULT_OK (LoginActivity always adds its extras) gives TOKEN; anything else (a cancelled
     * login) ERROR.
     */
    public static AuthenticationResponse getResponse(int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK) {
            return new AuthenticationResponse(AuthenticationResponse.Type.TOKEN,
                    intent.getStringExtra(LoginActivity.EXTRA_ACCESS_TOKEN),
                    intent.getIntExtra(LoginActivity.EXTRA_EXPIRES_IN, 0), null);
        }
        return new AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, "Login cancelled");
    }

    /**
     * The stand-in login keeps no browser session, so there are no cookies to clear.
     */
    public static void clearCookies(Context context) {
    }
}
