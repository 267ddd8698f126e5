// Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics, not to be had here): a
// plain crash-reporting stand-in that logs the non-fatal exceptions it is given.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "Non-fatal exception", throwable);
    }
}
