/*
 * Runs the Spotify login flow and keeps its result in static state: the access token, when the
 * session expires, and roughly how many hours passed since the previous expiry.
 * AuthenticateAndLogin opens the login activity with REQUEST_CODE. The caller passes the activity
 * result to HandleResponse, which stores the token and asks the application's player model to
 * create its player. IsTokenValid compares the stored expiry with the clock. ForceReAuthentication
 * moves the expiry into the past and drops the cached track list, so the next check fails and
 * tracks are fetched again.
 */
package com.belnovio.spotify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belnovio.asdlite.AmazingApplication;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.spotify.sdk.android.authentication.AuthenticationClient;
import com.spotify.sdk.android.authentication.AuthenticationRequest;
import com.spotify.sdk.android.authentication.AuthenticationResponse;

import java.util.Locale;

public class SpotifyAuthentication {

    private static String logtag = "SpotifyAuthentication";

    public static String token = "";
    public static int hoursSinceLastTokenRefresh = 10000;
    /**
     * Starts at class load time, so IsTokenValid is false until a token arrives, and the first
     * HandleResponse measures hours from that moment.
     */
    private static long m_sessionExpirationTimeMS = System.currentTimeMillis();

    private static final String CLIENT_ID_FULL = "YOUR_SPOTIFY_CLIENT_ID_FULL";
    private static final String REDIRECT_URI_FULL = "asd-android-spotify://callback";
    private static final String CLIENT_SECRET_FULL = "YOUR_SPOTIFY_CLIENT_SECRET_FULL";

    private static final String CLIENT_ID_LITE = "YOUR_SPOTIFY_CLIENT_ID_LITE";
    private static final String REDIRECT_URI_LITE = "asdlite-android-spotify://callback";
    private static final String CLIENT_SECRET_LITE = "YOUR_SPOTIFY_CLIENT_SECRET_LITE";

    /**
     * The getters hand out the lite credentials and redirect URI; AuthenticateAndLogin uses the ID
     * and URI.
     */
    public static String GetClientSecret() {
        return CLIENT_SECRET_LITE;
    }

    public static String GetClientID() {
        return CLIENT_ID_LITE;
    }

    public static String GetRedirectUri() {
        return REDIRECT_URI_LITE;
    }

    // Request code passed to the login activity, returned together with the authentication result
    public static final int REQUEST_CODE = 1337;

    public static void clearCookies(Context context) {
        AuthenticationClient.clearCookies(context);
    }

    public static void AuthenticateAndLogin(Activity contextActivity) {
        Log.d(logtag, "AuthenticateAndLogin()");

        // Asks for an access token directly (implicit grant), with scopes to read the library,
        // private and collaborative playlists and the profile, and to stream.
        AuthenticationRequest.Builder builder = new AuthenticationRequest.Builder(GetClientID(), AuthenticationResponse.Type.TOKEN, GetRedirectUri());
        builder.setScopes(new String[]{"user-library-read", "playlist-read-private", "playlist-read-collaborative", "streaming", "user-read-private"});

        AuthenticationRequest request = builder.build();
        AuthenticationClient.openLoginActivity(contextActivity, REQUEST_CODE, request);
    }

    // Return true to start the player, false if there was a problem with the authentication
    public static boolean HandleResponse(Activity activity, int resultCode, Intent intent, StringBuilder textToReturn) {
        boolean success;

        AuthenticationResponse response = AuthenticationClient.getResponse(resultCode, intent);
        if (response.getType() == AuthenticationResponse.Type.TOKEN) {
            // Time since the previous expiry, truncated to whole hours: e.g. a session that
            // expired 150 minutes ago gives 2, and one still 30 minutes from expiring gives 0.
            long timeDiffMS = System.currentTimeMillis() - m_sessionExpirationTimeMS;
            hoursSinceLastTokenRefresh = (int) (timeDiffMS / (60 * 60 * 1000 /*millisec in hour*/));

            Log.d(logtag, "HandleResponse() hoursSinceLastTokenRefresh " + hoursSinceLastTokenRefresh);

            token = response.getAccessToken();
            int expiresInSec = response.getExpiresIn();
            // E.g. an expiresIn of 3600 puts the expiry one hour from now.
            m_sessionExpirationTimeMS = System.currentTimeMillis() + expiresInSec * 1000;

            AmazingApplication amazingApplication = (AmazingApplication) activity.getApplication();
            amazingApplication.m_spotifyPlayerModel.CreatePlayerIfNeeded();

            success = true;
        }
        else if (response.getType() == AuthenticationResponse.Type.ERROR) {
            if (!MyAndroidUtils.isConnectedToInternet(activity)) {
                textToReturn.append("Device doesn't seem to be connected to internet.");
            } else {
                textToReturn.append(response.getError());
            }
            success = false;
        }
        else {
            // Any other response type fails without adding any text to textToReturn.
            success = false;
        }
        return success;
    }

    public static void ForceReAuthentication() {
        Log.d(logtag, "ForceReAuthentication()");
        // One second in the past makes secondsLeft in IsTokenValid negative, so it returns false.
        m_sessionExpirationTimeMS = System.currentTimeMillis() - 1000;
        hoursSinceLastTokenRefresh = 10000;
        AmazingApplication.allSpotifyTracks = null;
    }

    public static boolean IsTokenValid() {
        boolean bIsValid = false;
        long currentTimeMS = System.currentTimeMillis();

        // Integer division: less than a full second left counts as expired.
        long secondsLeft = (m_sessionExpirationTimeMS - currentTimeMS) / 1000;
        if (secondsLeft > 0) {
            bIsValid = true;
        }

        Log.d(logtag, "IsTokenValid() bIsValid " + bIsValid);
        if (bIsValid) {
            long mins = secondsLeft / 60;
            long secs = secondsLeft % 60;
            // E.g. 125 seconds left is logged as " 2:05".
            Log.d(logtag, "Time left: " + String.format(Locale.getDefault(), " %d:%02d", mins, secs));
        }

        return bIsValid;
    }
}
