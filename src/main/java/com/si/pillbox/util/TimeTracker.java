/*
 * Measures elapsed milliseconds per integer track id between a start and successive laps and logs
 * each lap. Nothing is recorded unless Logger.verbose is true.
 */
package com.si.pillbox.util;

import android.util.SparseArray;

public class TimeTracker {

    public static final String TAG = TimeTracker.class.getSimpleName();

    private SparseArray<Long> startTimes = new SparseArray<>();

    private static TimeTracker instance;

    public static TimeTracker getInstance() {
        if (instance == null) {
            instance = new TimeTracker();
        }

        return instance;
    }

    public void start(int trackId) {
        if (Logger.verbose) {
            startTimes.append(trackId, System.currentTimeMillis());
        }
    }

    public void lap(int trackId, String label) {
        if (Logger.verbose) {
            // Without an earlier start, the fallback 0 makes the logged time the full epoch
            // milliseconds. Each lap resets the start time, so the next lap measures from this
            // point.
            long start = startTimes.get(trackId, 0L);
            long time = System.currentTimeMillis() - start;
            startTimes.append(trackId, System.currentTimeMillis());

            Logger.debug(TAG, label + "(time: " + time + " ms.)");
        }
    }
}
