/*
 * Application entry point that sets up process-wide services once at start-up and keeps the
 * application context in a static field for code without a context of its own. On creation it
 * installs crash reporting and applies the language override. It then opens the database, prepares
 * preferences, the task manager and the scheduler, and starts the alarm service. It also supplies
 * a lazily created analytics tracker to AnalyticsHelper and, in onTerminate, closes the database
 * and releases the task manager.
 */
package com.si.pillbox;

import io.fabric.sdk.android.Fabric;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.schedule.AlarmService;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.AnalyticsHelper;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;

import java.util.Locale;

public class PillBoxApp extends Application implements AnalyticsHelper.TrackerProvider {

    private static final String TAG = PillBoxApp.class.getSimpleName();

    /**
     * Read as consecutive pairs: each even index is a device language to match, and the entry
     * after it is the language shown instead.
     */
    private static final String[] LOCALE_OVERRIDES = {
            "uk", "ru",
            "kk", "ru",
            "ky", "ru",
            "be", "ru",
    };

    /**
     * Set in onCreate; null before that runs.
     */
    private static Context appContext;

    private Tracker tracker;

    public static Context getAppContext() {
        return appContext;
    }

    public static void startAlarmService(Context context) {
        context.startService(new Intent(context, AlarmService.class));
    }

    /**
     * Switches the UI language for the languages listed in LOCALE_OVERRIDES
     * (pairs of default language and the language to use instead).
     */
    public static void applyLocaleOverride(Context context){
        try {
            // length/2 gives four pairs here. Example: device language "uk" matches pair 0, so the
            // configuration locale becomes "ru"; the first match wins and the loop stops.
            for(int i=0; i<LOCALE_OVERRIDES.length/2; i++) {
                String locale = LOCALE_OVERRIDES[i*2];
                String override = LOCALE_OVERRIDES[i*2+1];
                if(Locale.getDefault().getLanguage().equalsIgnoreCase(locale)){
                    Configuration overrideConfiguration = context.getResources().getConfiguration();
                    overrideConfiguration.locale = new Locale(override);
                    context.getResources().updateConfiguration(overrideConfiguration, context.getResources().getDisplayMetrics());
                    break;
                }
            }
        } catch (Exception e){
            // Any failure is only logged, and the device language stays in place.
            Logger.logException(TAG, e);
        }
    }

    /**
     * synchronized so that concurrent first calls create a single tracker from the global_tracker
     * configuration.
     */
    @Override
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return tracker;
    }

    @Override
    public void onCreate() {

        // Crash reporting is installed right after super.onCreate, ahead of the other setup steps,
        // so failures in them can be reported.
        super.onCreate();

        // Set up Crashlytics
        Fabric.with(this, new Crashlytics());

        applyLocaleOverride(getBaseContext());

        appContext = getApplicationContext();

        DatabaseManager.getInstance().open(getApplicationContext());

        Preferences.setupPreferences(getApplicationContext());
        TaskManager.getInstance().init();
        Scheduler.getInstance().init(getApplicationContext());

        startAlarmService(getApplicationContext());

        // In debug builds analytics runs in dry-run mode, so hits are not sent.
        if (Logger.isDebug) {
            GoogleAnalytics.getInstance(this).setDryRun(true);
        }
    }

    @Override
    public void onTerminate() {

        // Closes the database and releases the task manager set up in onCreate.
        DatabaseManager.getInstance().close();
        TaskManager.getInstance().release();

        super.onTerminate();
    }

}
