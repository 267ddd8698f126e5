/*
 * Keeps the schedule current from a sticky background service. Each start re-arms a repeating
 * wake-up alarm that broadcasts "com.si.rebuild" to AlarmReceiver, then asks Scheduler for an
 * asynchronous rebuild. When started with "crt_ntfctns", it first clears the notifications and
 * forces the rebuild. When destroyed, it posts its own restart to run five seconds later.
 */
package com.si.pillbox.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.si.pillbox.PillBoxApp;
import com.si.pillbox.util.Logger;
import com.si.pillbox.dialog.AlarmScheduler;

public class AlarmService extends Service {
    private static final String TAG = AlarmService.class.getSimpleName();

    private void refreshSchedule(boolean force){
        Scheduler.getInstance().rebuildAsync(force);
    }

    private void scheduleRebuildAlarm(){
        long interval = AlarmManager.INTERVAL_HOUR * 2;
        if (Logger.isDebug){
            interval = AlarmManager.INTERVAL_FIFTEEN_MINUTES;
        }

        Intent intent = new Intent(this, AlarmReceiver.class);
        intent.setAction("com.si.rebuild");

        // FLAG_CANCEL_CURRENT drops the PendingIntent from the previous start, so repeated starts
        // replace the alarm instead of stacking it. The first fire is one interval after the
        // latest start.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval,
                interval, pendingIntent);
        Logger.debug(TAG, "setup AlarmManager!");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "AlarmService created.");
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "AlarmService destroyed.");
        Logger.debug(TAG, "waiting for 5 seconds...");
        AlarmScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Restarting service");
                PillBoxApp.startAlarmService(getApplicationContext());
            }
        }, 5000L);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug(TAG, "Processing...");
        scheduleRebuildAlarm();
        // START_STICKY lets the system recreate the service with a null intent, hence the null
        // check, and such restarts take the unforced path. "crt_ntfctns" comes from the daily
        // 00:05 alarm that NotificationHelper arms.
        if (intent != null && intent.getBooleanExtra("crt_ntfctns", false)){
            NotificationHelper.getInstance(this).clearAll();
            refreshSchedule(true);
            Logger.debug(TAG, "CREATE NOTIFICATIONS!");
        } else {
            refreshSchedule(false);
        }
        return START_STICKY;
    }
}
