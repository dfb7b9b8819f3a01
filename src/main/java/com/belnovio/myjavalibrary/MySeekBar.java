package com.belnovio.myjavalibrary;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar whose drag resolution depends on how far the finger is held above or below the bar:
 * the farther away, the more each pixel of horizontal movement is divided down (by 2, 4, 8, 16 or
 * 32).
 */
public class MySeekBar extends SeekBar
{
	private boolean	mbSliderCatched;
	private boolean	mbFirstTouchesMovedEvent;		// to prevent initial KTouch move events to interfere...
	
	// =============================
	// Touch history and candidate value..
	// =============================
	
	CTouchesHistory				m_TouchesHistory;			// can store the last touches events..
	CTouchesHistory.EVENT			m_aTouchesEvent;
	
	// =============================
	
	private long				m_PrevTimestamp;
	
	private Point				m_hitPoint;					// the coordinates where the ACTION_DOWN event happened, in tracking-area space
	
	private Rect				m_LastThumbBounds;			// contains the dimensions of the last seen slider's thumb while dragging
	
	private float				m_fPrevRealProgressValue;
	private int					m_lastSetProgressIntValue;
	
	private Point				m_PreviousPoint;			// contains the coordinates of the last ACTION_MOVE event, in tracking-area space
	private Point				m_LastPreviousPoint;		// contains the coordinates of the next previous ACTION_MOVE event, in tracking-area space
	
	// contains the (floating point) horizontal offset between the slider's center and the actual point where the user tapped
	private float				mXOffsetFromButtonCenter;
	
	// =============================
	// Actual data exposed to the world...
	// =============================
	public boolean						m_bSmartSlider;
	public boolean						m_bTapAnywhere;
	public boolean						m_bAcceptDoubleTaps;
	
	public boolean						m_bNudgeValue;
	public float						m_TheNudgeValue;
	
	private boolean						m_bIsNudgingNow;
	
	// fixes the "last value set by user" sometimes returning a wrong value
	// when the finger is released..
	public boolean						m_bUseMostProbableValue;
	
	private boolean 					mbTappedOutsideThumb;
	
	// =============================
	// =============================
	
	enum YDirection
	{
		TOWARDS_SLIDER,
		AWAY_FROM_SLIDER,
		NO_Y_CHANGE,
	};
	
	enum XDirection
	{
		LEFT_DIRECTION,
		RIGHT_DIRECTION,
		NO_X_CHANGE,
	};
	
	private float 		m_screenDensity;
	private int 		REGULAR_PRECISION_Y_PIXEL_OFFSET;
	private int 		GOOD_PRECISION_Y_PIXEL_OFFSET;
	private int 		BETTER_PRECISION_Y_PIXEL_OFFSET;
	private int 		BEST_PRECISION_Y_PIXEL_OFFSET;
	private int 		SUPER_PRECISION_Y_PIXEL_OFFSET;
	
	private long 		mPreviousTapTimeMS;
	private long 		mLastPreviousTapTimeMS;
	
	private boolean		mbHasDoubleTapped;
	
	private int 				mWhatCatchCheck = 0;
	
	public MySeekBar(Context context) {
		super(context);
		
		Initialize();
	}

	public MySeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Initialize();
	}

	public MySeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		Initialize();
	}
	
	private void Initialize()
	{
		// History of the last touch events, used on release to choose the value the user most
		// likely meant.
		m_TouchesHistory = new CTouchesHistory(10);
		m_aTouchesEvent = new CTouchesHistory.EVENT();
		
		// A negative value means no fractional progress is known yet, so the next ACTION_DOWN
		// starts from getProgress().
		m_fPrevRealProgressValue = -1;
		
		m_bSmartSlider = true;
		m_bTapAnywhere = true;
		m_bAcceptDoubleTaps = false;
		
		m_bNudgeValue = false;
		m_TheNudgeValue = 0;
		
		m_bUseMostProbableValue = true;
		
		m_bIsNudgingNow = false;
		
		m_hitPoint = new Point(0, 0);
		m_LastThumbBounds = new Rect(0, 0, 0, 0);
		
		m_LastPreviousPoint = new Point(0, 0);
		m_PreviousPoint = new Point(0, 0);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		m_screenDensity = metrics.density;
		
		// Distance bands are scaled by screen density; at density 2 the first band starts 70 px
		// from the touch-down row, the fifth at 350 px.
		REGULAR_PRECISION_Y_PIXEL_OFFSET = (int)(35 * m_screenDensity);
		GOOD_PRECISION_Y_PIXEL_OFFSET = REGULAR_PRECISION_Y_PIXEL_OFFSET * 2;
		BETTER_PRECISION_Y_PIXEL_OFFSET = REGULAR_PRECISION_Y_PIXEL_OFFSET * 3;
		BEST_PRECISION_Y_PIXEL_OFFSET = REGULAR_PRECISION_Y_PIXEL_OFFSET * 4;
		SUPER_PRECISION_Y_PIXEL_OFFSET = REGULAR_PRECISION_Y_PIXEL_OFFSET * 5;
	}
	
	// =============================
	// Public accessors...
	// =============================
	
	public void SetDelegate(MySeekBarInterface aDelegate)
	{
		delegate = aDelegate;
	}
	
	public boolean didTapOutsideThumb()
	{
		return mbTappedOutsideThumb;
	}
	
	public boolean sliderCatched()
	{
		return mbSliderCatched;
	}
	
	// =============================
	
	private float mostProbableValue()
	{
		// With nothing recorded there is no candidate, and 0 is returned.
		if (m_TouchesHistory.empty())
		{
			return 0;
		}
		
		// The newest entry is the release event pushed by onSeekBarActionUp.
		CTouchesHistory.EVENT 	touchesEndedEV = m_TouchesHistory.pop();
		
		if (mbHasDoubleTapped)
		{
			return touchesEndedEV.value;
		}
		else
		{
			CTouchesHistory.EVENT 	candidateEV = touchesEndedEV;
			
			while (m_TouchesHistory.empty() == false)
			{
				candidateEV = m_TouchesHistory.pop();
				
				// Walks back until an event at least 300 ms older than the release is found, or
				// the history runs out, in which case the oldest entry is used.
				if (candidateEV.time + 300 < touchesEndedEV.time)
				{
					// Old enough, stop at this point..
					break;
				}
			}
			
			// If the finger had moved more than 5 dp between the candidate and the release, the
			// release value is kept instead.
			if (Math.abs(touchesEndedEV.xPos - candidateEV.xPos) > m_screenDensity * 5)
			{
				// Candidate point too far from the release position! Use the release value..
				candidateEV.value = touchesEndedEV.value;
			}
			
			return candidateEV.value;
		}
	}
	
	// ===============================
	// The seekbar - and touch events!
	// ===============================
	
	// puts the result in outPoint
	private void locationInView(MotionEvent event, Point outPoint)
	{
		int		rawX = (int)event.getRawX();
		int		rawY = (int)event.getRawY();
		int		xLocationInView, yLocationInView;
		
		int[]	location = new int[2];
		this.getLocationOnScreen(location);
		
		xLocationInView = rawX - location[0];
		yLocationInView = rawY - location[1];
		
		outPoint.set(xLocationInView, yLocationInView);
	}
	
	private void locationInTrackingArea(MotionEvent event, Point outPoint)
	{
		int		rawX = (int)event.getRawX();
		int		rawY = (int)event.getRawY();
		int		xLocationInView, yLocationInView, xLocationInTrackingArea;
		
		int[]	location = new int[2];
		this.getLocationOnScreen(location);
		
		xLocationInView = rawX - location[0];
		yLocationInView = rawY - location[1];
		
		// Tracking-area x starts where the thumb center can first sit, so x = 0 corresponds to
		// progress 0.
		xLocationInTrackingArea = xLocationInView - getThumbOffset();
		
		outPoint.set(xLocationInTrackingArea, yLocationInView);
	}
	
	private int getTrackingAreaWidth()
	{
		// The tracking area is the seekbar's width minus the thumb offset on both sides
		return getWidth() - getThumbOffset() * 2;
	}
	
	private void computeThumbLocationInTrackingArea(float fRealProgressValue)
	{
		int trackingAreaWidth = getTrackingAreaWidth();
		
		// Example: width 501, progress 50 of 100 gives xLeftPos = 500 * 0.5 = 250.
		int xLeftPos = (int) ((trackingAreaWidth - 1) * (fRealProgressValue / getMax()));
		
		m_LastThumbBounds.offsetTo(xLeftPos, 0);
	}
	
	private boolean tappedOutsideThumb(MotionEvent event, int currentProgress) 
	{
		int					trackingAreaWidth	= getTrackingAreaWidth();
		
		// The tolerance is two thumb offsets on each side of the thumb center, in view
		// coordinates.
		int				thumbXCenterInView = (int)((float)(trackingAreaWidth * currentProgress) / getMax() + getThumbOffset());		
		int				minThumbXPos = thumbXCenterInView - getThumbOffset() * 2;
		int				maxThumbXPos = thumbXCenterInView + getThumbOffset() * 2;
		Point				currentPoint = new Point(0, 0);
		
		locationInView(event, currentPoint);
		
		return ((currentPoint.x < minThumbXPos) || (currentPoint.x > maxThumbXPos));			
	}
	
	// ================================================================================
	// Handles the initial touch: checks whether the thumb was hit, sets the
	// starting value and detects double taps.
	// ================================================================================
	
	private void onSeekBarActionDown(MotionEvent event)
	{
		// The thumb bounds are needed for width checks below; until first set they are sized from
		// the thumb offset.
		if (m_LastThumbBounds.width() == 0)
		{
			// must set this #$#$*($(*( value..!!
			m_LastThumbBounds.set(0, 0, getThumbOffset() * 2, getThumbOffset() * 2);
		}
		
		mbTappedOutsideThumb = tappedOutsideThumb(event, m_lastSetProgressIntValue);
		
		mWhatCatchCheck = 0;
		
		// Each gesture starts with an empty history so release never looks at a previous drag.
		m_TouchesHistory.reset();
		
		if (m_bTapAnywhere || mbTappedOutsideThumb == false)
		{
			// ===============================
			
			m_lastSetProgressIntValue = getProgress();
			computeThumbLocationInTrackingArea(m_lastSetProgressIntValue);
			
			// ===============================
			
			// Important to check if we have a double tap..
			long				curTimeMS = event.getEventTime();
			
			// ===============================
			// Point comes in tracking-area coordinates...
			// ===============================
			
			Point				currentPoint = new Point(0, 0);
			
			locationInTrackingArea(event, currentPoint);
			
			// ===============================
			
			m_PrevTimestamp = event.getEventTime();
			
			// keep a copy of the last two finger coordinates..
			m_LastPreviousPoint.set(currentPoint.x, currentPoint.y);
			m_PreviousPoint.set(currentPoint.x, currentPoint.y);
			
			// ===============================
			
			m_hitPoint.set(currentPoint.x, currentPoint.y);
			
			mbSliderCatched = false;
			mbFirstTouchesMovedEvent = true;
			
			float		fValue;
			float		trackingAreaWidth;
			
			// ===============================
			
			trackingAreaWidth = getTrackingAreaWidth();
			
			// ===============================
			
			if (m_fPrevRealProgressValue < 0)
			{
				fValue = getProgress();
			}
			else
			{
				fValue = m_fPrevRealProgressValue;
			}
			
			// ===============================
			
			if (mbTappedOutsideThumb)
			{
				fValue = getProgress();
			}
			else
			{
			// If we don't anymore read the same value as was set last, use the progress value from the slider
				if (Math.abs(getProgress() - m_fPrevRealProgressValue) > getMax() * 0.1f)
				{
					fValue = getProgress();
				}
			}
			
			// ===============================

			m_fPrevRealProgressValue = fValue;
			// From here fValue is a 0..1 fraction until it is scaled back by getMax().
			fValue = fValue / getMax();
			
			// ===============================
			
			if (mbTappedOutsideThumb)
			{
				if (m_bNudgeValue)
				{
					// Nudging works in progress units: a tap left of the thumb subtracts
					// m_TheNudgeValue, any other tap adds it.
					fValue = getProgress();
					
					if (m_hitPoint.x < m_LastThumbBounds.left)
					{
						fValue = fValue - m_TheNudgeValue;
					}
					else
					{
						fValue = fValue + m_TheNudgeValue;
					}
				}
				else
				{
					// ===============================
					
					float		fPixelValueInValue = 1 / trackingAreaWidth;
					mXOffsetFromButtonCenter = 0;
					
					// Without nudging, the tap jumps the value to the tapped position with no
					// offset from the thumb center.
					fValue = fPixelValueInValue * currentPoint.x;
					
					// ===============================
					
					fValue = fValue * getMax();
				}
				
				// ===============================
				
				if (fValue <= 0)
				{
					fValue = 0;
				}
				else if (fValue > getMax())
				{
					fValue = getMax();
				}
				
				// ===============================
				
				m_fPrevRealProgressValue = fValue;
				setProgress((int)fValue);
			}
			else
			{
				float		expectedThumbMiddlePoint = fValue * trackingAreaWidth;
				// Remembers where on the thumb the finger landed so dragging keeps that offset
				// instead of snapping the thumb center under the finger.
				mXOffsetFromButtonCenter = (int)(currentPoint.x - expectedThumbMiddlePoint);
				
				int		nVal;
				
				int			px = (int)(currentPoint.x - (mXOffsetFromButtonCenter));
				
				nVal = (int)(((float)px / getTrackingAreaWidth()) * getMax());
				m_fPrevRealProgressValue = nVal;
				
				setProgress(nVal);
			}
			
			// ===============================
			
			long 	mTapCount = 1;
			long 	kMyPreviousTapDeltaTime;
			long 	kMyLastPreviousTapDeltaTime;
			
			// With nudging, a second tap counts as a double tap only within 250 ms and when the
			// tap before it was more than 750 ms earlier, so rapid nudge taps are not all read as
			// double taps.
			if (m_bNudgeValue)
			{
				kMyPreviousTapDeltaTime = 250;
			}
			else
			{
				kMyPreviousTapDeltaTime = 350;
			}
			
			if (m_bNudgeValue)
			{
				kMyLastPreviousTapDeltaTime = 750;
			}
			else
			{
				kMyLastPreviousTapDeltaTime = 0;
			}
			
			if ((curTimeMS - mPreviousTapTimeMS) < kMyPreviousTapDeltaTime &&
				(curTimeMS - mLastPreviousTapTimeMS) > kMyLastPreviousTapDeltaTime)
			{
				mTapCount = 2;
			}
			
			mLastPreviousTapTimeMS = mPreviousTapTimeMS;
			mPreviousTapTimeMS = curTimeMS;
			
			// A double tap sets mbHasDoubleTapped, which makes move events ignored and release use
			// the last recorded value as is.
			if (mTapCount > 1)
			{
				mbHasDoubleTapped = true;
				
				if (m_bAcceptDoubleTaps)
				{
					// Repeat taps reach the delegate only when m_bAcceptDoubleTaps is set; a
					// single tap is always reported.
					delegate.onSeekBarActionDownRepeat(this);
				}
			}
			else
			{
				delegate.onSeekBarActionDown(this);
				mbHasDoubleTapped = false;
			}
		}
	}
	
	private void onSeekBarActionMove(MotionEvent event)
	{
		if (m_bTapAnywhere || mbTappedOutsideThumb == false)
		{
			if (mbHasDoubleTapped == false)
			{
				// ===============================
				// Point comes in tracking-area coordinates...
				// ===============================
				
				Point				currentPoint = new Point(0, 0);
				
				locationInTrackingArea(event, currentPoint);
				
				// ===============================
				
				computeThumbLocationInTrackingArea(m_fPrevRealProgressValue);		// NEEDED to update the slider's thumb position
				
				// ===============================
				
				long		timestamp = event.getEventTime();
				
				// The first move after touch-down has no previous timestamp of its own, so its
				// time difference is 0.
				if (mbFirstTouchesMovedEvent)
				{
					m_PrevTimestamp = timestamp;
				}
				
				float		timeDiff = timestamp - m_PrevTimestamp;
				m_PrevTimestamp = timestamp;
				
				float			absYDiff =  Math.abs(m_PreviousPoint.y - currentPoint.y);		// how much finger has moved vertically, in pixels...
				
				XDirection	dirX = XDirection.NO_X_CHANGE;
				
				if (currentPoint.x == m_PreviousPoint.x)
				{
					dirX = XDirection.NO_X_CHANGE;
				}
				else if (currentPoint.x > m_PreviousPoint.x)
				{
					dirX = XDirection.RIGHT_DIRECTION;
				}
				else if (currentPoint.x < m_PreviousPoint.x)
				{
					dirX = XDirection.LEFT_DIRECTION;
				}
				// ===============================
				
				if (!mbSliderCatched && (timeDiff > 50 || absYDiff < 3 * m_screenDensity || mWhatCatchCheck == 1))
				{
					float					kMinXPixelMovementBeforeCatching = 8 * m_screenDensity;
					
					if (currentPoint.x <= m_hitPoint.x - kMinXPixelMovementBeforeCatching || 
						currentPoint.x >= m_hitPoint.x + kMinXPixelMovementBeforeCatching)
					{
						mbSliderCatched = true;
						
						mWhatCatchCheck++;
						
						if (mWhatCatchCheck == 1)
						{
							if (dirX == XDirection.LEFT_DIRECTION)
							{
								// On the first catch the offset shifts by the catch distance so
								// the value does not jump by the 8 dp the finger already moved.
								mXOffsetFromButtonCenter -= kMinXPixelMovementBeforeCatching;
							}
							else if (dirX == XDirection.RIGHT_DIRECTION)
							{
								mXOffsetFromButtonCenter += kMinXPixelMovementBeforeCatching;
							}
						}
					}
				}
				
				// ===============================
				// Along the Y axis: is the finger moving towards or away from the slider?
				// ===============================
				
				Point	centerPoint = new Point(m_hitPoint.x, m_hitPoint.y);
				
				float	distanceFromYCenter = Math.abs(currentPoint.y - centerPoint.y);
				
				YDirection direction = YDirection.NO_Y_CHANGE;
				
				// Direction is judged from three consecutive points; a single reversed sample
				// gives NO_Y_CHANGE.
				if (currentPoint.y <= centerPoint.y)
				{
					if (currentPoint.y > m_PreviousPoint.y && m_PreviousPoint.y > m_LastPreviousPoint.y)
					{
						direction = YDirection.TOWARDS_SLIDER;	// it means slow down, we are going towards the bar...
					}
					else if (currentPoint.y < m_PreviousPoint.y && m_PreviousPoint.y < m_LastPreviousPoint.y)
					{
						direction = YDirection.AWAY_FROM_SLIDER;	// it means speed up, we are going away from the bar...
					}
					else
					{
						direction = YDirection.NO_Y_CHANGE;
					}
				}
				else
				{
					if (currentPoint.y < m_PreviousPoint.y && m_PreviousPoint.y < m_LastPreviousPoint.y)
					{
						direction = YDirection.TOWARDS_SLIDER;	// it means slow down, we are going towards the bar...
					}
					else if (currentPoint.y > m_PreviousPoint.y && m_PreviousPoint.y > m_LastPreviousPoint.y)
					{
						direction = YDirection.AWAY_FROM_SLIDER;	// it means speed up, we are going away from the bar...
					}
					else
					{
						direction = YDirection.NO_Y_CHANGE;
					}
				}
				
				// ===============================
				
				float		prevVal = m_fPrevRealProgressValue / getMax();
				float		trackingWidth = getTrackingAreaWidth();
				float		fValue;
				float		fPixelValueInValue = 1 / trackingWidth;
				
				fValue = fPixelValueInValue * (currentPoint.x - mXOffsetFromButtonCenter);
				
				float 		xPixelDiff = currentPoint.x - m_PreviousPoint.x;
				
				boolean		bPrecisionIncreased = true;
				
				// Bands are tested widest first; each one farther away halves the horizontal step
				// again.
				if (distanceFromYCenter > SUPER_PRECISION_Y_PIXEL_OFFSET)
				{
					xPixelDiff /= 32;
					
					if (m_bSmartSlider)
					{
						delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_SUPER_DUPER_PRECISION);
					}
				}
				else if (distanceFromYCenter > BEST_PRECISION_Y_PIXEL_OFFSET)
				{
					xPixelDiff /= 16;
					
					if (m_bSmartSlider)
					{
						delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_SUPER_PRECISION);
					}
				}
				else if (distanceFromYCenter > BETTER_PRECISION_Y_PIXEL_OFFSET)
				{
					xPixelDiff /= 8;
					
					if (m_bSmartSlider)
					{
						delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_BEST_PRECISION);
					}
				}
				else if (distanceFromYCenter > GOOD_PRECISION_Y_PIXEL_OFFSET)
				{
					xPixelDiff /= 4;
					
					if (m_bSmartSlider)
					{
						delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_BETTER_PRECISION);
					}
				}
				else if (distanceFromYCenter > REGULAR_PRECISION_Y_PIXEL_OFFSET)
				{
					xPixelDiff /= 2;
					
					if (m_bSmartSlider)
					{
						delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_GOOD_PRECISION);
					}
				}
				else
				{
					// Don't attenuate the finger's displacement - that's 1:1, replicate finger's movement on virtual one
					
					bPrecisionIncreased = false;
					
					if (m_bSmartSlider)
					{
						delegate.onSeekBarActionSetPrecision(this, MySeekBarInterface.CURRENT_PRECISION.MSUIS_REGULAR_PRECISION);
					}
				}
				
				// ===============================
				
				if (mbSliderCatched == false)
				{
					mbFirstTouchesMovedEvent = false;
					m_LastPreviousPoint.set(m_PreviousPoint.x, m_PreviousPoint.y);
					m_PreviousPoint.set(currentPoint.x, currentPoint.y);
				}
				else
				{
					// ===============================
					// The thing down here will make sure that:
					// 1) you don't need to be exactly on the handle to make it "catched"
					// 2) if you hit the track, but the last seen position from the MOVE event are absolutely not matching
					// with a point that would make sense, then the Move point will be ignored [counter check #1]
					// ===============================
					
					if (mWhatCatchCheck == 1)
					{
						// If the first catch happens already away from the bar, the catch is
						// undone and the hit point x moved to the finger so travel is measured
						// again from here.
						if (bPrecisionIncreased == true)
						{
							mbFirstTouchesMovedEvent = false;
							m_LastPreviousPoint.set(m_PreviousPoint.x, m_PreviousPoint.y);
							m_PreviousPoint.set(currentPoint.x, currentPoint.y);

							mbSliderCatched = false;
							
							m_hitPoint.x = currentPoint.x;
							
							return;
						}
						else
						{
							mWhatCatchCheck++;
						}
					}
					
					// ===

					boolean bOutsideLeftRightSliderRange = false;
					
					float nMaxRightBounds = m_LastThumbBounds.width() / 2 + trackingWidth + mXOffsetFromButtonCenter;
					float nMinRightBounds = m_LastThumbBounds.width() / 2 + mXOffsetFromButtonCenter;
					
					if (currentPoint.x < nMinRightBounds)
						bOutsideLeftRightSliderRange = true;
					
					if (currentPoint.x > nMaxRightBounds)
						bOutsideLeftRightSliderRange = true;
					
					// ===============================
					
					
					if (bPrecisionIncreased == true || bOutsideLeftRightSliderRange == false)
					{
						// The "sure" shift along the X axis..
						fValue = prevVal + fPixelValueInValue * xPixelDiff;
						
						// the "unsure" shift: pull the value towards the finger while it approaches the slider
						if (direction == YDirection.TOWARDS_SLIDER)
						{
							float		mAtYMiddleValue = fPixelValueInValue * (currentPoint.x - m_LastThumbBounds.width() / 2);
							float 		mPrecision = distanceFromYCenter;
							
							if (bOutsideLeftRightSliderRange == true)
							{
								// Outside the bar's horizontal range the distance used is reduced
								// by one band so the pull towards the finger starts sooner.
								mPrecision -= REGULAR_PRECISION_Y_PIXEL_OFFSET;
							}
							
							// Guards the division below against a finger exactly on the hit row.
							if (mPrecision != 0)
							{
								float		mAllDif = (mAtYMiddleValue - fValue) / mPrecision;
								float 		mTowardsSliderPrecision = 1 + distanceFromYCenter/BEST_PRECISION_Y_PIXEL_OFFSET;
								
								// Each pixel moved towards the bar closes part of the gap between
								// value and finger position; farther away the pull is weaker.
								fValue += mAllDif / mTowardsSliderPrecision * Math.abs(currentPoint.y - m_PreviousPoint.y);
							}
						} else {
							
							if (!bPrecisionIncreased)
							{
								if (dirX != XDirection.NO_X_CHANGE)
								{
									float		x = m_LastThumbBounds.left + m_LastThumbBounds.width()/2;
									float		correctX;
									
									correctX = x + (currentPoint.x - m_PreviousPoint.x);
									
									if (currentPoint.x != correctX)
									{
										float		mDist = correctX - currentPoint.x;
										if (Math.abs(mDist) >= 1)
										{
											// Handle missed target..
											
											if (dirX == XDirection.LEFT_DIRECTION && currentPoint.x < correctX)
											{
												fValue += (currentPoint.x - m_PreviousPoint.x) * fPixelValueInValue;
											}
											else if (dirX == XDirection.RIGHT_DIRECTION && currentPoint.x > correctX)
											{
												fValue += (currentPoint.x - m_PreviousPoint.x) * fPixelValueInValue;
											}
										}
									}
								}
							}
						}
					}
					
					// ===============================================
					// Plain slider: follow the finger directly
					if (!m_bSmartSlider)
					{
						// Without smart mode the precision result is overridden and the value
						// follows the finger absolutely.
						fValue = currentPoint.x - mXOffsetFromButtonCenter;
						fValue = fValue / trackingWidth;
					}
					
					fValue = fValue * getMax();
					
					// should be kind of rarely necessary...
					if (fValue < 0)
					{
						fValue = 0;
					}
					else if (fValue > getMax())
					{
						fValue = getMax();
					}
					
					// Only changed values are recorded and reported, so a still finger adds
					// nothing to the history.
					if (fValue != m_fPrevRealProgressValue)
					{
						m_aTouchesEvent.time = event.getEventTime();
						m_aTouchesEvent.value = fValue;
						m_aTouchesEvent.xPos = currentPoint.x;
						
						// The same event object is reused on every push.
						m_TouchesHistory.push(m_aTouchesEvent);
						
						setProgress((int)fValue);
						
						delegate.onSeekBarActionMove(this, fValue);
					}
					
					m_fPrevRealProgressValue = fValue;
					
					m_LastPreviousPoint.set(m_PreviousPoint.x, m_PreviousPoint.y);
					m_PreviousPoint.set(currentPoint.x, currentPoint.y);
					
					mbFirstTouchesMovedEvent = false;
				}
			}
		}
	}
	
	private void onSeekBarActionUp(MotionEvent event)
	{
		long				timestamp = event.getEventTime();
		Point				currentPoint = new Point(0, 0);
		
		locationInTrackingArea(event, currentPoint);
		
		m_aTouchesEvent.time = timestamp;
		// The release is recorded with the last value from the drag, not from the release
		// position.
		m_aTouchesEvent.value = m_fPrevRealProgressValue;
		m_aTouchesEvent.xPos = currentPoint.x;
		
		m_TouchesHistory.push(m_aTouchesEvent);
		
		if (m_bUseMostProbableValue)
		{
			// The last touch values may be unreliable, use the most probable value from the history instead...
			m_fPrevRealProgressValue = mostProbableValue();
			
		}
		
		if (mbTappedOutsideThumb)
		{
			mbSliderCatched = true;
		}
		
		// setProgress also overwrites m_fPrevRealProgressValue with the truncated integer value.
		setProgress((int)m_fPrevRealProgressValue);
		delegate.onSeekBarActionUp(this, m_fPrevRealProgressValue);
		
		// Get rid of status..
		m_bIsNudgingNow = false;
		mbTappedOutsideThumb = false;
	}
	
	private void onSeekBarActionCancel(MotionEvent event)
	{
		setProgress((int)m_fPrevRealProgressValue);
		delegate.onSeekBarActionCancel(this);
		
		// Get rid of status..
		m_bIsNudgingNow = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean			onTouchReturnValue;
		
		if (!isEnabled())
		{
			onTouchReturnValue = super.onTouchEvent(event);
		}
		else
		{
			int action = event.getAction();
			
			// ==========================
			// test this condition: if you tap outside the thumb area, the seekbar must NOT be dragged...
			if (m_bTapAnywhere == false && action == MotionEvent.ACTION_DOWN && 
					tappedOutsideThumb(event, getProgress()))
			{
				// don't propagate tap events if user tapped outside the thumb area...
				return false;
			}
			
			// ==========================
			
			onTouchReturnValue = true;
			
			try
			{
				// Move events are never given to the base SeekBar; its dragging would fight the
				// value computed here.
				if (action != MotionEvent.ACTION_MOVE)
				{
					if (m_bNudgeValue && m_bTapAnywhere)
					{
						// While nudging, a tap off the thumb is kept from the base class so it
						// does not jump the bar to the tap position.
						if (tappedOutsideThumb(event, getProgress()))
						{
							// Only if the nudge value is in use and the user tapped outside the thumb
							if (action == MotionEvent.ACTION_DOWN)
							{
								m_bIsNudgingNow = true;
							}
						}
						else
						{
							onTouchReturnValue = super.onTouchEvent(event);	
						}
					}
					else
					{
						onTouchReturnValue = super.onTouchEvent(event);
					}
				}
				
				if (action == MotionEvent.ACTION_MOVE)
				{
					// During a nudge gesture moves are ignored so the nudge step is not dragged
					// away.
					if (m_bIsNudgingNow == false)
					{
						onSeekBarActionMove(event);
					}
				}
				else if (action == MotionEvent.ACTION_DOWN)
				{
					onSeekBarActionDown(event);
				}
				else if (action == MotionEvent.ACTION_UP)
				{
					onSeekBarActionUp(event);
				}
				else if (action == MotionEvent.ACTION_CANCEL)
				{
					onSeekBarActionCancel(event);
				}
			}
			catch (Exception e)
			{
				// Exceptions, for instance from a missing delegate, are printed and the event is
				// still reported as handled.
				e.printStackTrace();
			}
		}
		
		return onTouchReturnValue;
	}
	
	@Override
	public void setProgress(int progress)
	{
		// Both stored values follow every progress change, including calls from outside.
		m_lastSetProgressIntValue = progress;
		m_fPrevRealProgressValue = progress;
		
		super.setProgress(progress);
	}
	
	private MySeekBarInterface   delegate;
}
