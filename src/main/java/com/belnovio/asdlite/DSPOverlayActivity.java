/*
 * Landscape-only screen with three sliders for the speed (time stretch), pitch and left/right mix
 * of the PlayerModel held by the application. Slider gestures arrive through the
 * MySeekBarInterface callbacks. Each one writes the slider position into the model, which converts
 * positions to values, and then refreshes the text labels. An "Update_Controls" local broadcast,
 * received only between onResume and onPause, and the reset button both read the values back from
 * the model into sliders and labels. A double tap puts the touched slider at its middle, and
 * releasing it keeps it there unless it was moved in between.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MyAndroidUtils;
import com.belnovio.myjavalibrary.MySeekBar;
import com.belnovio.myjavalibrary.MySeekBarInterface;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class DSPOverlayActivity extends Activity implements MySeekBarInterface
{
    private PlayerModel m_playerModel;

    private MySeekBar speedSlider;
    private MySeekBar pitchSlider;
    private MySeekBar mixSlider;

    private TextView textViewSpeed;
    private TextView textViewPitch;
    private TextView textViewMix;
    /**
     * Set by the repeat-down callback and cleared by down and move, so on release it tells whether
     * the gesture was a double tap with no drag.
     */
    boolean m_bDidDoubleTap = false;
    /**
     * Follows the pitch slider's precision mode: true at regular precision and false in fine
     * tuning. Snapping also needs the pitch range to be unlimited.
     */
    boolean m_bSnapToSemitones = true;

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the exact "Update_Controls" action refreshes the controls, matching the filter
            // it is registered with.
            if (intent.getAction().compareTo("Update_Controls") == 0)
            {
                updateSliders();
                updateDSPTextViews();
            }
        }
    };

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dsp_overlay);

        // finish() only schedules the close, so the rest of onCreate still runs and needs the
        // layout set above.
        if (MyAndroidUtils.orientationIsPortrait(this)) {
            finish();
        }

        // The application object must be an AmazingApplication; its model is shared with the rest
        // of the app rather than owned here.
        AmazingApplication app = (AmazingApplication)getApplication();
        m_playerModel = app.m_playerModel;

        // main sliders
        speedSlider = (MySeekBar)findViewById(R.id.speedSlider);
        // setMySeekBarDefault tells sliders apart by comparing with these fields, so each field
        // has to be assigned before its own call.
        setMySeekBarDefault(speedSlider);
        pitchSlider = (MySeekBar)findViewById(R.id.pitchSlider);
        setMySeekBarDefault(pitchSlider);
        mixSlider = (MySeekBar)findViewById(R.id.mixSlider);
        setMySeekBarDefault(mixSlider);
        // A mono file has no left/right balance, so the mix slider and its label are disabled.
        mixSlider.setEnabled( !m_playerModel.IsMonoFile() );

        // text views
        textViewSpeed = (TextView) findViewById(R.id.textViewSpeed);
        textViewPitch = (TextView) findViewById(R.id.textViewPitch);
        textViewMix = (TextView) findViewById(R.id.textViewMix);
        textViewMix.setEnabled(!m_playerModel.IsMonoFile());

        updateSliders();
        updateDSPTextViews();
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        View v = findViewById(android.R.id.content);
        if (v != null) {
            // Cleared again in onPause, so the screen is held on only while this activity is in
            // front.
            v.setKeepScreenOn(!AmazingApplication.bAllowSleep);
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,  new IntentFilter("Update_Controls"));
    }
    @Override
    protected void onPause() {
        super.onPause();

        View v = findViewById(android.R.id.content);
        if(v != null) {
            v.setKeepScreenOn(false);
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    public void onButtonClicked(View view) {
        int id = view.getId();

        if (id == R.id.buttonDSPReset) {
            // Stretch 1.0 is full speed (100 %), pitch 0 is no shift, and mix 0.5 gives Left 50
            // Right 50.
            m_playerModel.SetTimeStretch(1.0f);
            m_playerModel.SetPitch(0.0f);
            m_playerModel.SetMix(0.5f);

            updateSliders();
            updateDSPTextViews();
        }
    }

    /**
     * Nudge steps scale with the slider maximum: with a max of 240, mix nudges by 24, pitch by 10
     * and speed by 4.8.
     */
    private void setMySeekBarDefault(MySeekBar aSlider) {
        aSlider.SetDelegate(this);
        aSlider.m_bSmartSlider = true;
        aSlider.m_bTapAnywhere = AmazingApplication.bSliderTapAnywhere;
        aSlider.m_bAcceptDoubleTaps = true;
        aSlider.m_bUseMostProbableValue = true;
        aSlider.m_bNudgeValue = AmazingApplication.bSliderEnableNudgeValue;
        if (aSlider == mixSlider) {
            aSlider.m_TheNudgeValue = aSlider.getMax()/10;
        } else if (aSlider == pitchSlider) {
            aSlider.m_TheNudgeValue = aSlider.getMax()/24;
        } else if (aSlider == speedSlider) {
            aSlider.m_TheNudgeValue = aSlider.getMax()*0.02f;
        }
    }

    private void updateSliders()
    {
        // The limit flags select the narrower or wider range, so the same model value can map to
        // different positions.
        speedSlider.setProgress(m_playerModel.GetSliderPositionFromTimeStretch(AmazingApplication.bLimitSpeedRange));
        pitchSlider.setProgress(m_playerModel.GetSliderPositionFromPitch(AmazingApplication.bLimitPitchRange));
        mixSlider.setProgress(m_playerModel.GetSliderPositionFromMix());
    }

    private void updateDSPTextViews()
    {
        // Speed is shown as 100 divided by the stretch: 2.0 shows "50 % of full speed" and 0.5
        // shows "200 % of full speed".
        textViewSpeed.setText(String.format(Locale.getDefault(), "%.0f %% of full speed", 100.0f / m_playerModel.GetTimeStretch()));
        float fPitch = m_playerModel.GetPitch();
        // Without this, a value such as -0.004 would print as "-0.00".
        if (Math.abs(fPitch) < 0.01){
            fPitch = 0.0f; // Looks nicer
        }        
        // Locale.US keeps a period as the decimal mark whatever the device locale.
        textViewPitch.setText(String.format(Locale.US, "Pitch: %.2f semitones", fPitch));

        // The cast truncates: 0.25 gives "Left 75 Right 25", and 0.257 still gives 25.
        int nMix = (int)(m_playerModel.GetMix()*100);
        textViewMix.setText(String.format( Locale.getDefault(), "Mix: Left %d Right %d", (100-nMix), nMix));
    }

    // MySeekBarInterface
    public void onSeekBarActionMove(MySeekBar seekBar, float lastValue)
    {
        m_bDidDoubleTap = false;
        if (seekBar == speedSlider) {
            // The position is truncated to an int before the model converts it.
            m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, (int) lastValue, seekBar.getMax());
        }
        else if (seekBar == pitchSlider)
        {
            // Semitone snapping applies only with the unlimited pitch range and regular precision.
            boolean bIsSnapSemitones = (!AmazingApplication.bLimitPitchRange && m_bSnapToSemitones);
            m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, (int) lastValue, seekBar.getMax(), bIsSnapSemitones);
        }
        else if (seekBar == mixSlider) {
            m_playerModel.SetMixFromSliderPosition((int) lastValue, seekBar.getMax());
        }
        updateDSPTextViews();
    }

    public void onSeekBarActionDown(MySeekBar seekBar)
    {
        m_bDidDoubleTap = false;
        if (seekBar == speedSlider) {
            // A touch down sets the model from the slider's current progress, before any drag.
            m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, seekBar.getProgress(), seekBar.getMax());
        }
        else if (seekBar == pitchSlider)
        {
            boolean bIsSnapSemitones = (!AmazingApplication.bLimitPitchRange && m_bSnapToSemitones);
            m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, seekBar.getProgress(), seekBar.getMax(), bIsSnapSemitones);
        }
        else if (seekBar == mixSlider) {
            m_playerModel.SetMixFromSliderPosition( seekBar.getProgress(), seekBar.getMax());
        }
        updateDSPTextViews();
    }

    public void onSeekBarActionDownRepeat(MySeekBar seekBar)
    {
        m_bDidDoubleTap = true;
        // With a max of 240 the middle is 120.
        int aNewSliderPos = seekBar.getMax()/2;

        if (seekBar == speedSlider) {
            m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, aNewSliderPos, seekBar.getMax());
        }
        else if (seekBar == pitchSlider)
        {
            // The pitch reset here never snaps to semitones.
            m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, aNewSliderPos, seekBar.getMax(), false);
        }
        else if (seekBar == mixSlider) {
            m_playerModel.SetMixFromSliderPosition(aNewSliderPos, seekBar.getMax());
        }

        seekBar.setProgress(aNewSliderPos);
        updateDSPTextViews();
    }

    public void onSeekBarActionUp(MySeekBar seekBar, float lastValue)
    {
        int aNewSliderPos = seekBar.getMax()/2;
        // Only a release right after a double tap re-applies the middle; a release after a drag
        // keeps the dragged value. The flag is not cleared here but on the next down.
        if (seekBar == speedSlider && m_bDidDoubleTap) {
            // snap to the middle position
            m_playerModel.SetTimeStretchFromSliderPosition(AmazingApplication.bLimitSpeedRange, aNewSliderPos, seekBar.getMax());
            seekBar.setProgress(aNewSliderPos);
        }
        else if (seekBar == pitchSlider && m_bDidDoubleTap)
        {
            boolean bIsSnapSemitones = (!AmazingApplication.bLimitPitchRange && m_bSnapToSemitones);
            m_playerModel.SetPitchFromSliderPosition(AmazingApplication.bLimitPitchRange, aNewSliderPos, seekBar.getMax(), bIsSnapSemitones);
            seekBar.setProgress(aNewSliderPos);
        }
        else if (seekBar == mixSlider && m_bDidDoubleTap) {
            m_playerModel.SetMixFromSliderPosition(aNewSliderPos, seekBar.getMax());
            seekBar.setProgress(aNewSliderPos);
        }

        updateDSPTextViews();
    }

    /**
     * A cancelled gesture leaves the model at whatever the last move wrote.
     */
    public void onSeekBarActionCancel(MySeekBar seekBar) {

   }

    public void onSeekBarActionSetPrecision(MySeekBar seekBar, CURRENT_PRECISION precision) {
        if (seekBar == pitchSlider) {
            // Track fine tuning
            m_bSnapToSemitones = (precision == CURRENT_PRECISION.MSUIS_REGULAR_PRECISION);
        }
    }

}
