/*
 * Settings dialog for changing speed at a new loop. onBindDialogView loads an enable flag and
 * three integers from the default SharedPreferences into a checkbox and three text fields, and
 * keeps the widgets in fields the listeners compare against. Ticking the checkbox saves the flag
 * immediately and enables or disables the fields. Losing focus fills an empty field with its
 * default, and onDialogClosed parses, bounds and saves the three numbers together.
 * onBindDialogView must run before either listener or enableTextViews, since they use the widget
 * fields.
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

public class ChangeSpeedAtNewLoopDialogPreference extends DialogPreference {
	
	private SharedPreferences m_prefs;
	public static final String changeSpeedAtNewLoopDialogPreference_KEY = "changeSpeedAtNewLoopDialogPreferenceKey";
	/**
	 * The Settings_KEY constants name the SharedPreferences entries this dialog reads in
	 * onBindDialogView and writes in its listeners and onDialogClosed.
	 */
	public static final String changeSpeedAtNewLoopEnabled_Settings_KEY  = "changeSpeedAtNewLoopEnabledKey";
	public static final String changeSpeedAfterXLoops_Settings_KEY  = "changeSpeedAfterXLoopsKey";
	public static final String increaseSpeedPercent_Settings_KEY = "increaseSpeedPercentKey";
	public static final String incrementSpeedXTimes_Settings_KEY = "incrementSpeedXTimesKey";

	CheckBox checkboxEnable;
	EditText editTextNumberLoops;
	EditText editTextIncreasePercent;
	EditText editTextIncrement;
	
    public ChangeSpeedAtNewLoopDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPersistent(false); // This is to say that this value is NOT persisted into the 
        // SharedPreferences object automatically on dialog close--your class will handle this externally.

        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
    
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Compared by identity with the checkbox stored during binding, so clicks on other
			// views are ignored.
			if(v == checkboxEnable)
			{
				boolean bEnabled = ((CheckBox) v).isChecked();
				enableTextViews(bEnabled);
				
				// remember enabled/disabled state immediately
				SharedPreferences.Editor geted = m_prefs.edit();
				geted.putBoolean(changeSpeedAtNewLoopEnabled_Settings_KEY, bEnabled);
				geted.apply();
			}	
		}
	};
	
	private View.OnFocusChangeListener  myEditTextOnFocusChangeListener = new View.OnFocusChangeListener () {
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			
			// Acts only when a field loses focus, leaving text alone while it is being edited.
			if(hasFocus!=true)
			{
				EditText aTextView = (EditText) v;
				String tempString = aTextView.getText().toString();

				// Empty loop-count and increment fields become 1 here. Values below 1 are only
				// corrected when the dialog closes.
				if((aTextView==editTextNumberLoops) || (aTextView==editTextIncrement) )
				{
					if(tempString.isEmpty())
					{
						tempString = "1";
						aTextView.setText(tempString);
					}
				}
				else
				if(aTextView==editTextIncreasePercent)
				{
					// An empty percent field becomes 0. No range is enforced on focus loss; the
					// floor of 0 is applied at close.
					if(tempString.isEmpty())
					{
						tempString = "0";
						aTextView.setText(tempString);
					}
				}
			}
		}
	};
	
	private void enableTextViews(boolean bEnabled)
	{
		editTextNumberLoops.setEnabled(bEnabled);
		editTextIncreasePercent.setEnabled(bEnabled);
		editTextIncrement.setEnabled(bEnabled);
	}
	@Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

		checkboxEnable = (CheckBox) view.findViewById(R.id.checkboxEnable);
		checkboxEnable.setOnClickListener(myOnClickListener);
		// Defaults to disabled when nothing is stored yet.
		boolean bEnabled = m_prefs.getBoolean(changeSpeedAtNewLoopEnabled_Settings_KEY, false);
		checkboxEnable.setChecked(bEnabled);

		editTextNumberLoops = (EditText) view.findViewById(R.id.editTextNumberLoops);
		int iValue = m_prefs.getInt(changeSpeedAfterXLoops_Settings_KEY, 1);
		editTextNumberLoops.setText(Integer.toString(iValue));
		// Puts the cursor after the loaded number so typing appends to it.
		editTextNumberLoops.setSelection(editTextNumberLoops.getText().length());
		editTextNumberLoops.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextIncreasePercent = (EditText) view.findViewById(R.id.editTextIncreasePercent);
		iValue = m_prefs.getInt(increaseSpeedPercent_Settings_KEY, 0);
		editTextIncreasePercent.setText(Integer.toString(iValue));
		editTextIncreasePercent.setSelection(editTextIncreasePercent.getText().length());
		editTextIncreasePercent.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

		editTextIncrement = (EditText) view.findViewById(R.id.editTextIncrement);
		iValue = m_prefs.getInt(incrementSpeedXTimes_Settings_KEY, 1);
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

        // The numbers are saved whatever positiveResult is, so closing the dialog any way commits
        // the current text in the single apply at the end.
        SharedPreferences.Editor geted = m_prefs.edit();
        
		int iValue;
		
		String tempString = editTextNumberLoops.getText().toString();
		if(tempString.isEmpty())
		{
			tempString = "1";
		}

		// Text that does not parse as an int (e.g. too many digits) keeps the default of each field.
		iValue = 1;
		try {
			iValue = Integer.parseInt(tempString);
		}
		catch (NumberFormatException e) {
		}
		// Values below 1 are raised to 1. For example, 0 loops is stored as 1.
		if(iValue < 1)
		{
			iValue = 1;
		}
		
		geted.putInt(changeSpeedAfterXLoops_Settings_KEY, iValue);
		
		tempString = editTextIncreasePercent.getText().toString();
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
		// Negative percentages are stored as 0, so -5 becomes 0. There is no upper limit, so any
		// int that parses, such as 500, is saved as typed.
		if(iValue < 0)
		{
			iValue = 0;
		}

		geted.putInt(increaseSpeedPercent_Settings_KEY, iValue);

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
		
		geted.putInt(incrementSpeedXTimes_Settings_KEY, iValue);

		geted.apply();
    }

}
