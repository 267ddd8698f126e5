// Stand-in for com.google.android.gms.analytics.Tracker (Play services analytics, not to be had
// here): a plain analytics stand-in that logs each hit with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        if (screenName != null) {
            hit.put("&cd", screenName);
        }
        Log.i(GoogleAnalytics.TAG, (analytics.isDryRun() ? "Dry run hit: " : "Hit: ") + hit);
    }
}
