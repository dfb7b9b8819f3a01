/*
 * Queries the system accessibility manager and sends spoken announcements through it. The checks
 * report whether touch exploration or any accessibility service is on. sendAccessibilityText posts
 * text as an announcement event, and sendAccessibilityTextHandler defers that call on one shared
 * static Handler.
 */
package com.belnovio.myjavalibrary;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

public class AccessibilityUtils {
    /**
     * Read once at class load; each method compares it with the minimum below and returns false or
     * does nothing on older devices.
     */
    static final int m_sdkVersionInt = Build.VERSION.SDK_INT;
    private static final int m_minSdkVersionInt = 16;

    // -------------------- Accessibility utils --------------------
    public static boolean isTalkBackEnabled(Context ctxt) {
        if (m_sdkVersionInt < m_minSdkVersionInt) return false;
        return ((AccessibilityManager)ctxt.getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
    }

    public static boolean isAccessibilityEnabled(Context ctxt) {
        if (m_sdkVersionInt < m_minSdkVersionInt) return false;
        return ((AccessibilityManager)ctxt.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
    }

    public static void sendAccessibilityText(Context ctxt, String txt) {
        if (m_sdkVersionInt < m_minSdkVersionInt) return;
        AccessibilityManager am = (AccessibilityManager) ctxt.getSystemService(ctxt.ACCESSIBILITY_SERVICE);
        // Sending an event while no service is enabled throws IllegalStateException, so the event
        // is built only inside this check.
        if(am.isEnabled()){
            AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();
            accessibilityEvent.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            accessibilityEvent.setClassName(ctxt.getClass().getName());
            accessibilityEvent.setPackageName(ctxt.getPackageName());
            accessibilityEvent.getText().add(txt);
            am.sendAccessibilityEvent(accessibilityEvent);
        }
    }

    /**
     * The no-argument constructor binds to the Looper of the thread that loads this class, so that
     * thread must have one, such as the main thread.
     */
    static final Handler AccessibilityTextHandler = new Handler();

    public static void sendAccessibilityTextHandler(final Context ctxt, final String txt) {
        if (m_sdkVersionInt < m_minSdkVersionInt) return;
        // Stricter than sendAccessibilityText: the text is queued only when touch exploration is
        // on, not merely any service.
        if (!isTalkBackEnabled(ctxt)) return;
        // Setup handler's callback for 500 msec delay, after this elapses it does the real work of sending accessibility text
        // Clearing pending work first means rapid calls only announce the last text, after 500 ms
        // of quiet.
        AccessibilityTextHandler.removeCallbacksAndMessages(null);
        AccessibilityTextHandler.postDelayed(new java.lang.Runnable() {
            @Override public void run() {
                AccessibilityTextHandler.removeCallbacksAndMessages(null);
                sendAccessibilityText(ctxt, txt);
            }
        }, 500);
    }
}
