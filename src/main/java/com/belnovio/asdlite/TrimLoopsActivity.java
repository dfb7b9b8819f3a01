/*
 * Lets the user nudge the current loop's start or end point by a signed offset of up to a few
 * seconds, in 10 ms steps, and then apply or undo that change on the shared player model. Three
 * linked wheels hold the offset as signed digits for seconds, 100 ms and 10 ms, each counted from
 * its middle item. The wheel listener keeps the digits' signs consistent and carries overflow
 * between wheels. It then calls computeCurrentValue, which sums the digits, clamps the result to
 * the allowed range and stores it as the pending offset for the selected point. onButtonClicked
 * switches between the points, applies the pending offset or undoes the last applied one.
 */
package com.belnovio.asdlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import com.belnovio.jniglue.PlayerModel;

import java.util.Locale;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

@SuppressLint("DefaultLocale")
public class TrimLoopsActivity extends Activity {

    /**
     * Intent extra key that chooses which point is edited first; if the extra is absent, the start
     * point is used.
     */
    public static final String IS_START_POINT_String = "TrimLoops_IsStartPoint";

    private WheelView secondsWheel;
    private WheelView ms100Wheel;
    private WheelView ms10Wheel;

    /**
     * Index of the item meaning zero on each wheel; item index minus this gives a signed step
     * count.
     */
    private int secondsWheelMiddleItem;
    private int ms100WheelMiddleItem;
    private int ms10WheelMiddleItem;

    private PlayerModel m_playerModel;
    /**
     * True while the loop start is being edited and false for the loop end; it decides which pair
     * of offset fields the wheels read and write.
     */
    private boolean m_bIsStartPoint;
    /**
     * When set, applying an end-point change during playback moves the playhead to one second
     * before the new end.
     */
    private boolean m_bRestartPlaybackWhenEditingEndPoint = true;

    /**
     * Pending, not yet applied offsets in ms, kept separately per point so that switching the
     * radio buttons restores each point's own pending value.
     */
    private int m_curStartOffsetValueMS;
    private int m_curEndOffsetValueMS;
    /**
     * Last applied offset per point, used by the regret button to undo it; 0 means there is
     * nothing to undo.
     */
    private int m_prevStartOffsetValueMS;
    private int m_prevEndOffsetValueMS;

    private Button buttonApply;
    private Button buttonRegret;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set a view
        setContentView(R.layout.trim_loops_layout);
        RadioButton radioButtonStartPoint = findViewById(R.id.radioButtonStartPoint);
        RadioButton radioButtonEndPoint = findViewById(R.id.radioButtonEndPoint);
        buttonApply = findViewById(R.id.buttonApply);
        // Both buttons start disabled: apply turns on only for a nonzero pending offset, and
        // regret only after an apply.
        buttonApply.setEnabled(false);
        buttonRegret = findViewById(R.id.buttonRegret);
        buttonRegret.setEnabled(false);

        m_bIsStartPoint = getIntent().getBooleanExtra(IS_START_POINT_String, true);
        radioButtonStartPoint.setChecked(m_bIsStartPoint);
        radioButtonEndPoint.setChecked(!m_bIsStartPoint);

        // Edits go straight to the application-wide player model, so applied changes affect
        // playback at once.
        m_playerModel = ((AmazingApplication) getApplication()).m_playerModel;

        // setup seconds wheel
        secondsWheel = findViewById(R.id.sec);
        // Items run from -2 to 2 seconds, so there are 5 items and the middle index is (5 - 1) / 2
        // = 2.
        SpeedAdapter speedAdapter1 = new SpeedAdapter(this, -2, 2, 1);
        secondsWheel.setViewAdapter(speedAdapter1);
        secondsWheelMiddleItem = (speedAdapter1.getItemsCount() - 1) / 2;
        secondsWheel.setCurrentItem(secondsWheelMiddleItem);
        secondsWheel.addChangingListener(anyListener);

        // setup 100 ms wheel
        ms100Wheel = findViewById(R.id.ms100);
        // Items run from -90 to 90 steps of 100 ms, 181 items, so the middle index is 90.
        SpeedAdapter speedAdapter2 = new SpeedAdapter(this, -9000, 9000, 100);
        ms100Wheel.setViewAdapter(speedAdapter2);
        ms100WheelMiddleItem = (speedAdapter2.getItemsCount() - 1) / 2;
        ms100Wheel.setCurrentItem(ms100WheelMiddleItem);
        ms100Wheel.addChangingListener(anyListener);

        // setup 10 ms wheel
        ms10Wheel = findViewById(R.id.ms10);
        // Same 181-item layout as the 100 ms wheel, but with 10 ms steps.
        SpeedAdapter speedAdapter3 = new SpeedAdapter(this, -900, 900, 10);
        ms10Wheel.setViewAdapter(speedAdapter3);
        ms10WheelMiddleItem = (speedAdapter3.getItemsCount() - 1) / 2;
        ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
        ms10Wheel.addChangingListener(anyListener);

        // The title shows the selected point's current absolute position, not the pending offset.
        SetTitleAndPosition();
    }

    /*
     * All changes listener
     */
    private OnWheelChangedListener anyListener = new OnWheelChangedListener() {
        // Keeps the three wheels reading as one signed number, then recomputes the offset and
        // wraps the finer wheels.
        public void onChanged(WheelView wheel, final int oldValue, final int newValue) {

            // Define additional wheel position adjustments.
            if (wheel == ms100Wheel)
            {
                // When the 100 ms wheel turns from zero-or-positive to negative, a positive 10 ms
                // digit is reset to zero so the digits do not carry mixed signs; the next branch
                // handles the mirror case.
                if (newValue < ms100WheelMiddleItem && oldValue >= ms100WheelMiddleItem) {
                    if (ms10Wheel.getCurrentItem() >= ms10WheelMiddleItem) {
                        ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
                    }
                }
                else if (newValue > ms100WheelMiddleItem && oldValue <= ms100WheelMiddleItem) {
                    if (ms10Wheel.getCurrentItem() <= ms10WheelMiddleItem) {
                        ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
                    }
                }
            }
            else if (wheel == secondsWheel) {
                // A seconds wheel sign change resets both finer wheels in the same way, for
                // example +1 s +300 ms going to -1 s leaves -1 s +0 +0.
                if (newValue < secondsWheelMiddleItem && oldValue >= secondsWheelMiddleItem) {
                    if (ms100Wheel.getCurrentItem() >= ms100WheelMiddleItem) {
                        ms100Wheel.setCurrentItem(ms100WheelMiddleItem);
                    }
                    if (ms10Wheel.getCurrentItem() >= ms10WheelMiddleItem) {
                        ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
                    }
                }
                else if (newValue > secondsWheelMiddleItem && oldValue <= secondsWheelMiddleItem) {
                    if (ms100Wheel.getCurrentItem() <= ms100WheelMiddleItem) {
                        ms100Wheel.setCurrentItem(ms100WheelMiddleItem);
                    }
                    if (ms10Wheel.getCurrentItem() <= ms10WheelMiddleItem) {
                        ms10Wheel.setCurrentItem(ms10WheelMiddleItem);
                    }
                }
            }

            // This runs after the sign adjustments so the summed value uses the corrected digits;
            // it may also move all the wheels if the value needs clamping.
            computeCurrentValue();

            // Wheels cycling
            if (wheel == ms10Wheel)
            {
                // Each finer wheel spans only -9..9 steps around its middle before wrapping. Going
                // past that moves it back 10 steps and carries one step into the next coarser
                // wheel, e.g. 10 ms step +10 becomes 0 with +100 ms. When the coarser wheel is
                // already at its end, the finer wheel keeps counting instead of wrapping.
                if (newValue > oldValue && newValue > ms10WheelMiddleItem + 9 && ms100Wheel.getCurrentItem() < 2 * ms100WheelMiddleItem) {
                    ms10Wheel.setCurrentItem(newValue - 10);
                    ms100Wheel.setCurrentItem(ms100Wheel.getCurrentItem() + 1, true);
                }
                else if (newValue < oldValue && newValue < ms10WheelMiddleItem - 9 && ms100Wheel.getCurrentItem() > 0) {
                    ms10Wheel.setCurrentItem(newValue + 10);
                    ms100Wheel.setCurrentItem(ms100Wheel.getCurrentItem() - 1, true);
                }
            }
            else if (wheel == ms100Wheel)
            {
                // Same carry one level up: ten 100 ms steps become one second, for example +1000
                // ms on this wheel becomes 0 with seconds +1.
                if (newValue > oldValue && newValue > ms100WheelMiddleItem + 9 && secondsWheel.getCurrentItem() < 2 * secondsWheelMiddleItem) {
                    ms100Wheel.setCurrentItem(newValue - 10);
                    secondsWheel.setCurrentItem(secondsWheel.getCurrentItem() + 1, true);
                }
                else if (newValue < oldValue && newValue < ms100WheelMiddleItem - 9 && secondsWheel.getCurrentItem() > 0) {
                    ms100Wheel.setCurrentItem(newValue + 10);
                    secondsWheel.setCurrentItem(secondsWheel.getCurrentItem() - 1, true);
                }
            }
        }
    };

    /**
     * The model gives the start as a fraction of the track length, for example 0.25 of a 120 s
     * track gives 30000 ms.
     */
    private int currentLoopStartPositionMS()
    {
        float totalTimeInSec = m_playerModel.GetTotalPlayingTime();
        return (int) (m_playerModel.GetStartPosition() * totalTimeInSec * 1000);
    }

    private int currentLoopEndPositionMS()
    {
        float totalTimeInSec = m_playerModel.GetTotalPlayingTime();
        return (int) (m_playerModel.GetEndPosition() * totalTimeInSec * 1000);
    }

    private int totalTimeMS()
    {
        float totalTimeInSec = m_playerModel.GetTotalPlayingTime();
        return (int) (totalTimeInSec * 1000);
    }

    /**
     * Regret is offered only when the currently selected point has an applied change to undo.
     */
    private void SetRegretButtonState()
    {
        if (m_bIsStartPoint)
        {
            buttonRegret.setEnabled(m_prevStartOffsetValueMS != 0);
        }
        else
        {
            buttonRegret.setEnabled(m_prevEndOffsetValueMS != 0);
        }

    }
    private String formatTimeString (int posMilliSeconds)
    {
        // Produces min:sec:ms with ms rounded to 10. For example, 61234 ms gives "1:01:230".
        // Rounding first lets 995 ms and above carry into the seconds.
        posMilliSeconds = (posMilliSeconds + 5) / 10 * 10;
        float currentPosSec = posMilliSeconds / 1000.0f;

        int min = (int)currentPosSec / 60;
        int sec = (int)currentPosSec % 60;

        // The float fraction can fall just short, for example 229 instead of 230, so it is rounded
        // back to the nearest 10.
        int ms = (int)((currentPosSec - (int)currentPosSec) * 1000.0f);
        int rest = ms%10;
        if (rest<5)
            ms-=rest;
        else
            ms+=(10-rest);

        boolean bMilliSeconds = true;

        if (bMilliSeconds)
            return String.format(Locale.getDefault(), "%d:%02d:%03d",min,sec,ms);

        return String.format(Locale.getDefault(), "%d:%02d",min,sec);
    }

    /**
     * Title is rebuilt from the model, so it reflects only applied changes.
     */
    private void SetTitleAndPosition()
    {
        if (m_bIsStartPoint)
        {
            setTitle("Trim Loop    " + formatTimeString(currentLoopStartPositionMS()));
        }
        else
        {
            setTitle("Trim Loop    " + formatTimeString(currentLoopEndPositionMS()));
        }
    }

    /**
     * Splits a signed offset into the three wheel digits and applies the sign to all of them. For
     * example -1230 gives 1, 2 and 3, so each wheel is set that many items below its middle.
     * Anything below 10 ms is dropped.
     */
    private void SetMinMaxWheelPositions(int ms, boolean bAnimated)
    {
        boolean bIsPositive = ms >= 0;

        int absVal = Math.abs(ms);

        int secondsPart = 0;
        int p100MSPart = 0;
        int p10MSPart = 0;
        if (absVal > 0 ) {
            secondsPart = absVal / 1000;
            int secondsRest = absVal - (secondsPart * 1000);
            p100MSPart = secondsRest / 100;
            int p100MSRest = secondsRest - (p100MSPart * 100);
            p10MSPart = p100MSRest / 10;
        }

        if (bIsPositive) {
            secondsWheel.setCurrentItem(secondsWheelMiddleItem + secondsPart, bAnimated);
            ms100Wheel.setCurrentItem(ms100WheelMiddleItem + p100MSPart, bAnimated);
            ms10Wheel.setCurrentItem(ms10WheelMiddleItem + p10MSPart, bAnimated);
        }
        else {
            secondsWheel.setCurrentItem(secondsWheelMiddleItem - secondsPart, bAnimated);
            ms100Wheel.setCurrentItem(ms100WheelMiddleItem - p100MSPart, bAnimated);
            ms10Wheel.setCurrentItem(ms10WheelMiddleItem - p10MSPart, bAnimated);
        }

    }


    /**
     * Converts the wheel positions into a signed offset, clamps it so the loop stays valid, and
     * stores it as the pending offset for the selected point.
     */
    private void computeCurrentValue() {

        int sec = secondsWheel.getCurrentItem() - secondsWheelMiddleItem;
        int ms100 = ms100Wheel.getCurrentItem() - ms100WheelMiddleItem;
        int ms10 = ms10Wheel.getCurrentItem() - ms10WheelMiddleItem;

        // For example seconds +1, 100 ms -2 and 10 ms +3 give 1000 - 200 + 30 = 830 ms.
        int val = sec * 1000 + ms100 * 100 + ms10 * 10;

        int loopstart = currentLoopStartPositionMS();
        int loopEnd = currentLoopEndPositionMS();

        if (m_bIsStartPoint)
        {
            // A start point may not move before 0, for example with the start at 500 ms, -1000 is
            // clamped to -500 and the wheels are redrawn to show it.
            if (val < 0) {

                if ((loopstart - Math.abs(val)) < 0) {
                    val = -loopstart;
                    SetMinMaxWheelPositions(val, false);
                }
            }
            else if (val > 0)
            {
                // The start must stay at least 1000 ms before the loop end.
                if (loopstart + val > (loopEnd - 1000)) {
                    val = loopEnd - 1000 - loopstart;
                    SetMinMaxWheelPositions(val, false);
                }
            }
            m_curStartOffsetValueMS = val;
        }
        else
        {
            if (val < 0) {

                // The end must stay at least 1000 ms after the loop start, so a negative end
                // offset is limited to -(end - 1000 - start).
                if ((loopEnd - Math.abs(val)) < (loopstart + 1000)) {
                    val = -(loopEnd - 1000 - loopstart);
                    SetMinMaxWheelPositions(val, false);
                }
            }
            else if (val > 0)
            {
                // The end may not go past the track's total length.
                if (loopEnd + val > totalTimeMS()) {
                    val = totalTimeMS() - loopEnd;
                    SetMinMaxWheelPositions(val, false);
                }
            }
            m_curEndOffsetValueMS = val;
        }


        // Apply turns on only when there is something to change.
        buttonApply.setEnabled(val != 0);

        SetRegretButtonState();
    }

    /**
     * OnClick handler for UI buttons
     */
    public void onButtonClicked(View view) {

        // Handles the two radio buttons, apply and regret, picked by view id.
        int nViewID = view.getId();

        if (nViewID == R.id.radioButtonStartPoint) {
            boolean checked = ((RadioButton) view).isChecked();
            if (checked)
            {
                m_bIsStartPoint = true;
                // Shows the start point's own pending offset again, animated.
                SetMinMaxWheelPositions(m_curStartOffsetValueMS, true);
            }
            SetRegretButtonState();
            SetTitleAndPosition();
        }
        else if (nViewID == R.id.radioButtonEndPoint){
            boolean checked = ((RadioButton) view).isChecked();
            if (checked)
            {
                m_bIsStartPoint = false;
                SetMinMaxWheelPositions(m_curEndOffsetValueMS, true);
            }
            SetRegretButtonState();
            SetTitleAndPosition();
        }
        else if (nViewID == R.id.buttonApply) {

            if (m_bIsStartPoint)
            {
                // The new absolute position becomes a fraction of the track, clamped to 0..1
                // before it is given to the model.
                float msNewAbsolutePosition = currentLoopStartPositionMS() + m_curStartOffsetValueMS;
                float fNewStartVal = msNewAbsolutePosition / totalTimeMS();

                if (fNewStartVal < 0) fNewStartVal = 0;
                else if (fNewStartVal > 1) fNewStartVal = 1;
                m_playerModel.SetStartSliderAction(fNewStartVal, false);

                // The applied offset is kept for undo and the pending offset is cleared, because
                // the model's point now includes it.
                m_prevStartOffsetValueMS = m_curStartOffsetValueMS;
                m_curStartOffsetValueMS = 0;
            }
            else
            {
                float msNewAbsolutePosition = currentLoopEndPositionMS() + m_curEndOffsetValueMS;
                float fNewEndVal = msNewAbsolutePosition / totalTimeMS();

                if (fNewEndVal < 0) fNewEndVal = 0;
                else if (fNewEndVal > 1) fNewEndVal = 1;

                // Only if one second before the new end still lies after the loop start, so the
                // playhead stays inside the loop.
                if (m_bRestartPlaybackWhenEditingEndPoint && m_playerModel.IsPlaying() && ((msNewAbsolutePosition - 1000.0f) > currentLoopStartPositionMS()))
                {
                    float RestartVal = (msNewAbsolutePosition - 1000.0f) / totalTimeMS();
                    m_playerModel.SetCurrentPosition(RestartVal);
                }
                m_playerModel.SetEndSliderAction(fNewEndVal, false);

                m_prevEndOffsetValueMS = m_curEndOffsetValueMS;
                m_curEndOffsetValueMS = 0;
            }

            // The wheels go back to zero because the change is now part of the model's point.
            SetMinMaxWheelPositions(0, true);
            SetTitleAndPosition();
        }
        else if (nViewID == R.id.buttonRegret) {

            if (m_bIsStartPoint)
            {
                // Undo subtracts the last applied offset from the point's current position,
                // clamped to 0..1 like apply.
                float msNewAbsolutePosition = currentLoopStartPositionMS() - m_prevStartOffsetValueMS;
                float fNewStartVal = msNewAbsolutePosition / totalTimeMS();

                if (fNewStartVal < 0) fNewStartVal = 0;
                else if (fNewStartVal > 1) fNewStartVal = 1;
                m_playerModel.SetStartSliderAction(fNewStartVal, false);

                // The undone offset returns as the pending offset on the wheels, so applying again
                // redoes it; clearing the stored offset allows only one undo.
                m_curStartOffsetValueMS = m_prevStartOffsetValueMS;
                m_prevStartOffsetValueMS = 0;
                SetMinMaxWheelPositions(m_curStartOffsetValueMS, true);
            }
            else
            {
                float msNewAbsolutePosition = currentLoopEndPositionMS() - m_prevEndOffsetValueMS;
                float fNewEndVal = msNewAbsolutePosition / totalTimeMS();

                if (fNewEndVal < 0) fNewEndVal = 0;
                else if (fNewEndVal > 1) fNewEndVal = 1;

                m_playerModel.SetEndSliderAction(fNewEndVal, false);

                m_curEndOffsetValueMS = m_prevEndOffsetValueMS;
                m_prevEndOffsetValueMS = 0;
                SetMinMaxWheelPositions(m_curEndOffsetValueMS, true);
            }

            SetTitleAndPosition();
        }

    }

    /**
     * Wheel adapter
     */
    private class SpeedAdapter extends NumericWheelAdapter {

        /**
         * Item index that stands for zero, equal to maxValue / step because the range is
         * symmetric.
         */
        private int middleItem;
        private int step;

        public SpeedAdapter(Context context, int minValue, int maxValue, int step) {
            // The underlying numeric range is in steps, for example -9000..9000 with step 100
            // gives -90..90.
            super(context, minValue / step, maxValue / step);
            this.step = step;
            this.middleItem = maxValue / step;
            setItemResource(R.layout.wheel_text_item);
            setItemTextResource(R.id.wheel_text);
        }

        @Override
        public CharSequence getItemText(int index) {
            if (index >= 0 && index < getItemsCount()) {
                String value = "";
                // The label is the signed value in real units, for example index 93 on the 100 ms
                // wheel gives (93 - 90) * 100 = "300 ms"; a step of 1 marks the seconds wheel.
                int val = (index - middleItem) * step;
                if (step == 1)
                {
                    value = String.format(Locale.getDefault(), "%d sec",val);
                }
                else
                {
                    value = String.format(Locale.getDefault(), "%d ms",val);
                }
                return value;
            }
            return null;
        }
    }
}
