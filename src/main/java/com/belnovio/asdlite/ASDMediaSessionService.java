/*
 * Keeps a MediaSession alive so that media buttons and transport controls become local broadcasts
 * inside the app. onCreate builds the session through configureMediaSession, which also stores the
 * application context that SendBroadcast needs. Play maps to one action string, while pause and
 * stop share another. The session sits in a static field, so it outlives this IntentService, whose
 * onHandleIntent does nothing.
 */
package com.belnovio.asdlite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

public final class ASDMediaSessionService extends IntentService {
    private static final String logtag = "ASD_app";

    /**
     * Shared by every instance; only configureMediaSession assigns it, and setPlaybackState
     * assumes it is already set.
     */
    private static MediaSession s_mediaSession;

    private Context mContext;

    private void setPlaybackState( int playbackState )
    {
        // Advertises play, pause, play/pause, stop and both skips, with unknown position and speed
        // 0 because no real playback position is tracked here.
        PlaybackState playbackstate = new PlaybackState.Builder()
                    .setActions( PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP |
                            PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS )
                    .setState( playbackState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0.f )
                .build();

        s_mediaSession.setPlaybackState( playbackstate );
    }

    private void configureMediaSession()
    {
        mContext = getApplicationContext();

        // The session field is static, so each onCreate replaces the session held by the class;
        // the replaced one is released first. The session outlives this service, which stops
        // once its empty work is done, so that media buttons keep reaching the app.
        if ( s_mediaSession != null )
            s_mediaSession.release();
        s_mediaSession = new MediaSession(this, "MyMediaSession" );
        s_mediaSession.setCallback( new MediaSession.Callback() {
            @Override
            public boolean onMediaButtonEvent( Intent mediaButtonIntent ) {
                KeyEvent event = mediaButtonIntent.getParcelableExtra( Intent.EXTRA_KEY_EVENT );
                if ( event != null ) {
                    event.getAction();
                }
                // The base implementation turns the key event into calls such as onPlay or onPause
                // below, so button presses still produce the broadcasts.
                return super.onMediaButtonEvent(mediaButtonIntent);
            }

            @Override
            public void onPause() {
                SendBroadcast( "Stop_Playback_Intent_String" );
                super.onPause();
            }

            @Override
            public void onPlay() {
                SendBroadcast( "Play_Stop_Playback_Intent_String" );
                super.onPlay();
            }

            @Override
            public void onStop() {
                SendBroadcast( "Stop_Playback_Intent_String" );
                super.onStop();
            }
        });

        s_mediaSession.setFlags( MediaSession.FLAG_HANDLES_MEDIA_BUTTONS |
                                 MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS );
        s_mediaSession.setActive( true );

        // Starts as paused, so the session first reports that nothing is playing.
        setPlaybackState( PlaybackState.STATE_PAUSED );
    }

    private void SendBroadcast( String actionString )
    {
        // local broadcast with the given action to notify the app's receivers
        Intent i = new Intent( actionString );
        // mContext is assigned in configureMediaSession before the callback is attached, so it is
        // set whenever a callback reaches this.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    public ASDMediaSessionService() { super( "ASDMediaSessionService" ); }

    @Override
    public void onCreate() {
        super.onCreate();

        configureMediaSession();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }
}
