package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.belnovio.jniglue.PlayerModel;

public class PrefsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private SharedPreferences m_prefs;
	private PlayerModel m_playerModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       
        addPreferencesFromResource(R.xml.prefs);
        
        // Get the player model
        AmazingApplication amazingApplication = (AmazingApplication) getApplication();
        m_playerModel = amazingApplication.m_playerModel;
        
		// If audio is being played and is a spotify track, then tell the user in the category title
        if (m_playerModel.IsSpotifyTrack() && m_playerModel.IsPlaying()) {
        	// The title is changed only when a Spotify track is both the current track and
        	// playing.
        	PreferenceCategory prefCat = (PreferenceCategory) findPreference("MyPrefsAudioProcessingTitle");
        	prefCat.setTitle("Audio Processing (Stop playback to edit)");
        }
        
        m_prefs = PreferenceManager.getDefaultSharedPreferences(this);
        
		// Setup a callback when any of the values are changed
		m_prefs.registerOnSharedPreferenceChangeListener(this);
        
		// Initialize checkboxes from the player model's bypass state
        CheckBoxPreference enabledCheckBox = (CheckBoxPreference) findPreference("audioProcessingEnabledKey");
        // The checkbox means "processing enabled", the inverse of the player's bypass flag.
        enabledCheckBox.setChecked(!m_playerModel.GetBypass());
        
        CheckBoxPreference stereoCheckBox = (CheckBoxPreference) findPreference("stereoProcessingEnabledKey");
        stereoCheckBox.setChecked(m_playerModel.IsStereoProcessing());
        // Stereo, quality and the change-at-new-loop dialogs are only editable while processing is
        // not bypassed. onSharedPreferenceChanged keeps the same rule when the enabled checkbox
        // changes.
        stereoCheckBox.setEnabled(!m_playerModel.GetBypass());

		// Set audio processing quality ListPreference's summary
		ListPreference qualityLP = (ListPreference)findPreference("audioProcessingQualityKey");
		CharSequence currText = qualityLP.getEntry();
		// getEntry returns the label of the stored value, so the summary shows the human-readable
		// choice rather than the raw stored string.
		qualityLP.setSummary(currText);
		qualityLP.setEnabled(!m_playerModel.GetBypass());
        
		// Fix implementation of the file picker summary in the prefs each time the activity is started
		ListPreference pickerLP = (ListPreference)findPreference("filePickerKey");
		currText = pickerLP.getEntry();
		pickerLP.setSummary(currText);

		// Fix implementation of the delay playback picker summary in the prefs each time the activity is started
		ListPreference delayPickerLP = (ListPreference)findPreference("delayPlaybackPickerKey");
		currText = delayPickerLP.getEntry();
		delayPickerLP.setSummary(currText);	
		
		// Fix implementation of the loop picker summary in the prefs each time the activity is started
		ListPreference loopsPickerLP = (ListPreference)findPreference("stopAfterLoopingPickerKey");
		currText = loopsPickerLP.getEntry();
		loopsPickerLP.setSummary(currText);
		
		// Fix implementation of the rewind picker summary in the prefs each time the activity is started
		ListPreference rewindPickerLP = (ListPreference)findPreference("rewindOnStopPickerKey");
		currText = rewindPickerLP.getEntry();
		rewindPickerLP.setSummary(currText);
		
		// Fix implementation of the rewind initial touch value picker summary in the prefs each time the activity is started
		ListPreference rewindInitialTouchValueLP = (ListPreference)findPreference("rewindInitialTouchValuePickerKey");
		currText = rewindInitialTouchValueLP.getEntry();
		rewindInitialTouchValueLP.setSummary(currText);
 
		// Fix implementation of the tap anywhere checkbox state in the prefs each time the activity is started
		CheckBoxPreference tapAnywhereCheckBox = (CheckBoxPreference) findPreference("tapAnywhereKey");
		tapAnywhereCheckBox.setChecked(AmazingApplication.bSliderTapAnywhere);
		
		// Fix implementation of the nudge value checkbox state in the prefs each time the activity is started
		CheckBoxPreference nudgeValueCheckBox = (CheckBoxPreference) findPreference("nudgeValueKey");
		nudgeValueCheckBox.setChecked(AmazingApplication.bSliderEnableNudgeValue);
		// Nudge value can only be edited when tap anywhere is on. The tapAnywhereKey branch below
		// keeps this in step when the checkbox changes.
		nudgeValueCheckBox.setEnabled(AmazingApplication.bSliderTapAnywhere ? true : false);	
		
		// Fix implementation of the limit speed range checkbox state in the prefs each time the activity is started
		CheckBoxPreference limitSpeedRangeCheckBox = (CheckBoxPreference) findPreference("limitSpeedRangeKey");
		limitSpeedRangeCheckBox.setChecked(AmazingApplication.bLimitSpeedRange);
		
		// Fix implementation of the limit pitch range checkbox state in the prefs each time the activity is started
		CheckBoxPreference limitPitchRangeCheckBox = (CheckBoxPreference) findPreference("limitPitchRangeKey");
		limitPitchRangeCheckBox.setChecked(AmazingApplication.bLimitPitchRange);
	
		// Fix implementation of the allow sleep checkbox state in the prefs each time the activity is started
		CheckBoxPreference allowSleepCheckBox = (CheckBoxPreference) findPreference("allowSleepKey");
		allowSleepCheckBox.setChecked(AmazingApplication.bAllowSleep);
		
		// Fix implementation of the mix with other audio checkbox in the prefs each time the activity is started
		CheckBoxPreference mixWithOtherAudioCheckBox = (CheckBoxPreference) findPreference("mixWithOtherAudioKey");
		mixWithOtherAudioCheckBox.setChecked(AmazingApplication.bMixWithOtherAudio);
		
		CheckBoxPreference forwardRewindMayExtendLoopCheckBox = (CheckBoxPreference) findPreference("forwardRewindMayExtendLoopKey");
		forwardRewindMayExtendLoopCheckBox.setChecked(AmazingApplication.forwardRewindMayExtendLoop);

		// Fix implementation of the change speed at new loop dialog preference text each time the activity is started
        DialogPreference speedDialogPreference = (DialogPreference) findPreference("changeSpeedAtNewLoopDialogPreferenceKey");
        speedDialogPreference.setSummary(m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled ? "On" : "Off");
        speedDialogPreference.setEnabled(m_playerModel.GetBypass() ? false : true);
        
		// Fix implementation of the change pitch at new loop dialog preference text each time the activity is started
        DialogPreference pitchDialogPreference = (DialogPreference) findPreference("changePitchAtNewLoopDialogPreferenceKey");
        pitchDialogPreference.setSummary(m_playerModel.changeAtNewLoopData.bChangePitchEnabled ? "On" : "Off");
        pitchDialogPreference.setEnabled(m_playerModel.GetBypass() ? false : true);
        
        updateWaitBetweenLoopsSummary();
		updateSpotifySummary();
		
		// Audio processing can't be edited while a spotify track is playing
		if (m_playerModel.IsPlaying() && m_playerModel.IsSpotifyTrack()) {
	        enabledCheckBox.setEnabled(false);
	        stereoCheckBox.setEnabled(false);
	        qualityLP.setEnabled(false);
		}
    }
    
	/**
	 * Shows only on or off. The detailed Spotify settings live inside the dialog.
	 */
	private void updateSpotifySummary() {
		DialogPreference dialogPreference = (DialogPreference) findPreference("SpotifyDialogPreferenceDialogPreferenceKey");
	    dialogPreference.setSummary(AmazingApplication.bSpotifyEnabled ? "On" : "Off");
	}
    
    @SuppressLint("DefaultLocale")
	private void updateWaitBetweenLoopsSummary() {
		DialogPreference dialogPreference = (DialogPreference) findPreference("waitBetweenLoopsDialogPreferenceKey");
		// Only the three listed types set a summary. Any other type leaves whatever summary the
		// preference already had.
		if(AmazingApplication.getWaitBetweenLoopsType() == AmazingApplication.WaitBetweenLoopsType.WBL_NEVER)
			dialogPreference.setSummary("Never");
        else if(AmazingApplication.getWaitBetweenLoopsType() == AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN)
        	dialogPreference.setSummary("Same as loop length");
		else if(AmazingApplication.getWaitBetweenLoopsType() == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS){
			// For example, 5 seconds gives "Wait 5 second(s)". The plural is not adjusted for 1.
        	dialogPreference.setSummary(String.format("Wait %d second(s)", AmazingApplication.waitBetweenLoopsSeconds));		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		if(key.equals("spotifySupportKey")) {
			updateSpotifySummary();
		}	
		else if(key.equals("waitBetweenLoopsMode")) {
			// The stored int is compared against enum ordinals, so reordering WaitBetweenLoopsType
			// changes the meaning of saved values. A value matching no ordinal leaves the type
			// unchanged, but the summary is still refreshed.
			int type = sharedPreferences.getInt(key, 0);
	    	if(type == AmazingApplication.WaitBetweenLoopsType.WBL_NEVER.ordinal())
	    		AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_NEVER);
	    	else if(type == AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN.ordinal())
	    		AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN);
	    	else if(type == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal())
	    		AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS);
			updateWaitBetweenLoopsSummary();
		}
		else if(key.equals("waitBetweenLoopsSeconds")){
			// A missing value defaults to 1 second, so the WBL_SECONDS summary never shows 0
			// unless 0 was stored.
			AmazingApplication.waitBetweenLoopsSeconds = sharedPreferences.getInt(key, 1);
			updateWaitBetweenLoopsSummary();
		}
		else if (key.equals("delayPlaybackPickerKey")) {
			String delayString = sharedPreferences.getString(key, "0");
			// parseInt throws NumberFormatException if the stored string is not an integer. The
			// list values are expected to be numeric strings.
			AmazingApplication.delayBeforePlaybackSeconds = Integer.parseInt(delayString);
			
			ListPreference delayPickerLP = (ListPreference)findPreference(key);
			delayPickerLP.setSummary(delayPickerLP.getEntry());
		}
		else if (key.equals("changePitchAtNewLoopEnabledKey")) {
			// The in-memory flag is updated first so the summary below reflects the new value.
			m_playerModel.changeAtNewLoopData.bChangePitchEnabled = sharedPreferences.getBoolean(key, false);
			DialogPreference dialogPreference = (DialogPreference) findPreference("changePitchAtNewLoopDialogPreferenceKey");
	        dialogPreference.setSummary(m_playerModel.changeAtNewLoopData.bChangePitchEnabled ? "On" : "Off");		
	    }
		else if (key.equals("changePitchAfterXLoopsKey")) {
			// The change-at-new-loop counts default to 1 and the step amounts default to 0 when
			// nothing is stored.
			m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewPitch = sharedPreferences.getInt(key, 1);
		}
		else if (key.equals("changeSemitonesKey")) {
			m_playerModel.changeAtNewLoopData.iChangePitchAtNewLoop = sharedPreferences.getInt(key, 0);
		}
		else if (key.equals("incrementPitchXTimesKey")) {
			m_playerModel.changeAtNewLoopData.iChangePitchNumberIncrements = sharedPreferences.getInt(key, 1);
		}
		else if (key.equals("changeSpeedAtNewLoopEnabledKey")) {
			m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled = sharedPreferences.getBoolean(key, false);
			DialogPreference dialogPreference = (DialogPreference) findPreference("changeSpeedAtNewLoopDialogPreferenceKey");
	        dialogPreference.setSummary(m_playerModel.changeAtNewLoopData.bChangeSpeedEnabled ? "On" : "Off");		
		}
		else if (key.equals("changeSpeedAfterXLoopsKey")) {
			m_playerModel.changeAtNewLoopData.iNumberOfLoopsBeforeNewSpeed = sharedPreferences.getInt(key, 1);
		}
		else if (key.equals("increaseSpeedPercentKey")) {
			m_playerModel.changeAtNewLoopData.iChangeSpeedByPercentAtNewLoop = sharedPreferences.getInt(key, 0);
		}
		else if (key.equals("incrementSpeedXTimesKey")) {
			m_playerModel.changeAtNewLoopData.iChangeSpeedNumberIncrements = sharedPreferences.getInt(key, 1);
		}
		else if (key.equals("audioProcessingEnabledKey") || 
			     key.equals("audioProcessingQualityKey") ||
			     key.equals("stereoProcessingEnabledKey")) {
			
			// Defaults to true so a missing value means processing on, matching a non-bypassed
			// player.
			boolean bAudioProcessingEnabled = sharedPreferences.getBoolean("audioProcessingEnabledKey", true);
			
			// Disable dialog preferences if Audio Processing is disabled
			DialogPreference speedDialogPreference = (DialogPreference) findPreference("changeSpeedAtNewLoopDialogPreferenceKey");
	        speedDialogPreference.setEnabled(bAudioProcessingEnabled);
	        
	        DialogPreference pitchDialogPreference = (DialogPreference) findPreference("changePitchAtNewLoopDialogPreferenceKey");
	        pitchDialogPreference.setEnabled(bAudioProcessingEnabled);    
			
			boolean bStereoProcessing = sharedPreferences.getBoolean("stereoProcessingEnabledKey", true);
	        
			CheckBoxPreference stereoCheckBox = (CheckBoxPreference) findPreference("stereoProcessingEnabledKey");
	        stereoCheckBox.setEnabled(bAudioProcessingEnabled);    
	        
			// A missing quality defaults to "3", the top of the clamped range.
			String qualityString = sharedPreferences.getString("audioProcessingQualityKey", "3");
			int iQuality = Integer.parseInt(qualityString);
			// Clamps the parsed quality to 0..3 before it reaches the player, so "5" becomes 3 and
			// "-1" becomes 0. The summary below still shows the list entry as stored, not the
			// clamped value.
			iQuality = Math.max(PlayerModel.kLowAudioProcessingQuality, Math.min(iQuality, PlayerModel.kVeryHighAudioProcessingQuality)); // [0,1,2,3]
	
			ListPreference qualityLP = (ListPreference)findPreference("audioProcessingQualityKey");
			qualityLP.setSummary(qualityLP.getEntry());

	        qualityLP.setEnabled(bAudioProcessingEnabled);    

			// The third argument is the bypass flag, so it is the inverse of the checkbox. Any of
			// the three audio keys changing rebuilds the player with all three current values, not
			// just the one that changed.
			m_playerModel.ReCreatePlayer(iQuality, bStereoProcessing, !bAudioProcessingEnabled);			
		}
		else if (key.equals("filePickerKey")) {
			String pickerString = sharedPreferences.getString(key, "0");
			int iPick = Integer.parseInt(pickerString);
			// Only the value 1 selects the music picker. Every other value, including the default
			// "0", turns it off.
			AmazingApplication.bUseMusicPicker = iPick == 1 ? true : false;
			
			ListPreference pickerLP = (ListPreference)findPreference(key);
			pickerLP.setSummary(pickerLP.getEntry());
		}
		else if (key.equals("stopAfterLoopingPickerKey")) {
			// With no stored value the default is Integer.MAX_VALUE written as a string, so
			// parsing it yields a loop count that is effectively unlimited.
			String loopsString = sharedPreferences.getString(key, "" + Integer.MAX_VALUE);
			PlayerModel.loopsToPlay = Integer.parseInt(loopsString);
			
			ListPreference loopsPickerLP = (ListPreference)findPreference(key);
			loopsPickerLP.setSummary(loopsPickerLP.getEntry());
		}
		else if (key.equals("rewindOnStopPickerKey")) {
			String rewindString = sharedPreferences.getString(key, "0");
			AmazingApplication.rewindOnStopSec = Integer.parseInt(rewindString);
			
			ListPreference rewindPickerLP = (ListPreference)findPreference(key);
			rewindPickerLP.setSummary(rewindPickerLP.getEntry());
		}
		else if (key.equals("rewindInitialTouchValuePickerKey")) {
			String initialTouchString = sharedPreferences.getString(key, "1");
			AmazingApplication.forwRewInitialTouchValueSeconds = Integer.parseInt(initialTouchString);
			
			ListPreference initialTouchPickerLP = (ListPreference)findPreference(key);
			initialTouchPickerLP.setSummary(initialTouchPickerLP.getEntry());
		}
		else if(key.equals("forwardRewindMayExtendLoopKey")) {
			AmazingApplication.forwardRewindMayExtendLoop = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals("tapAnywhereKey")) {
			CheckBoxPreference nudgeValueCheckBox = (CheckBoxPreference) findPreference("nudgeValueKey");
			CheckBoxPreference tapAnywhereCheckBox = (CheckBoxPreference) findPreference("tapAnywhereKey");
			// By the time this callback runs the new value is already stored, so the checkbox
			// state equals the preference value.
			nudgeValueCheckBox.setEnabled(tapAnywhereCheckBox.isChecked() ? true : false);
		}
		else if (key.equals("allowSleepKey")) {
			AmazingApplication.bAllowSleep = sharedPreferences.getBoolean(key, true);
		}
		else if (key.equals("mixWithOtherAudioKey")) {
			AmazingApplication.bMixWithOtherAudio = sharedPreferences.getBoolean(key, false);
		}
		else if (key.equals("limitSpeedRangeKey")) {
			AmazingApplication.bLimitSpeedRange = sharedPreferences.getBoolean(key, false);
		}
		else if (key.equals("limitPitchRangeKey")) {
			AmazingApplication.bLimitPitchRange = sharedPreferences.getBoolean(key, false);
		}
	}
	
	// Reregister the preference change listener each time the activity is resumed
	@Override
	protected void onResume() {
		super.onResume();
		// onPause unregisters the listener, so it must be added again here. Registering the same
		// listener twice, as happens after onCreate, has no extra effect. Changes made while
		// paused are not mirrored into the application or player state.
		m_prefs.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume. Between these two calls no preference change reaches the static
		// settings or the player model.
		m_prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

}
