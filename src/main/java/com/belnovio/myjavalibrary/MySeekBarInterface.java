/*
 * Callback contract through which MySeekBar reports each touch phase, and the drag precision level
 * it picks from the finger's vertical distance to the bar.
 */
package com.belnovio.myjavalibrary;

public interface MySeekBarInterface
{
	// =============================
	// Interface functions for MySeekBar...
	// =============================
	public void onSeekBarActionDown(MySeekBar sb);
	/**
	 * Sent instead of onSeekBarActionDown for a quick second tap, and only when the bar accepts
	 * double taps.
	 */
	public void onSeekBarActionDownRepeat(MySeekBar sb);
	/**
	 * f is the unrounded progress, clamped to 0..max, sent only when it differs from the previous
	 * value.
	 */
	public void onSeekBarActionMove(MySeekBar sb, float f);
	/**
	 * f may be replaced by the most probable value taken from the recent touch history.
	 */
	public void onSeekBarActionUp(MySeekBar sb, float f);
	public void onSeekBarActionCancel(MySeekBar sb);
	
	/**
	 * Each later level is chosen at a larger vertical finger distance and halves horizontal
	 * movement again, from 1:1 down to 1/32.
	 */
	public static enum CURRENT_PRECISION
	{
		MSUIS_REGULAR_PRECISION,
		MSUIS_GOOD_PRECISION,
		MSUIS_BETTER_PRECISION,
		MSUIS_BEST_PRECISION,
		MSUIS_SUPER_PRECISION,
		MSUIS_SUPER_DUPER_PRECISION,
	};

	// =============================
	
	public void onSeekBarActionSetPrecision(MySeekBar sb, CURRENT_PRECISION precision);

}
