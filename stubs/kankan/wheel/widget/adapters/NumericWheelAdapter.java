// Stand-in for the outside wheel widget library (kankan.wheel), written from its callers' use.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Items minValue..maxValue; item views come from the item layout with the text in its text view.
 */
public class NumericWheelAdapter {

    private Context context;
    private int minValue;
    private int maxValue;
    private int itemResourceId;
    private int itemTextResourceId;

    public NumericWheelAdapter(Context context, int minValue, int maxValue) {
        this.context = context;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    public int getItemsCount() {
        return maxValue - minValue + 1;
    }

    /** The text of an item; null outside 0..getItemsCount()-1. */
    public CharSequence getItemText(int index) {
        if (index >= 0 && index < getItemsCount()) {
            return Integer.toString(minValue + index);
        }
        return null;
    }

    /** The view of an item; an index outside the items gives an empty row. */
    public View getItem(int index, View convertView, ViewGroup parent) {
        // Unlike the library's adapter, which gives null for an index outside the items, this one
        // fills the row with null text.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(itemTextResourceId);
        text.setText(getItemText(index));
        return convertView;
    }
}
