/*
 * Counts nested sessions in one lazily created shared instance so callers can tell the first start
 * and the last end apart.
 */
package com.si.pillbox.util;

public class SessionCounter {

    public static final String TAG = SessionCounter.class.getSimpleName();

    private int count = 0;

    private static SessionCounter instance;

    public static SessionCounter getInstance() {
        if (instance == null) {
            instance = new SessionCounter();
        }
        return instance;
    }

    public boolean startSession() {
        count++;
        Logger.debug(TAG, "Session counter was increased, value = " + count);
        return count == 1;
    }

    public boolean endSession() {
        // The count never drops below zero, so extra end calls keep returning true. The sequence
        // start, start, end, end returns true, false, false, true.
        if (count > 0) {
            count--;
            Logger.debug(TAG, "Session counter was decreased, value = " + count);
        }
        return count == 0;
    }
}
