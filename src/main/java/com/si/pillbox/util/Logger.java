/*
 * Wraps android.util.Log with a "dbg:" tag prefix and exposes the isDebug and verbose flags for
 * other code to read. The logging methods here write regardless of either flag.
 */
package com.si.pillbox.util;

import android.os.Build;
import android.util.Log;

public class Logger {
    public static boolean isDebug = detectDebugBuild();
    /**
     * Starts false; TimeTracker records timings only while it is true.
     */
    public static boolean verbose = false;

    public static void debug(String tag, String msg) {
        Log.d("dbg:" + tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e("dbg:" + tag, msg);
    }

    public static void logException(String tag, Throwable e) {
        Log.e("dbg:" + tag, "Error:", e);
    }

    private static boolean detectDebugBuild() {
        boolean result = Build.BOARD.contains("generic") || Build.DEVICE.contains("generic");
        Log.d("dbg:", "IS DEBUG = " + result);
        return result;
    }
}
