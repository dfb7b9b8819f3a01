/*
 * Equalizer screen that ties a master-volume slider and seven band sliders to the PlayerModel held
 * by the application object. onCreate sets each slider from the model's current gain before
 * attaching the shared listener. That listener turns slider progress into a linear gain, writes it
 * to the model and refreshes the matching dB label. The toggle switches the EQ in the model and
 * enables or disables the controls to match, and reset returns the bands and master volume to
 * unity gain. onDestroy writes the enable flag and all eight gains to preferences as text.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belnovio.jniglue.PlayerModel;
import com.belnovio.myjavalibrary.MyVerticalSeekBar;

import java.util.Locale;

@SuppressLint("DefaultLocale")
public class NewEQActivity extends Activity {
	
	private PlayerModel m_playerModel;
	private AmazingApplication m_amazingApplication;
	
	/**
	 * Slider N drives model band N-1, a mapping set both by the setupEQSlider calls and by the
	 * listener's if-chain, so the two must stay in step.
	 */
	private MyVerticalSeekBar seekBarVolume;
	private MyVerticalSeekBar seekBarEQ1;
	private MyVerticalSeekBar seekBarEQ2;
	private MyVerticalSeekBar seekBarEQ3;
	private MyVerticalSeekBar seekBarEQ4;
	private MyVerticalSeekBar seekBarEQ5;
	private MyVerticalSeekBar seekBarEQ6;
	private MyVerticalSeekBar seekBarEQ7;
	
	private TextView textViewVolDB;
	private TextView textViewEQ1;
	private TextView textViewEQ2;
	private TextView textViewEQ3;
	private TextView textViewEQ4;
	private TextView textViewEQ5;
	private TextView textViewEQ6;
	private TextView textViewEQ7;
	
	/**
	 * Slider travel spans -kDBRange to +kDBRange, that is -12 to +12 dB, with 0 dB at the
	 * midpoint.
	 */
	private final float kDBRange = 12.0f;
	/**
	 * The conversions treat progress 0..1000 as full travel, so progress 500 is 0 dB.
	 */
	private final float kSliderMaxValue = 1000.0f;
	private final float kSliderMinValue = 0.0f;
	
	/////////////////////////////////////////////////////////////////////
	// Helpers
	
    private MyVerticalSeekBar setupEQSlider(int whatEQ, int sliderID)
    {
    	MyVerticalSeekBar eqSlider = (MyVerticalSeekBar)findViewById(sliderID);
    	// The slider is positioned before the listener is attached, so this setProgress does not
    	// write the same value back into the model.
    	eqSlider.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(whatEQ)));
    	eqSlider.setOnSeekBarChangeListener(seekBarListener);
    	return eqSlider;
    }
    
    private TextView setupDBLabel(MyVerticalSeekBar seekBar, int textViewID)
    {
    	TextView textView = (TextView)findViewById(textViewID);
    	setDBLabel(textView, seekBar.getProgress());
    	return textView;
    }
    
    /**
     * Only the reset button and the sliders change state; the toggle stays enabled so the EQ can
     * be switched back on.
     */
    private void enableControls(boolean bEnable)
    {
		Button buttonEQReset = (Button)findViewById(R.id.buttonEQReset);
		buttonEQReset.setEnabled(bEnable);
		
		seekBarVolume.setEnabled(bEnable);
		seekBarEQ1.setEnabled(bEnable);
		seekBarEQ2.setEnabled(bEnable);
		seekBarEQ3.setEnabled(bEnable);
		seekBarEQ4.setEnabled(bEnable);
		seekBarEQ5.setEnabled(bEnable);
		seekBarEQ6.setEnabled(bEnable);
		seekBarEQ7.setEnabled(bEnable);
    }
    
    private void resetControls()
    {
   	 	// Unity gain is 0 dB, which LinearGainToSliderPosition maps to progress 500.
   	 	float gainVal = 1.0f;
   	 	
		for(int iWhatControl = 0; iWhatControl < PlayerModel.kNumEQ; ++iWhatControl)
			m_playerModel.SetEQGain(iWhatControl, gainVal);
		
		m_playerModel.SetEQMasterVolume(gainVal);
		
		// The listener is already attached here, so when the progress actually changes,
		// setProgress also fires it and the slider's gain is written back to the model.
		seekBarVolume.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQMasterVolume()));
    	setDBLabel(textViewVolDB, seekBarVolume.getProgress());
    	
    	seekBarEQ1.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(0)));
    	setDBLabel(textViewEQ1, seekBarEQ1.getProgress());
		
		seekBarEQ2.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(1)));
		setDBLabel(textViewEQ2, seekBarEQ2.getProgress());
		
		seekBarEQ3.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(2)));
		setDBLabel(textViewEQ3, seekBarEQ3.getProgress());
		
		seekBarEQ4.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(3)));
		setDBLabel(textViewEQ4, seekBarEQ4.getProgress());
		
		seekBarEQ5.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(4)));
		setDBLabel(textViewEQ5, seekBarEQ5.getProgress());
		
		seekBarEQ6.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(5)));
		setDBLabel(textViewEQ6, seekBarEQ6.getProgress());
		
		seekBarEQ7.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQGain(6)));
		setDBLabel(textViewEQ7, seekBarEQ7.getProgress());
		
    }
    
    /////////////////////////////////////////////////////////////////////
    // Lifecycle
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_eq_activity);
		
        m_amazingApplication = (AmazingApplication)getApplication();
        m_playerModel = m_amazingApplication.m_playerModel;
        
		seekBarVolume = (MyVerticalSeekBar)findViewById(R.id.seekBarEQVolume);
		seekBarVolume.setProgress((int)LinearGainToSliderPosition(m_playerModel.GetEQMasterVolume()));
		// The listener is attached after the initial setProgress, for the same reason as in
		// setupEQSlider.
		seekBarVolume.setOnSeekBarChangeListener(seekBarListener);
		textViewVolDB = setupDBLabel(seekBarVolume, R.id.textViewVolDB);
		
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
		
		ToggleButton buttonToggleEQ = (ToggleButton)findViewById(R.id.buttonToggleEQ);
		buttonToggleEQ.setChecked(m_playerModel.IsEQEnabled());
		
   	 	// The controls follow the model's flag rather than the button, so both start in the same
   	 	// state.
   	 	enableControls(m_playerModel.IsEQEnabled());
		
	}
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // The model's state at teardown is saved under fixed keys: a boolean for the enable flag
        // and Float.toString text for the master volume and each band.
        m_amazingApplication.storeBooleanForKeyInPrefs(m_playerModel.IsEQEnabled(), "EQEnabledKey");
   	 	
        String str = Float.toString(m_playerModel.GetEQMasterVolume());
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQVolumeKey");
        
        str = Float.toString(m_playerModel.GetEQGain(0));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ1Key");
        
        str = Float.toString(m_playerModel.GetEQGain(1));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ2Key");
        
        str = Float.toString(m_playerModel.GetEQGain(2));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ3Key");
        
        str = Float.toString(m_playerModel.GetEQGain(3));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ4Key");
        
        str = Float.toString(m_playerModel.GetEQGain(4));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ5Key");
        
        str = Float.toString(m_playerModel.GetEQGain(5));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ6Key");
        
        str = Float.toString(m_playerModel.GetEQGain(6));
        m_amazingApplication.storeStringForKeyInPrefs(str, "EQ7Key");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // The screen is kept awake while this activity is in front unless
        // AmazingApplication.bAllowSleep is set; onPause always clears the flag.
        View v = findViewById(android.R.id.content);
        if(v!=null)
	        v.setKeepScreenOn(!AmazingApplication.bAllowSleep);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        View v = findViewById(android.R.id.content);
        if(v!=null)
        	v.setKeepScreenOn(false);
    }
    
    /////////////////////////////////////////////////////////////////////
    // onClick handler for the toggle EQ and Reset buttons
    public void onButtonClicked(View view)
    {
    	if(view.getId() == R.id.buttonToggleEQ)
    	{
    		boolean on = ((ToggleButton) view).isChecked();
    		m_playerModel.EnableEQ(on);
    		// Controls are enabled from what the model reports after EnableEQ, not from the
    		// button's checked state.
    		enableControls(m_playerModel.IsEQEnabled());
    	}
    	else if(view.getId() == R.id.buttonEQReset)
    	{
    		resetControls();
    	}
    	
    }
    
    /////////////////////////////////////////////////////////////////////
    // Seek bar stuff
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener()
    {
       @Override
       public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
       {
          // This runs for user drags and programmatic setProgress alike, because fromUser is
          // ignored; bars are matched by reference. Example: progress 750 gives +6 dB, a gain of
          // about 1.995.
          float gainVal = SliderPositionToLinearGain(progress);
          
          if (seekBar == seekBarVolume)
          {
        	  setDBLabel(textViewVolDB, progress);
        	  m_playerModel.SetEQMasterVolume(gainVal);
          }
          else if(seekBar == seekBarEQ1)
    	  {
        	  setDBLabel(textViewEQ1, progress);
        	  m_playerModel.SetEQGain(0, gainVal);
    	  }
          else if(seekBar == seekBarEQ2)
          {
        	  setDBLabel(textViewEQ2, progress);
        	  m_playerModel.SetEQGain(1, gainVal);
    	  }
          else if(seekBar == seekBarEQ3)
          {
        	  setDBLabel(textViewEQ3, progress);
        	  m_playerModel.SetEQGain(2, gainVal);
    	  }
          else if(seekBar == seekBarEQ4)
          {
        	  setDBLabel(textViewEQ4, progress);
        	  m_playerModel.SetEQGain(3, gainVal);
    	  }
          else if(seekBar == seekBarEQ5)
          {
        	  setDBLabel(textViewEQ5, progress);
        	  m_playerModel.SetEQGain(4, gainVal);
    	  }
          else if(seekBar == seekBarEQ6)
          {
        	  setDBLabel(textViewEQ6, progress);
        	  m_playerModel.SetEQGain(5, gainVal);
    	  }
          else if(seekBar == seekBarEQ7)
          {
        	  setDBLabel(textViewEQ7, progress);
        	  m_playerModel.SetEQGain(6, gainVal);
    	  }
       }

       @Override
       public void onStartTrackingTouch(SeekBar seekBar) {}

       @Override
       public void onStopTrackingTouch(SeekBar seekBar) {}

    };
    
    /////////////////////////////////////////////////////////////////////
    // DSP functions
    private void setDBLabel(TextView label, float sliderVal)
    {
    	// The progress is converted to a gain and then to dB. Example: progress 250 gives pos
    	// -0.5, -6 dB and a gain of about 0.501, shown as "-6.0". Locale.US keeps '.' as the
    	// decimal separator on every device.
    	float gain = SliderPositionToLinearGain(sliderVal);
    	float dB = ConvertLinearTodB(gain);
    	label.setText(String.format(Locale.US, "%.1f", dB));
    }
    
    private float ConvertLinearTodB(float amp)
    {
    	// Gains at or below 1e-20, including zero and negatives, return -400 dB rather than
    	// passing them to log10; amp 2.0 gives about 6.02 dB.
    	return (amp <= 1e-20 ? (float)-400.0 :(float)(20.0 * Math.log10(amp)));
    }
    
    /**
     * exp(dB·ln10/20) equals 10^(dB/20), so -6 dB gives about 0.501 and +12 dB about 3.98.
     */
    private float ConvertdBToLinear(float amp_db)
    {
    	// Math.log(10)/20.0 = 0.115129255
    	return (float)Math.exp(0.115129255f * amp_db);
    }
    
    private float SliderPositionToLinearGain(float sliderPos)
    {
    	// Progress 0..1000 is mapped to -1..1 and scaled to dB: progress 1000 gives +12 dB (gain
    	// ≈3.98), and progress 0 gives -12 dB (gain ≈0.251).
    	float pos = (2.0f*sliderPos)-kSliderMaxValue;
    	pos /= kSliderMaxValue;
    	return ConvertdBToLinear(kDBRange*pos);
    }
    
    private float LinearGainToSliderPosition(float gain)
    {
    	// This is the inverse of SliderPositionToLinearGain: gain 2.0 gives 6.02 dB, then 0.502,
    	// then 1.502·500 ≈ 750.9, which callers truncate to 750. Gains beyond ±12 dB land outside
    	// 0..1000, and -400 dB maps to about -16167.
    	float sliderPos = ConvertLinearTodB(gain) / kDBRange;
    	return (float)(sliderPos + (1.0)) * (kSliderMaxValue/2.0f);
    }
    
	
}
