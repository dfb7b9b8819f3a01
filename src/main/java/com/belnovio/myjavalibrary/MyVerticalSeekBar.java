package com.belnovio.myjavalibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing on end: 0 at the bottom, max at the top. It is drawn as the horizontal bar
 * turned by -90 degrees, and a touch sets the progress from its height.
 */
public class MyVerticalSeekBar extends SeekBar {

	/**
	 * Kept here because the touch handling below bypasses SeekBar's own, and must report start and
	 * stop itself.
	 */
	private OnSeekBarChangeListener mListener;

	public MyVerticalSeekBar(Context context) {
		super(context);
	}
	public MyVerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		super.setOnSeekBarChangeListener(l);
		mListener = l;
	}

	// The horizontal bar inside is as long as this view is high.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures as a horizontal bar with the specs swapped, then swaps the result back. For
		// example, a 40x300 slot measures a 300x40 bar and reports 40x300.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// Turning by -90 about the origin puts the bar above the view. Shifting by -height along
		// the turned x brings it back inside.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The thumb was placed for the horizontal size; place it again for the turned one.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) return false;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			setPressed(true);
			// Stops a scrolling parent from taking over the vertical drag.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			if (mListener != null) mListener.onStartTrackingTouch(this);
			trackTouch(event);
			break;
		case MotionEvent.ACTION_MOVE:
			trackTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			trackTouch(event);
			setPressed(false);
			if (mListener != null) mListener.onStopTrackingTouch(this);
			break;
		case MotionEvent.ACTION_CANCEL:
			setPressed(false);
			if (mListener != null) mListener.onStopTrackingTouch(this);
			break;
		}
		return true;
	}

	// Along the horizontal bar, x runs from the bottom of this view upwards.
	private void trackTouch(MotionEvent event) {
		// The horizontal bar's left and right padding lie along this view's height.
		int available = getHeight() - getPaddingLeft() - getPaddingRight();
		if (available <= 0) return;

		// For example, height 300 with no padding and a touch at y 75 gives x 225, scale 0.75, and
		// progress 750 of 1000.
		float x = getHeight() - event.getY() - getPaddingLeft();
		float scale = Math.max(0.0f, Math.min(1.0f, x / available));
		// Goes through the override above, so the thumb is placed again on every move.
		setProgress(Math.round(scale * getMax()));
	}
}
