/*
 * Sends screen-view and event hits to an analytics Tracker that the hosting Application supplies
 * by implementing TrackerProvider. Each send method looks up the tracker through getTracker and
 * does nothing when the application provides none, so callers need no setup checks. Every hit that
 * is sent is also written to the debug log.
 */
package com.si.pillbox.util;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsHelper {

    public static final String TAG = AnalyticsHelper.class.getSimpleName();

    public static void sendScreenView(Activity activity) {
        Tracker tracker = getTracker(activity);
        if (tracker != null) {
            // getLocalClassName gives the class name relative to the package, so the screen name
            // is the full package name, a dot, then that relative name.
            String screenName = activity.getPackageName() + "." + activity.getLocalClassName();
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
            Logger.debug(TAG, "GA sent screenName: " + screenName);
        }
    }

    public static void sendEvent(Activity activity, String category, String action, String label) {
        Tracker tracker = getTracker(activity);
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setLabel(label)
                    .build());
            Logger.debug(TAG, String.format("GA sent: cat: %s, act: %s, lbl: %s", category, action, label));
        }
    }

    public static void sendMovedFloatingButtonEvent(Activity activity) {
        sendEvent(activity, "user actions", "moved floating button", "nothing");
    }

    private static Tracker getTracker(Activity activity) {
        // Any Application that does not implement TrackerProvider yields null here, which makes
        // both send methods skip sending.
        return !(activity.getApplication() instanceof TrackerProvider) ? null : ((TrackerProvider) activity.getApplication()).getTracker();
    }

    public interface TrackerProvider {
        Tracker getTracker();
    }
}
