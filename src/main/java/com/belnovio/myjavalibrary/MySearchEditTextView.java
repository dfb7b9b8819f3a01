/*
 * Extends MyClearableEditText so that each text change is passed to a single OnSearchTextChanged
 * listener after the base class has handled it.
 */
package com.belnovio.myjavalibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class MySearchEditTextView extends MyClearableEditText {

	private OnSearchTextChanged mCallBack;
	public void SetOnSearchTextChangeCallBack(OnSearchTextChanged callBack ) {
		mCallBack = callBack;
	}
	
	public MySearchEditTextView(Context context) {
		super(context);
	}
	public MySearchEditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MySearchEditTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onTextChanged(EditText view, String text) {
		super.onTextChanged(view, text);
		// Nothing is forwarded until SetOnSearchTextChangeCallBack is called, and a later call
		// replaces the earlier listener.
		if (mCallBack != null) mCallBack.onSearchTextChanged(text);
	}
	
}
