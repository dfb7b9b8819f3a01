// Stand-in for the outside wheel widget library (kankan.wheel), written from its callers' use.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * A vertical wheel showing the current item with one neighbour above and below. Dragging up by
 * one item's height steps to the next item, dragging down to the previous one. Animated changes
 * happen at once.
 */
public class WheelView extends LinearLayout {

    /**
     * Three rows are shown; the library's wheel shows five by default.
     */
    private static final int NEIGHBOURS = 1;

    private NumericWheelAdapter viewAdapter;
    private int currentItem;
    private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
    private float lastY;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setViewAdapter(NumericWheelAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        updateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** An index outside the items is ignored. */
    public void setCurrentItem(int index, boolean animated) {
        if (viewAdapter == null || index < 0 || index >= viewAdapter.getItemsCount() || index == currentItem) {
            return;
        }
        int old = currentItem;
        currentItem = index;
        updateItems();
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onChanged(this, old, currentItem);
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            lastY = event.getY();
            return true;
        case MotionEvent.ACTION_MOVE:
            int itemHeight = Math.max(1, getChildAt(NEIGHBOURS).getHeight());
            while (event.getY() - lastY >= itemHeight) {
                lastY += itemHeight;
                setCurrentItem(currentItem - 1);
            }
            while (lastY - event.getY() >= itemHeight) {
                lastY -= itemHeight;
                setCurrentItem(currentItem + 1);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    /** Shows items currentItem-NEIGHBOURS..currentItem+NEIGHBOURS, reusing the rows already there. */
    private void updateItems() {
        for (int k = 0; k <= 2 * NEIGHBOURS; k++) {
            View row = getChildAt(k);
            View item = viewAdapter.getItem(currentItem - NEIGHBOURS + k, row, this);
            if (item != row) {
                if (row != null) removeViewAt(k);
                addView(item, k);
            }
        }
    }
}
