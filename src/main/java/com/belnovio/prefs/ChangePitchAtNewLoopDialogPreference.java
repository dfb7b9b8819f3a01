/*
 * Settings dialog for changing pitch at a new loop. onBindDialogView loads an enable flag and
 * three integers from the default SharedPreferences into a checkbox and three text fields, and
 * keeps the widgets in fields that both listeners compare against. The checkbox listener saves the
 * enable flag at once and enables or disables the fields. The focus listener repairs a field's
 * text when it loses focus. onDialogClosed parses, clamps and saves the three numbers in one
 * apply. The listeners and enableTextViews need onBindDialogView to have run first, because they
 * dereference or compare the widget fields.
 */
package com.belnovio.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belnovio.asdlite.R;

public class ChangePitchAtNewLoopDialogPreference extends DialogPreference {
	
	private SharedPreferences m_prefs;
	public static final String changePitchAtNewLoopDialogPreference_KEY = "changePitchAtNewLoopDialogPreferenceKey";
	/**
	 * The Settings_KEY constants name the SharedPreferences entries this dialog reads in
	 * onBindDialogView and writes in its listeners and onDialogClosed.
	 */
	public static final String changePitchAtNewLoopEnabled_Settings_KEY  = "changePitchAtNewLoopEnabledKey";
	public static final String changePitchAfterXLoops_Settings_KEY  = "changePitchAfterXLoopsKey";
	public static final String changeSemitones_Settings_KEY = "changeSemitonesKey";
	public static final String incrementPitchXTimes_Settings_KEY = "incrementPitchXTimesKey";

	CheckBox checkboxEnable;
	EditText editTextNumberLoops;
	EditText editTextChangeSemitones;
	EditText editTextIncrement;
	
    public ChangePitchAtNewLoopDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false); // This is to say that this value is NOT persisted into the 
        // SharedPreferences object automatically on dialog close--your class will handle this externally.

        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// The identity check matches the checkbox instance stored by onBindDialogView, so the
			// listener does nothing for any other view.
			if(v == checkboxEnable)
			{
				boolean bEnabled = ((CheckBox) v).isChecked();
				enableTextViews(bEnabled);
				
				// remember enabled/disabled state immediately
				SharedPreferences.Editor geted = m_prefs.edit();
				geted.putBoolean(changePitchAtNewLoopEnabled_Settings_KEY, bEnabled);
				// Only the enable flag is saved here. The three numbers wait until the dialog
				// closes.
				geted.apply();
			}	
		}
	};
	
	private View.OnFocusChangeListener  myEditTextOnFocusChangeListener = new View.OnFocusChangeListener () {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Runs only when a field loses focus, so text is not corrected while the user is still
			// typing.
			if(hasFocus!=true)
			{
				EditText aTextView = (EditText) v;
				String tempString = aTextView.getText().toString();

				// These two fields only get an empty value replaced with 1 here. Their lower bound
				// of 1 is enforced when the dialog closes.
				if((aTextView==editTextNumberLoops) || (aTextView==editTextIncrement) )
				{
					if(tempString.isEmpty())
					{
						tempString = "1";
						aTextView.setText(tempString);
					}
				}
				else
				if(aTextView==editTextChangeSemitones)
				{
					int iTempVal = 0;
					if(tempString.isEmpty())
					{
						tempString = "0";
						aTextView.setText(tempString);
					}
					else
					{
						try{
						iTempVal = Integer.parseInt(tempString);
						}
						catch (NumberFormatException e) {
							// Unparseable text is reset to 0. iTempVal stays 0, so the range check
							// below leaves it alone.
							aTextView.setText(Integer.toString(iTempVal));
						}
						
						// Keeps the semitone shift within -7..7. For example, 12 becomes 7 and -9
						// becomes -7, and the field text is rewritten to match.
						if(iTempVal < -7)
						{
							iTempVal = -7;
							aTextView.setText(Integer.toString(iTempVal));
						}
						else
						if(iTempVal > 7)
						{
							iTempVal = 7;
							aTextView.setText(Integer.toString(iTempVal));
						}
					}
				}
			}
		}
	};
	
	private void enableTextViews(boolean bEnabled)
	{
		editTextNumberLoops.setEnabled(bEnabled);
		editTextChangeSemitones.setEnabled(bEnabled);
		editTextIncrement.setEnabled(bEnabled);
	}
	@Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

		checkboxEnable = (CheckBox) view.findViewById(R.id.checkboxEnable);
		checkboxEnable.setOnClickListener(myOnClickListener);
		// Defaults to disabled when nothing is stored yet.
		boolean bEnabled = m_prefs.getBoolean(changePitchAtNewLoopEnabled_Settings_KEY, false);
		checkboxEnable.setChecked(bEnabled);

		editTextNumberLoops = (EditText) view.findViewById(R.id.editTextNumberLoops);
		int iValue = m_prefs.getInt(changePitchAfterXLoops_Settings_KEY, 1);
		editTextNumberLoops.setText(Integer.toString(iValue));
		// Puts the cursor after the loaded number so typing appends to it.
		editTextNumberLoops.setSelection(editTextNumberLoops.getText().length());
		editTextNumberLoops.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextChangeSemitones = (EditText) view.findViewById(R.id.editTextChangeSemitones);
		iValue = m_prefs.getInt(changeSemitones_Settings_KEY, 0);
		editTextChangeSemitones.setText(Integer.toString(iValue));
		editTextChangeSemitones.setSelection(editTextChangeSemitones.getText().length());
		editTextChangeSemitones.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextIncrement = (EditText) view.findViewById(R.id.editTextIncrement);
		iValue = m_prefs.getInt(incrementPitchXTimes_Settings_KEY, 1);
		editTextIncrement.setText(Integer.toString(iValue));
		editTextIncrement.setSelection(editTextIncrement.getText().length());
		editTextIncrement.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		// Called after all three fields are bound, because enableTextViews dereferences each of
		// them.
		enableTextViews(bEnabled);
    }
	
	@Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Here we remove the negative button, so that we are left with a single "Ok" button.
        builder.setNegativeButton(null, null);
    }
	
	@Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

		persistBoolean(positiveResult);

        // The three numbers are written whatever positiveResult is, so any way of closing the
        // dialog saves the current field contents in the single apply at the end.
        SharedPreferences.Editor geted = m_prefs.edit();
        
		int iValue;
		
		String tempString = editTextNumberLoops.getText().toString();
		if(tempString.isEmpty())
		{
			tempString = "1";
		}

		// Text that does not parse as an int (e.g. too many digits) keeps the field's default.
		iValue = 1;
		try {
			iValue = Integer.parseInt(tempString);
		}
		catch (NumberFormatException e) {
		}
		// Values below 1 are raised to 1. For example, 0 or -3 loops are stored as 1.
		if(iValue < 1)
		{
			iValue = 1;
		}
		
		geted.putInt(changePitchAfterXLoops_Settings_KEY, iValue);
		
		tempString = editTextChangeSemitones.getText().toString();
		if(tempString.isEmpty())
		{
			tempString = "0";
		}

		iValue = 0;
		
		try {
			iValue = Integer.parseInt(tempString);
		}
		catch (NumberFormatException e) {
		}

		// The same -7..7 clamp as the focus listener, repeated so the stored value is in range
		// even if the focus check never ran for this field.
		if(iValue < -7)
		{
			iValue = -7;
		}
		else
			if(iValue > 7)
			{
				iValue = 7;
			}	

		geted.putInt(changeSemitones_Settings_KEY, iValue);

		tempString = editTextIncrement.getText().toString();
		if(tempString.isEmpty())
		{
			tempString = "1";
		}

		iValue = 1;
		try {
			iValue = Integer.parseInt(tempString);
		}
		catch (NumberFormatException e) {
		}
		// The increment count uses the same floor of 1 as the loop count.
		if(iValue < 1)
		{
			iValue = 1;
		}
		
		geted.putInt(incrementPitchXTimes_Settings_KEY, iValue);

		geted.apply();
    }

}
