/*
 * Player settings dialog with bitrate radio buttons, an enable checkbox, a logout button and three
 * search-field checkboxes, all initialised from the default SharedPreferences in onBindDialogView.
 * Every click goes through one listener. It updates the shared player model or the static fields
 * AmazingApplication.bSpotifyEnabled and SpotifyTracksActivity.searchType, then writes bitrate,
 * enable flag and search mask back to preferences together. Nothing is saved on close.
 * onBindDialogView must run before any click, because the listener compares the clicked view
 * against the widget fields it sets.
 */
package com.belnovio.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.belnovio.asdlite.AmazingApplication;
import com.belnovio.asdlite.R;
import com.belnovio.asdlite.SpotifyTracksActivity;
import com.belnovio.spotify.SpotifyPlayerModel;
import com.spotify.sdk.android.player.PlaybackBitrate;

public class SpotifyDialogPreference extends DialogPreference {
    public static final String SpotifyDialogPreferenceDialogPreference_KEY = "SpotifyDialogPreferenceDialogPreferenceKey";
    private SharedPreferences m_prefs;
    /**
     * The player model is shared with the application. The listener changes its bitrate or logs it
     * out, and binding reads its login state.
     */
    private SpotifyPlayerModel m_spotifyPlayerModel;
    private Button buttonLogout;
    private CheckBox checkboxEnable;

    private RadioButton radioButtonQualityLow;
    private RadioButton radioButtonQualityNormal;
    private RadioButton radioButtonQualityHigh;
    private CheckBox checkboxTitle;
    private CheckBox checkboxArtist;
    private CheckBox checkboxAlbum;

    public SpotifyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setPersistent(false); // This is to say that this value is NOT persisted into the
        // SharedPreferences object automatically on dialog close--your class will handle this externally.

        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // tarvitaan onClick-callbackissa
        AmazingApplication amazingApplication = (AmazingApplication) AmazingApplication.getContext();
        // The cast requires AmazingApplication.getContext() to return the AmazingApplication
        // instance; otherwise construction throws ClassCastException.
        m_spotifyPlayerModel = amazingApplication.m_spotifyPlayerModel;
    }

    private View.OnClickListener  myOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            // One editor is opened per click, and all three values are written whichever view was
            // clicked.
            SharedPreferences.Editor geted = m_prefs.edit();

            if(v == buttonLogout)
            {
                m_spotifyPlayerModel.Logout();
            }
            else if(v == checkboxEnable)
            {
                // Only the static flag changes here. It reaches preferences through the writes at
                // the end of this method.
                AmazingApplication.bSpotifyEnabled = ((CheckBox) v).isChecked();
            }
            else if(v == checkboxTitle)
            {
                if(((CheckBox) v).isChecked())
                {
                    // searchType is a bit mask. OR sets this checkbox's bit, and AND with the
                    // complement clears only that bit, leaving the others. For example, with TITLE
                    // and ARTIST set, unchecking title leaves only ARTIST.
                    SpotifyTracksActivity.searchType |= SpotifyTracksActivity.SearchType.TITLE.value;
                }
                else
                {
                    SpotifyTracksActivity.searchType &= ~(SpotifyTracksActivity.SearchType.TITLE.value);
                }
            }
            else if(v == checkboxAlbum)
            {
                if(((CheckBox) v).isChecked())
                {
                    SpotifyTracksActivity.searchType |= SpotifyTracksActivity.SearchType.ALBUM.value;
                }
                else
                {
                    SpotifyTracksActivity.searchType &= ~(SpotifyTracksActivity.SearchType.ALBUM.value);
                }
            }
            else if(v == checkboxArtist)
            {
                if(((CheckBox) v).isChecked())
                {
                    SpotifyTracksActivity.searchType |= SpotifyTracksActivity.SearchType.ARTIST.value;
                }
                else
                {
                    SpotifyTracksActivity.searchType &= ~(SpotifyTracksActivity.SearchType.ARTIST.value);
                }
            }
            else if(v == radioButtonQualityLow)
            {
                // The bitrate goes to the player model, and the value saved below is read back
                // from the model rather than from the radio buttons.
                m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_LOW);
            }
            else if(v == radioButtonQualityNormal)
            {
                m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_NORMAL);
            }
            else if(v == radioButtonQualityHigh)
            {
                m_spotifyPlayerModel.SetPlaybackBitrate(PlaybackBitrate.BITRATE_HIGH);
            }
            // Saved as the enum ordinal, which onBindDialogView compares with each constant's
            // ordinal. Reordering the PlaybackBitrate constants would change what a stored number
            // selects.
            geted.putInt("spotifyBitrate", m_spotifyPlayerModel.GetPlaybackBitrate().ordinal());

            // remember enabled/disabled state immediately

            geted.putBoolean("spotifySupportKey", AmazingApplication.bSpotifyEnabled);
            // The saved flag and mask come from the static fields, not from the checkboxes, so
            // they reflect whatever those fields hold at the moment of the click.
            geted.putInt("spotifySearchSetting", SpotifyTracksActivity.searchType);

            geted.apply();
        }
    };

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Ordinal 1 is used when no bitrate has been stored. A radio button is checked only if the
        // stored number equals its constant's ordinal.
        int spotifyBitrate = m_prefs.getInt("spotifyBitrate", 1);

        radioButtonQualityLow = (RadioButton) view.findViewById(R.id.radio_spt_quality_low);
        radioButtonQualityLow.setOnClickListener(myOnClickListener);
        radioButtonQualityLow.setChecked(spotifyBitrate == PlaybackBitrate.BITRATE_LOW.ordinal());

        radioButtonQualityNormal = (RadioButton) view.findViewById(R.id.radio_spt_quality_medium);
        radioButtonQualityNormal.setOnClickListener(myOnClickListener);
        radioButtonQualityNormal.setChecked(spotifyBitrate == PlaybackBitrate.BITRATE_NORMAL.ordinal());

        radioButtonQualityHigh = (RadioButton) view.findViewById(R.id.radio_spt_quality_high);
        radioButtonQualityHigh.setOnClickListener(myOnClickListener);
        radioButtonQualityHigh.setChecked(spotifyBitrate == PlaybackBitrate.BITRATE_HIGH.ordinal());

        checkboxEnable = (CheckBox) view.findViewById(R.id.checkboxEnableSpotify);
        checkboxEnable.setOnClickListener(myOnClickListener);
        // Defaults to enabled when nothing is stored. This sets only the checkbox, not
        // AmazingApplication.bSpotifyEnabled.
        boolean bEnabled = m_prefs.getBoolean("spotifySupportKey", true);
        checkboxEnable.setChecked(bEnabled);

        buttonLogout = (Button) view.findViewById(R.id.buttonLogout);
        buttonLogout.setOnClickListener(myOnClickListener);
        // Logout can be pressed only while the player model reports a login at bind time.
        buttonLogout.setEnabled(m_spotifyPlayerModel.IsLogedIn());

        // Falls back to SpotifyTracksActivity.defaultSearchType. Each checkbox below is ticked
        // when its bit is set in this mask.
        int lastSearchType = m_prefs.getInt("spotifySearchSetting", SpotifyTracksActivity.defaultSearchType);

        checkboxTitle = (CheckBox) view.findViewById(R.id.checkboxTitle);
        checkboxTitle.setOnClickListener(myOnClickListener);
        bEnabled = ((lastSearchType & SpotifyTracksActivity.SearchType.TITLE.value)!=0);
        checkboxTitle.setChecked(bEnabled);

        checkboxArtist = (CheckBox) view.findViewById(R.id.checkboxArtist);
        checkboxArtist.setOnClickListener(myOnClickListener);
        bEnabled = ((lastSearchType & SpotifyTracksActivity.SearchType.ARTIST.value)!=0);
        checkboxArtist.setChecked(bEnabled);

        checkboxAlbum = (CheckBox) view.findViewById(R.id.checkboxAlbum);
        checkboxAlbum.setOnClickListener(myOnClickListener);
        bEnabled = ((lastSearchType & SpotifyTracksActivity.SearchType.ALBUM.value)!=0);
        checkboxAlbum.setChecked(bEnabled);

    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Here we remove the negative button, so that we are left with a single "Ok" button.
        builder.setNegativeButton(null, null);
    }
}
