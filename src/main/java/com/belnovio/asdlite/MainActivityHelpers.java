/*
 * Turns the player model's mix, pitch, time-stretch and position values into display and spoken
 * strings, and offers a dialog that leads to the app's system settings page when file permission
 * is missing. Each formatter reads the PlayerModel passed to the constructor at call time, so
 * every string reflects the model's current state.
 */
package com.belnovio.asdlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.belnovio.jniglue.PlayerModel;

import java.util.Locale;

public class MainActivityHelpers {
    private static final String logtag = "ASD_app";

    private final PlayerModel m_playerModel;

    public
    void
    ShowSystemAppSettings( Activity activity )
    {
        // YES opens this app's details page in system settings as a new task; NO only closes the
        // dialog.
        AlertDialog dialog = new AlertDialog.Builder( activity )
                .setTitle( "No permission for opening files!" )
                .setMessage( "Do you want to open System Settings to be able to change permissions?" )
                .setPositiveButton( "YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        Intent i = new Intent(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse( "package:" + activity.getPackageName() ) );
                        i.addCategory( Intent.CATEGORY_DEFAULT);
                        i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                        activity.startActivity( i );
                    }
                }) .setNegativeButton( "NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                } ).create();

        // Any exception from show() is logged and dropped rather than passed to the caller.
        try {
            dialog.show();
        }
        catch( Exception e ) {
            Log.e(logtag, "ShowSystemAppSettings throwed an exception" );
        }
    }

    public MainActivityHelpers( PlayerModel model )
    {
        m_playerModel = model;
    }

    public String formatMixStringForAnnouncement()
    {
        // The mix is scaled to a whole percentage by truncation: 0.305 gives 30, announced as Left
        // 70 Right 30.
        int mix = (int) ( m_playerModel.GetMix() * 100 );

        return String.format( Locale.getDefault(), "Left %d Right %d", 100 - mix, mix );
    }

    public String formatMixString()
    {
        // Uses the same truncation in compact form: 0.25 gives 75/25.
        int mix = (int) ( m_playerModel.GetMix() * 100 );

        return String.format( Locale.getDefault(), "%d/%d", 100 - mix, mix );
    }

    public String formatPitchString()
    {
        float pitch = m_playerModel.GetPitch();
        // Values within 0.01 of zero are forced to 0, so -0.004 prints 0.00 rather than -0.00;
        // Locale.US keeps a dot as the decimal separator.
        if ( Math.abs( pitch ) < 0.01 )
            pitch = 0;

        return String.format( Locale.US, "%.2f", pitch );
    }

    public String formatSpeedString()
    {
        float timestretch = m_playerModel.GetTimeStretch();
        // Speed is the inverse of the stretch factor as a percentage: stretch 0.8 gives 125 % and
        // stretch 2 gives 50 %.
        return String.format( Locale.getDefault(), "%.0f %%", 100.0f / timestretch );
    }

    public String formatTimeString( float position, boolean loopOverride, boolean countdown, boolean preciseTime )
    {
        // position is a fraction of the track; with no open track the total is 0, so every time
        // formats as zero.
        float totalPlayingTime = m_playerModel.IsOpen() ? m_playerModel.GetTotalPlayingTime() : 0;

        float currentTime = totalPlayingTime * position;
        float remainingTime = totalPlayingTime - currentTime;

        if( loopOverride && m_playerModel.GetLoopOn() )
        {
            float startPosition = m_playerModel.GetStartPosition();
            float endPosition = m_playerModel.GetEndPosition();

            // With the override and looping both on, position becomes a fraction of the loop:
            // start 0.2, end 0.6, position 0.5 and a 100 s total give 40 s current and 20 s
            // remaining.
            currentTime =  ( startPosition + ( endPosition - startPosition ) * position )  * totalPlayingTime;
            remainingTime = ( endPosition ) * totalPlayingTime - currentTime;
        }

        if ( countdown )
        {
            int rt_seconds = (int)remainingTime;
            int rt_minutes = rt_seconds / 60;
            rt_seconds = rt_seconds % 60;
            int rt_hours = rt_minutes / 60;

            // Exactly zero remaining prints " 0:00", with a space instead of a minus. An hour or
            // more switches to hours.minutes, so 3725 s gives "-1.02".
            if ( rt_hours == 0 && rt_minutes == 0 && rt_seconds == 0)
                return String.format( Locale.getDefault(), " %d:%02d", rt_minutes, rt_seconds );
            else if ( rt_hours >= 1 ) {
                rt_minutes = rt_minutes % 60;
                return String.format( Locale.getDefault(), "-%d.%02d", rt_hours, rt_minutes );
            } else
                return String.format( Locale.getDefault(), "-%d:%02d", rt_minutes, rt_seconds );
        }
        else {
            int ct_seconds = (int) currentTime;
            int ct_minutes = ct_seconds / 60;
            int ct_hours = ct_minutes / 60;

            ct_seconds = ct_seconds % 60;
            // The fractional second in milliseconds is used only by the precise format: 75.25 s
            // gives "1:15:250" there and "1:15" otherwise.
            int milliseconds = (int) ( ( currentTime - (int)currentTime ) * 1000 );

            if( !preciseTime )
            {
                if ( ct_hours >= 1 ) {
                    ct_minutes = ct_minutes % 60;
                    return String.format( Locale.getDefault(), "%d.%02d", ct_hours, ct_minutes );
                } else
                    return String.format( Locale.getDefault(), "%d:%02d", ct_minutes, ct_seconds );
            }
            else {
                if ( ct_hours >= 1 ) {
                    ct_minutes = ct_minutes % 60;
                    return String.format( Locale.getDefault(), "%d.%02d:%02d:%03d", ct_hours, ct_minutes, ct_seconds, milliseconds );
                } else
                    return String.format( Locale.getDefault(), "%d:%02d:%03d", ct_minutes, ct_seconds, milliseconds );
            }
        }
    }
}
