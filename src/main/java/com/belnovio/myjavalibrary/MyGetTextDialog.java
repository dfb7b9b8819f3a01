package com.belnovio.myjavalibrary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows the dialog from the constructor; subclasses implement tappedOK() and may override
 * tappedCancel(). The cancel path runs once per dialog: either the Cancel button or a dismiss
 * without any button.
 */
public abstract class MyGetTextDialog {
	
	private AlertDialog mAlert = null;
	private Context m_context;
	protected String mFinalText = null;
	private boolean bDidTapOK = false;
	private boolean bDidTapCancel = false;

	public MyGetTextDialog(Context context, String currentName) {
		m_context = context;

		renameSomething(currentName);
	}

	public void tappedCancel() { }

	/**
	 * @return Handle to the dialog, or null once it has been dismissed. */

	public AlertDialog getDialogHandle() {
		return mAlert;
	}

	/**
	 * Shows the rename dialog with a text field, an OK and a Cancel button.
	 * The OK button stores the entered text in mFinalText and calls tappedOK();
	 * Cancel, or dismissing the dialog without a button, calls tappedCancel().
	 */
	private void renameSomething(String currentName) {
		AlertDialog.Builder renameDialog = new AlertDialog.Builder(m_context);
		renameDialog.setTitle("Rename");

		final MyClearableEditText clearableEditText = new MyClearableEditText(m_context);
        clearableEditText.setText(currentName);
		clearableEditText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		renameDialog.setView(clearableEditText);

		// Puts the cursor after the existing name so typing appends to it.
		clearableEditText.setSelection(clearableEditText.getText().length());

		// Sets what happens when user hits OK on the text prompt box
		renameDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Set before the dismiss listener runs, so an OK tap is not also reported as a
				// cancel.
				bDidTapOK = true;
				mFinalText = clearableEditText.getText().toString();
				tappedOK();
			}});

		// What happens when user hits Cancel
		renameDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				bDidTapCancel = true;
				tappedCancel();
			}});

		// What happens when dialog is closed
		mAlert = renameDialog.create();
		mAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0); // Toggle the soft keyboard
					// Back, outside taps and programmatic dismissal all land here.
					if (bDidTapOK == false && bDidTapCancel == false) tappedCancel(); // If dialog dismissed without tapping a button, we call tappedCancel()
					// Clears the handle so getDialogHandle() reports the dialog as gone.
					mAlert = null;
				}
			});

		mAlert.show();
	}

	public abstract void tappedOK();
}
