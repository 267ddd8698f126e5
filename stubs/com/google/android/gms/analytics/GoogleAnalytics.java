// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Play services analytics, not to
// be had here): a plain analytics stand-in whose trackers log the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

public final class GoogleAnalytics {

    static final String TAG = "GoogleAnalytics";

    private static GoogleAnalytics instance;

    private boolean dryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
        Log.i(TAG, "Dry run: " + dryRun);
    }

    boolean isDryRun() {
        return dryRun;
    }
}
