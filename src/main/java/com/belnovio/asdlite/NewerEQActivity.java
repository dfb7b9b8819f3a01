/*
 * Shows a master volume slider and seven equalizer band sliders, each paired with a dB label, and
 * keeps them in step with the shared PlayerModel held by AmazingApplication. onCreate reads the
 * current model gains into slider positions and attaches one shared listener that writes each
 * slider's position back into the model as linear gain. The EQ toggle and reset button act through
 * onButtonClicked, and onDestroy saves the enabled flag and all eight gains to preferences as
 * strings. Slider positions, linear gains and dB values are converted by the helpers at the
 * bottom, which map positions 0..1000 onto -12..+12 dB.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnovio.jniglue.PlayerModel;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class NewerEQActivity extends Activity {
	/**
	 * Half the dB span of a slider: position 0 maps to -12 dB, 1000 to +12 dB, and the midpoint
	 * 500 to 0 dB (gain 1.0).
	 */
	private final float kDBRange = 12.0f;
	private final float kSliderMaxValue = 1000.0f;
	private final float kSliderMinValue = 0.0f;
	
    private AmazingApplication m_amazingApplication;
    /**
     * Shared with the rest of the application, so gains set here take effect there and persist
     * after this activity closes.
     */
    private PlayerModel m_playerModel;

	private SeekBar seekBarVolume;
	private TextView textViewVolDB;
	private SeekBar seekBarEQ1;
	private TextView textViewEQ1;
	private SeekBar seekBarEQ2;
	private TextView textViewEQ2;
	private SeekBar seekBarEQ3;
	private TextView textViewEQ3;
	private SeekBar seekBarEQ4;
	private TextView textViewEQ4;
	private SeekBar seekBarEQ5;
	private TextView textViewEQ5;
	private SeekBar seekBarEQ6;
	private TextView textViewEQ6;
	private SeekBar seekBarEQ7;
	private TextView textViewEQ7;

	/**
	 * The model gain is converted to a slider position and cast to int, which truncates. The
	 * position is set before the listener is attached, so this initial setProgress does not write
	 * a value back into the model.
	 */
	private SeekBar setupEQSlider(int whatEQ, int sliderID) {
		SeekBar eqSlider = (SeekBar) this.findViewById(sliderID);
		eqSlider.setProgress(
			(int)LinearGainToSliderPosition(
				m_playerModel.GetEQGain(
					whatEQ
				)
			)
		);
		eqSlider.setOnSeekBarChangeListener(seekBarListener);
		return eqSlider;
	}

	/**
	 * Must run after the slider's progress is set, since the label text is computed from that
	 * progress.
	 */
	private TextView setupDBLabel(SeekBar seekBar, int textViewID) {
		TextView textView = (TextView) this.findViewById(textViewID);
		setDBLabel(textView, seekBar.getProgress());
		return textView;
	}
	
	/**
	 * Called with the model's enabled state so that the sliders and reset button are only usable
	 * while the EQ is on.
	 */
	private void enableControls(boolean bEnable) {
	    // --------------------------------------------------------------
	    // reset button
	    Button buttonEQReset = (Button) this.findViewById(R.id.buttonEQReset);
		buttonEQReset.setEnabled(bEnable);

	    // --------------------------------------------------------------
	    // enable/disable faders
		seekBarVolume.setEnabled(bEnable);
		seekBarEQ1.setEnabled(bEnable);
		seekBarEQ2.setEnabled(bEnable);
		seekBarEQ3.setEnabled(bEnable);
		seekBarEQ4.setEnabled(bEnable);
		seekBarEQ5.setEnabled(bEnable);
		seekBarEQ6.setEnabled(bEnable);
		seekBarEQ7.setEnabled(bEnable);
	}
	
	/**
	 * The model is reset first, then each slider is read back from it; gain 1.0 gives 0 dB, which
	 * maps to position 500.
	 */
	private void resetControls() {
		for (
			int iWhatControl = 0; 
			iWhatControl < PlayerModel.kNumEQ; 
			iWhatControl++
		) {
			m_playerModel.SetEQGain(iWhatControl, 1.0f);
		}
		m_playerModel.SetEQMasterVolume(1.0f);

		// The listener is attached by now, so a changed position also triggers onProgressChanged,
		// which sets the model gain again from the slider value.
		seekBarVolume.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQMasterVolume()
			)
		);
		// The label is set explicitly because an unchanged position does not fire the listener.
		setDBLabel(
			textViewVolDB,
			seekBarVolume.getProgress()
		);

		seekBarEQ1.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(0)
			)
		);
		setDBLabel(
			textViewEQ1,
			seekBarEQ1.getProgress()
		);

		seekBarEQ2.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(1)
			)
		);
		setDBLabel(
			textViewEQ2,
			seekBarEQ2.getProgress()
		);
		
		seekBarEQ3.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(2)
			)
		);
		setDBLabel(
			textViewEQ3,
			seekBarEQ3.getProgress()
		);
		
		seekBarEQ4.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(3)
			)
		);
		setDBLabel(
			textViewEQ4,
			seekBarEQ4.getProgress()
		);
		
		seekBarEQ5.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(4)
			)
		);
		setDBLabel(
			textViewEQ5,
			seekBarEQ5.getProgress()
		);
		
		seekBarEQ6.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(5)
			)
		);
		setDBLabel(
			textViewEQ6,
			seekBarEQ6.getProgress()
		);
		
		seekBarEQ7.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQGain(6)
			)
		);
		setDBLabel(
			textViewEQ7,
			seekBarEQ7.getProgress()
		);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.newer_eq_activity);
     
        // --------------------------------------------------------------
        // Make local reference to the current state of the player
        m_amazingApplication = (AmazingApplication) this.getApplication();
        m_playerModel = m_amazingApplication.m_playerModel;
        
        // --------------------------------------------------------------
        // Get Master Volume Slider and associated text label
        seekBarVolume = (SeekBar) this.findViewById(R.id.seekBarEQVolume);
        // As in setupEQSlider, the progress is set before the listener so that startup does not
        // feed a truncated value back into the model.
        seekBarVolume.setProgress(
			(int) LinearGainToSliderPosition(
				m_playerModel.GetEQMasterVolume()
			)
		);
        seekBarVolume.setOnSeekBarChangeListener(seekBarListener);
        textViewVolDB = setupDBLabel(seekBarVolume, R.id.textViewVolDB);
        
        // --------------------------------------------------------------
        // Get EQ Sliders and their associated text labels
        seekBarEQ1 = setupEQSlider(0, R.id.seekBarEQ1);
        textViewEQ1 = setupDBLabel(seekBarEQ1, R.id.textViewEQ1DB);
        
        seekBarEQ2 = setupEQSlider(1, R.id.seekBarEQ2);
        textViewEQ2 = setupDBLabel(seekBarEQ2, R.id.textViewEQ2DB);
        
        seekBarEQ3 = setupEQSlider(2, R.id.seekBarEQ3);
        textViewEQ3 = setupDBLabel(seekBarEQ3, R.id.textViewEQ3DB);
        
        seekBarEQ4 = setupEQSlider(3, R.id.seekBarEQ4);
        textViewEQ4 = setupDBLabel(seekBarEQ4, R.id.textViewEQ4DB);
        
        seekBarEQ5 = setupEQSlider(4, R.id.seekBarEQ5);
        textViewEQ5 = setupDBLabel(seekBarEQ5, R.id.textViewEQ5DB);
        
        seekBarEQ6 = setupEQSlider(5, R.id.seekBarEQ6);
        textViewEQ6 = setupDBLabel(seekBarEQ6, R.id.textViewEQ6DB);

        seekBarEQ7 = setupEQSlider(6, R.id.seekBarEQ7);
        textViewEQ7 = setupDBLabel(seekBarEQ7, R.id.textViewEQ7DB);
        
        // --------------------------------------------------------------
        // Get EQ toggle button and set its state to reflect that of the
        // EQ Engine; enable/disable EQ sliders to reflect state.
        ToggleButton buttonToggleEQ = (ToggleButton)this.findViewById(
			R.id.buttonToggleEQ
		);
        // The toggle and control states come from the model, not from saved preferences, so they
        // match what the engine is doing now.
        buttonToggleEQ.setChecked(m_playerModel.IsEQEnabled());
        enableControls(m_playerModel.IsEQEnabled());
    }
    
    /**
     * Writes each value under its own key as text produced by Float.toString, for example gain 1.0
     * is stored as "1.0".
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_amazingApplication.storeBooleanForKeyInPrefs(
			m_playerModel.IsEQEnabled(), 
			"EQEnabledKey"
		);

        String value = Float.toString(m_playerModel.GetEQMasterVolume());
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQVolumeKey");
        
        value = Float.toString(m_playerModel.GetEQGain(0));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ1Key");
        
        value = Float.toString(m_playerModel.GetEQGain(1));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ2Key");
        
        value = Float.toString(m_playerModel.GetEQGain(2));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ3Key");
        
        value = Float.toString(m_playerModel.GetEQGain(3));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ4Key");
        
        value = Float.toString(m_playerModel.GetEQGain(4));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ5Key");
        
        value = Float.toString(m_playerModel.GetEQGain(5));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ6Key");
        
        value = Float.toString(m_playerModel.GetEQGain(6));
        m_amazingApplication.storeStringForKeyInPrefs(value, "EQ7Key");
    }
    
	/**
	 * Keeps the screen on while this activity is visible unless the application allows sleep.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		View mainView = this.findViewById(android.R.id.content);
		if (mainView != null) {
			mainView.setKeepScreenOn(! AmazingApplication.bAllowSleep);
		}
	}
	
	/**
	 * Always clears the flag when leaving, so the screen is never held on while the activity is in
	 * the background.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		View mainView = this.findViewById(android.R.id.content);
		if (mainView != null) {
			mainView.setKeepScreenOn(false);
		}
	}
	
	/**
	 * The toggle enables or disables the EQ engine, and the reset button restores unity gain on
	 * every band and on the master volume.
	 */
	public void onButtonClicked(View v) {
		if (v.getId() == R.id.buttonToggleEQ) {
			boolean on = ((ToggleButton) v).isChecked();
			m_playerModel.EnableEQ(on);
			// Reads the state back from the model instead of using the toggle's value, so the
			// controls follow whatever the model actually accepted.
			enableControls(m_playerModel.IsEQEnabled());
		} else if (v.getId() == R.id.buttonEQReset) {
			resetControls();
		}
	}

	/**
	 * One listener serves all eight sliders and tells them apart by reference. Sliders that match
	 * none of the fields are ignored.
	 */
	private OnSeekBarChangeListener seekBarListener = 
		new OnSeekBarChangeListener() {

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(
			SeekBar seekBar, 
			int progress, 
			boolean fromUser
		) {
			// Runs for programmatic changes as well as drags. For example, progress 750 gives pos
			// 0.5, which is +6 dB, or a gain of about 2.0.
			float gainVal = SliderPositionToLinearGain(progress);
			if (seekBar == seekBarVolume) {
				setDBLabel(textViewVolDB, progress);
				m_playerModel.SetEQMasterVolume(gainVal);
			} else if (seekBar == seekBarEQ1) {
				setDBLabel(textViewEQ1, progress);
				m_playerModel.SetEQGain(0, gainVal);
			} else if (seekBar == seekBarEQ2) {
				setDBLabel(textViewEQ2, progress);
				m_playerModel.SetEQGain(1, gainVal);
			} else if (seekBar == seekBarEQ3) {
				setDBLabel(textViewEQ3, progress);
				m_playerModel.SetEQGain(2, gainVal);
			} else if (seekBar == seekBarEQ4) {
				setDBLabel(textViewEQ4, progress);
				m_playerModel.SetEQGain(3, gainVal);
			} else if (seekBar == seekBarEQ5) {
				setDBLabel(textViewEQ5, progress);
				m_playerModel.SetEQGain(4, gainVal);
			} else if (seekBar == seekBarEQ6) {
				setDBLabel(textViewEQ6, progress);
				m_playerModel.SetEQGain(5, gainVal);
			} else if (seekBar == seekBarEQ7) {
				setDBLabel(textViewEQ7, progress);
				m_playerModel.SetEQGain(6, gainVal);
			}
		}
	};

	private void setDBLabel(TextView label, float sliderVal) {
		float gain = SliderPositionToLinearGain(sliderVal);
		float dB = ConvertLinearTodB(gain);
		// Locale.US keeps a '.' as the decimal separator whatever the device locale is; for
		// example, position 0 shows "-12.0".
		label.setText(String.format(Locale.US,"%.1f", dB));
	}

	// --------------------------------------------------------------
	// simple scale conversions
	private float ConvertLinearTodB(float amp) {
		// Gains at or below 1e-20, including zero and negatives, return a fixed -400 dB floor
		// instead of the -infinity or NaN that log10 would give.
		if (amp <= 1E-20) {
			return -400.0f;
		}
		return (float) (20.0 * Math.log10(amp));
	}
	
	/**
	 * Computes exp(dB * ln10 / 20), which equals 10^(dB/20); for example, -12 dB gives about 0.251
	 * and 0 dB gives exactly 1.0.
	 */
	private float ConvertdBToLinear(float amp_db) {
		// ln(10) / 20
		final float kLn10Over20 = 0.115129255f;
		return (float) Math.exp(kLn10Over20 * amp_db);
	}

	// --------------------------------------------------------------
	// conversions from dB gain to slider values and back
	private float SliderPositionToLinearGain(float sliderPos) {
		// map slider range 0..max onto -1..1
		float pos = 2.0f * sliderPos - kSliderMaxValue;
		// With max 1000, position 0 gives pos -1, 500 gives 0 and 1000 gives +1, which is then
		// scaled to ±12 dB.
		pos /= kSliderMaxValue;
		return ConvertdBToLinear(kDBRange * pos);
	}

	/**
	 * This inverts SliderPositionToLinearGain. Gain 1.0 is 0 dB, so (1 + 0) * 500 = 500. Gains
	 * outside about 0.251..3.98 land outside 0..1000, and a zero gain (-400 dB) yields roughly
	 * -16167.
	 */
	private float LinearGainToSliderPosition(float gain) {
		float sliderPos = ConvertLinearTodB(gain) / kDBRange;
		return (float) (1.0 + sliderPos) * (kSliderMaxValue / 2);
	}
}
