/*
 * Receives the app's own broadcasts and turns each action string into work: schedule rebuilds,
 * once-a-day reminder and drug notifications, opening screens, and trimming the shared
 * notification held by NotificationHelper. The actions come from PendingIntents built in
 * NotificationHelper and AlarmService. Some of these carry the extras "cancel_foreground" or
 * "hide_after", which onReceive checks after the action switch, so tapping a notification button
 * also removes the shown entry. Schedule work is handed to the Scheduler and ScheduleManager
 * singletons.
 */
package com.si.pillbox.schedule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.si.pillbox.activities.AlarmActivity;
import com.si.pillbox.activities.JournalActivity;
import com.si.pillbox.activities.MainActivity;
import com.si.pillbox.callback.DoseRefillManager;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.util.CommonUtils;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.dialog.AlarmScheduler;

import java.util.Date;
import java.util.List;

public class AlarmReceiver extends BroadcastReceiver {
    private static final String TAG = AlarmReceiver.class.getSimpleName();

    /**
     * Runs on the "com.si.rebuild" broadcast that AlarmService repeats every two hours, or every
     * fifteen minutes in debug builds.
     */
    private void rebuildSchedule(){
        Scheduler.getInstance().requestRebuild(false, false);
        Logger.debug(TAG, "Schedule has been rebuilt by the repeating alarm");
    }

    private void clearNotifications(Context context) {
        NotificationHelper.getInstance(context).clearAll();
    }

    /**
     * The page index travels as the "page" extra, and FLAG_ACTIVITY_NEW_TASK is needed because a
     * receiver context is not an activity.
     */
    private void openMainPage(Context context, int page) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("page", page);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void handleStartAlarm(Context context, Intent intent) {
        Date now = new Date();
        long millis = now.getTime();
        // The "time" extra is compared with the device clock, and a gap over 3 hours (10,800,000
        // ms) in either direction takes the full Scheduler rebuild. For example, an intent stamped
        // 08:00 that arrives at 11:30 is 3.5 hours off. A missing extra defaults to now, which
        // gives a gap of 0 and the normal path.
        if (Math.abs(intent.getLongExtra("time", millis) - millis) > 3 * 3600 * 1000L) {
            Logger.debug(TAG, "Date anomaly detected!");
            Scheduler.getInstance().rebuild(false);
        } else {
            // "from" defaults to true and becomes the store flag of
            // ScheduleManager.rebuildSchedule, which decides whether untaken intakes for today are
            // written to the journal.
            boolean from = intent.getBooleanExtra("from", true);
            ScheduleManager.getInstance(context).rebuildSchedule(from);
        }
    }

    private void updateNotifications(Context context, boolean updateSilently){
        NotificationHelper.getInstance(context).dismissLast(updateSilently);
    }

    private void openPostponeAlarm(Context context){
        // Post Alarm should be called only if AlarmActivity is running
        if (AlarmActivity.isRunning) {
            Intent alarmIntent = new Intent(context, AlarmActivity.class);
            alarmIntent.setAction("post");
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(alarmIntent);
        }
    }

    private void openDismissAlarm(Context context){
        // Dismiss Alarm should be called only if AlarmActivity is running
        if (AlarmActivity.isRunning) {
            Intent alarmIntent = new Intent(context, AlarmActivity.class);
            alarmIntent.setAction("dismiss");
            alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(alarmIntent);
        }
    }

    private void openJournal(Context context){
        Intent journalIntent = new Intent(context, JournalActivity.class);
        journalIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(journalIntent);
    }

    private void notifyReminder(Context context){
        if (Preferences.isNotificationEnabled(context, 1)){
            // addReminderNotification saves this date, so the reminder appears at most once per
            // calendar day however many broadcasts arrive.
            if (!CommonUtils.isSameDay(Preferences.getLastReminderNotification(context))){
                NotificationHelper.getInstance(context).addReminderNotification();
            }
        }
    }

    private void notifyDrugs(final Context context){
        if (Preferences.isNotificationEnabled(context, 2)){
            // The date is saved only when addDrugNotification runs, so while stock is full the
            // load and check repeat on each later broadcast that day.
            if (!CommonUtils.isSameDay(Preferences.getLastDrugNotification(context))){
                final DoseRefillManager refillManager = new DoseRefillManager();
                refillManager.setCallback(new Listener.Callback<Medicine>() {
                    @Override
                    public void onItem(int eventCode, Medicine medicine, Object extra) {
                    }

                    @Override
                    public void onResult(int eventCode, Object extra) {
                    }

                    @Override
                    public void onList(int eventCode, List<Medicine> list, Object extra) {
                        // The manager reports lists under two codes: 11004 passes the loaded list
                        // to refillAll, and 1 carries the list to check. Only the first medicine's
                        // stock level is examined, and an empty list gives no notification. clear
                        // runs only after the code 1 list.
                        if (eventCode == 11004){
                            refillManager.refillAll(list);
                        } else if (eventCode == 1) {
                            if (list.size() > 0){
                                if (list.get(0).getStockLevel() != Medicine.StockLevel.FULL) {
                                    NotificationHelper.getInstance(context).addDrugNotification();
                                }
                            }
                            refillManager.clear();
                        }
                    }
                });
                // Results come back only through the callback's onList above.
                refillManager.loadAll();
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String event = intent.getAction();
        Logger.debug(TAG, "Got event: " + event);

        switch (intent.getAction()){
            case "com.si.start_alarm":
                handleStartAlarm(context, intent);
                break;
            case "com.si.notify_reminder":
                notifyReminder(context);
                break;
            case "com.si.notify_drugs":
                notifyDrugs(context);
                break;
            case "com.si.postpone_alarm":
                openPostponeAlarm(context);
                break;
            case "com.si.dismiss_alarm":
                openDismissAlarm(context);
                break;
            case "com.si.cancel_foreground_not":
                updateNotifications(context, false);
                break;
            case "com.si.delete_notification":
                clearNotifications(context);
                break;
            case "com.si.show_reminders":
                // Pages are counted without the backup page; MainActivity shifts them past it.
                openMainPage(context, 0);
                AlarmScheduler.collapseStatusBar(context);
                break;
            case "com.si.show_drugs":
                openMainPage(context, 2);
                AlarmScheduler.collapseStatusBar(context);
                break;
            case "com.si.show_skipped":
                openJournal(context);
                AlarmScheduler.collapseStatusBar(context);
                break;
            case "com.si.rebuild":
                rebuildSchedule();
                break;
        }

        // These extras are checked after the action, including for actions the switch does not
        // know. "cancel_foreground" wins over "hide_after". Both remove the last, shown item
        // through dismissLast, and with "hide_after" the posted notification is cancelled before
        // it is re-posted.
        if (intent.getBooleanExtra("cancel_foreground", false)){
            updateNotifications(context, false);
        } else if (intent.getBooleanExtra("hide_after", false)) {
            updateNotifications(context, true);
        }
    }
}
