/*
 * Shows a dialog in which the user picks how long to wait between loops: not at all, a number of
 * seconds, or the loop's own length. The mode is kept in two places at once: the static setting in
 * AmazingApplication, and the default shared preferences as the enum's ordinal. Both are written
 * as soon as a radio button is clicked. The seconds value is read into the edit text when the
 * dialog view is bound, and written back only when the dialog closes, forced to at least 1.
 */
package com.belnovio.prefs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.belnovio.asdlite.AmazingApplication;
import com.belnovio.asdlite.R;

public class WaitBetweenLoopsDialogPreference extends DialogPreference {

    private EditText editTextNumberSeconds;

    // radios
    private RadioButton radioButtonOff;
    private RadioButton radioButtonSeconds;
    private RadioButton radioButtonLoopLength;

    /**
     * Shared by all three radio buttons; the seconds field is editable only in seconds mode,
     * matching what onBindDialogView sets up.
     */
    private View.OnClickListener myOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == radioButtonOff) {
                editTextNumberSeconds.setEnabled(false);
                editTextNumberSeconds.setFocusableInTouchMode(false);
                AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_NEVER);
            }
            else if (v == radioButtonSeconds) {
                editTextNumberSeconds.setEnabled(true);
                editTextNumberSeconds.setFocusableInTouchMode(true);
                AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS);
            }
            else if (v == radioButtonLoopLength) {
                editTextNumberSeconds.setEnabled(false);
                editTextNumberSeconds.setFocusableInTouchMode(false);
                AmazingApplication.setWaitBetweenLoopsType(AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN);
            }

            // Runs on every click, even on an already checked button, so the stored ordinal
            // follows the static mode; this relies on m_prefs being set in the constructor before
            // any click can happen.
            SharedPreferences.Editor editor = m_prefs.edit();
            editor.putInt("waitBetweenLoopsMode", AmazingApplication.getWaitBetweenLoopsType().ordinal());
            editor.apply();
        }
    };

    private View.OnFocusChangeListener myEditTextOnFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus){
            // Refills an emptied seconds field with "1" when it loses focus, so the user sees the
            // same value that onDialogClosed stores for empty text.
            if(hasFocus == false) {
                EditText aTextView = (EditText)v;
                String text = aTextView.getText().toString();

                if (aTextView == editTextNumberSeconds && text.isEmpty()) {
                    text = "1";
                    aTextView.setText(text);
                }
            }
        }
    };

    private SharedPreferences m_prefs;

    public static final String waitBetweenLoopsDialogPreference_KEY = "waitBetweenLoopsDialogPreferenceKey";

    public WaitBetweenLoopsDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The choice is saved by hand under its own keys rather than through this preference's
        // key.
        setPersistent(false);
        m_prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // A missing value gives ordinal 0; a stored ordinal that matches none of the three types
        // leaves every radio button unchecked.
        int waitBetweenLoopsMode = m_prefs.getInt("waitBetweenLoopsMode", 0);

        // Radio buttons

        radioButtonOff = (RadioButton)view.findViewById(R.id.radio_wbl_off);
        radioButtonOff.setOnClickListener(myOnClickListener);
        radioButtonOff.setChecked(waitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_NEVER.ordinal());

        radioButtonSeconds = (RadioButton)view.findViewById(R.id.radio_wbl_seconds);
        radioButtonSeconds.setOnClickListener(myOnClickListener);
        radioButtonSeconds.setChecked(waitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal());

        radioButtonLoopLength = (RadioButton)view.findViewById(R.id.radio_wbl_loop_length);
        radioButtonLoopLength.setOnClickListener(myOnClickListener);
        radioButtonLoopLength.setChecked(waitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_LOOP_LEN.ordinal());

        // Edit text number of seconds

        editTextNumberSeconds = (EditText)view.findViewById(R.id.editTextNumberSeconds);

        int numSecs = m_prefs.getInt("waitBetweenLoopsSeconds", 1);
        editTextNumberSeconds.setText(Integer.toString(numSecs));
        // Puts the cursor after the last digit, e.g. after the 5 in "15", so typing appends to the
        // number.
        editTextNumberSeconds.setSelection(editTextNumberSeconds.getText().length());
        editTextNumberSeconds.setOnFocusChangeListener(myEditTextOnFocusChangeListener);

        // Editable only when the stored mode is seconds, the same state the click listener would
        // set.
        editTextNumberSeconds.setEnabled(waitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal());
        editTextNumberSeconds.setFocusableInTouchMode(waitBetweenLoopsMode == AmazingApplication.WaitBetweenLoopsType.WBL_SECONDS.ordinal());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Removes the cancel button; closing with the back key still ends in onDialogClosed with
        // positiveResult false, and the seconds are saved in that case too.
        builder.setNegativeButton(null, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        persistBoolean(positiveResult);

        SharedPreferences.Editor editor = m_prefs.edit();

        // number of seconds. always at least 1
        String text = editTextNumberSeconds.getText().toString();
        if (text.isEmpty())
            text = "1";

        // Text that does not parse as an int (e.g. too many digits) gives 1; a typed 0 or a
        // negative value becomes 1.
        int numSecs = 1;
        try {
            numSecs = Integer.parseInt(text);
        }
        catch (NumberFormatException e) {
        }
        if (numSecs < 1)
            numSecs = 1;

        // Examples: "30" stores 30, "" stores 1, "-5" stores 1.
        editor.putInt("waitBetweenLoopsSeconds", numSecs);
        editor.apply();
    }

}
