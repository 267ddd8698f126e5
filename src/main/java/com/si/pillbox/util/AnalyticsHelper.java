package com.si.pillbox.util;

import android.app.Activity;

import com.google.android.gms.analytics.k;

public class AnalyticsHelper {

    public static final String TAG = AnalyticsHelper.class.getSimpleName();

    /**
     * Sends nothing unless the Application implements TrackerProvider. The screen name is the
     * package plus the local class name, e.g. activity com.si.pillbox.ui.Main in package
     * com.si.pillbox gives "com.si.pillbox.ui.Main".
     */
    public static void sendScreenView(Activity activity) {
        k tracker = getTracker(activity);
        if (tracker != null) {
            String screenName = activity.getPackageName() + "." + activity.getLocalClassName();
            tracker.a(screenName);
            tracker.a(new com.google.android.gms.analytics.h.d().a());
            Logger.debug(TAG, "GA sent screenName: " + screenName);
        }
    }

    public static void sendEvent(Activity activity, String category, String action, String label) {
        k tracker = getTracker(activity);
        if (tracker != null) {
            tracker.a(new com.google.android.gms.analytics.h.a_2()
                    .a(category)
                    .b(action)
                    .c(label)
                    .a());
            Logger.debug(TAG, String.format("GA sent: cat: %s, act: %s, lbl: %s", category, action, label));
        }
    }

    public static void sendMovedFloatingButtonEvent(Activity activity) {
        sendEvent(activity, "user actions", "moved floating button", "nothing");
    }

    /**
     * Returns null when the Application does not implement TrackerProvider, and callers then skip
     * sending.
     */
    private static k getTracker(Activity activity) {
        return !(activity.getApplication() instanceof TrackerProvider) ? null : ((TrackerProvider) activity.getApplication()).getTracker();
    }

    public interface TrackerProvider {
        k getTracker();
    }
}
