// Stand-in for the outside Spotify sign-in library (com.spotify.sdk.android.authentication), written from its callers' use.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Stand-in for the Spotify login screen: shows nothing and at once returns RESULT_OK with a fresh
 * random access token valid for 3600 s.
 */
public class LoginActivity extends Activity {

    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_EXPIRES_IN = "expires_in";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        result.putExtra(EXTRA_ACCESS_TOKEN, UUID.randomUUID().toString().replace("-", ""));
        result.putExtra(EXTRA_EXPIRES_IN, 3600);
        setResult(RESULT_OK, result);
        finish();
    }
}
