// Stand-in for the outside wheel widget library (kankan.wheel), written from its callers' use.
package kankan.wheel.widget;

/**
 * Told of every change of a wheel's current item.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
