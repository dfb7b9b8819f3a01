package com.belnovio.myjavalibrary;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * An EditText with a clear control at its right end while it holds text; tapping the control
 * empties it. Subclasses override onTextChanged(EditText, String) to follow every change.
 */
public class MyClearableEditText extends EditText {

	private Drawable mClearDrawable;
	private boolean mbClearPressed = false;

	public MyClearableEditText(Context context) {
		super(context);
		init();
	}
	public MyClearableEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public MyClearableEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Called from every constructor, so each way of inflating gets the control and the watcher.
	 */
	private void init() {
		// Context.getDrawable(int) needs API 21.
		mClearDrawable = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
		// setCompoundDrawables draws with the bounds already on the drawable, so the bounds must
		// be set here.
		mClearDrawable.setBounds(0, 0, mClearDrawable.getIntrinsicWidth(), mClearDrawable.getIntrinsicHeight());
		updateClearControl();

		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }

			@Override
			public void afterTextChanged(Editable s) {
				updateClearControl();
				// Runs after updateClearControl, so the subclass sees the control already matching
				// the new text.
				MyClearableEditText.this.onTextChanged(MyClearableEditText.this, s.toString());
			}
		});
	}

	/**
	 * Called after every change of the text, including clearing.
	 */
	public void onTextChanged(EditText view, String text) { }

	private void updateClearControl() {
		Drawable[] drawables = getCompoundDrawables();
		Drawable clear = getText().length() > 0 ? mClearDrawable : null;
		// The left, top and bottom drawables are kept; only the right slot is switched.
		setCompoundDrawables(drawables[0], drawables[1], clear, drawables[3]);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// getTotalPaddingRight includes the drawable and its padding, so the hit area is the
			// whole right strip. The decision is made on DOWN only, so a finger that slides off
			// still counts as on the control.
			mbClearPressed = getCompoundDrawables()[2] != null && event.getX() >= getWidth() - getTotalPaddingRight();
		}
		if (!mbClearPressed) return super.onTouchEvent(event);

		// A touch that starts on the control belongs to it until it ends.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mbClearPressed = false;
			// CANCEL releases the control without clearing the text.
			if (action == MotionEvent.ACTION_UP) setText("");
		}
		return true;
	}
}
