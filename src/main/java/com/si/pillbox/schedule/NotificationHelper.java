/*
 * Keeps one Android notification, id 1, that stands for a list of in-app items. The
 * highest-priority item supplies the text, the tap target and the buttons, and when several items
 * exist an inbox style lists them all. Add methods key items by id, so re-adding replaces an item,
 * and each add re-posts through updateNotifications, while dismissLast, removeNotification and
 * clearAll take items away. Each tap and button is a broadcast PendingIntent back to
 * AlarmReceiver. The class also arms AlarmManager alarms for the reminder and drug checks and for
 * the daily AlarmService start.
 */
package com.si.pillbox.schedule;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.si.pillbox.R;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.model2.ScheduleItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class NotificationHelper {
    public static final String TAG = NotificationHelper.class.getSimpleName();

    /**
     * Created lazily and kept for the process, so the first context passed to getInstance is the
     * one every later call uses.
     */
    private static NotificationHelper instance;

    private PendingIntent createPendingIntent(String action){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(action);
        // Every broadcast here shares request code 0, yet the PendingIntents stay apart because
        // their actions differ. FLAG_UPDATE_CURRENT refreshes the extras of an existing one with
        // the same action.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Context context;
    private Bitmap largeIcon;
    private NotificationManagerCompat notificationManager;
    /**
     * updateNotifications sorts this by ascending priority, so the last element is the one on
     * display, which dismissLast relies on.
     */
    private List<NotificationItem> notifications = new ArrayList<>();
    /**
     * One-shot flag set by silence() that suppresses sound and vibration for the next non-empty
     * update only.
     */
    private boolean quiet = false;

    private Comparator<NotificationItem> priorityComparator = new Comparator<NotificationItem>() {
        @Override
        public int compare(NotificationItem lhs, NotificationItem rhs) {
            // Orders by plain subtraction, and the priorities used here are 0 and 1, so it cannot
            // overflow. Collections.sort is stable, so among equal priorities the most recently
            // added item ends up last.
            return lhs.priority - rhs.priority;
        }
    };

    private NotificationHelper(Context context){
        notificationManager = NotificationManagerCompat.from(context);
        this.context = context;
        largeIcon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.pill_box_icon);
    }

    public static NotificationHelper getInstance(Context context){
        if (instance == null){
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public static class NotificationAction{
        public PendingIntent intent;
        public String label;

        public NotificationAction(PendingIntent intent, String label) {
            this.intent = intent;
            this.label = label;
        }
    }

    public static class NotificationItem{
        public int id;
        public String text;
        public int priority;

        public NotificationAction primaryAction;
        public List<NotificationAction> actions;
    }

    private void addNotification(NotificationItem item){
        // Removing any item with the same id first keeps ids unique and moves a re-added item to
        // the end of its priority group.
        removeNotification(item.id);
        notifications.add(item);
        Logger.debug(TAG, "Notification added: " + item.id);
        updateNotifications(false);
    }

    private void scheduleDrugsNotification(){
        // Noon today, with the current seconds kept, and AlarmManager delivers a time already past
        // at once. The action-specific PendingIntent with FLAG_CANCEL_CURRENT replaces any earlier
        // drug alarm.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 12);
        calendar.set(Calendar.MINUTE, 0);

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.si.notify_drugs");

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    private NotificationCompat.Builder createBuilder(){
        return new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.owl_icon_white)
                .setLargeIcon(largeIcon)
                .setContentTitle(context.getString(R.string.app_name));
    }

    private PendingIntent showRemindersIntent(){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.si.show_reminders");
        // "hide_after" makes AlarmReceiver drop the shown item with a silent update after it opens
        // the reminders page.
        intent.putExtra("hide_after", true);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent showDrugsIntent(){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.si.show_drugs");
        intent.putExtra("hide_after", true);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent postponeIntent(){
        return createPendingIntent("com.si.postpone_alarm");

    }

    private PendingIntent dismissIntent(){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.si.dismiss_alarm");
        // "cancel_foreground" makes AlarmReceiver drop the shown item right after it forwards the
        // dismiss to a running AlarmActivity.
        intent.putExtra("cancel_foreground", true);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent cancelForegroundIntent(){
        return createPendingIntent("com.si.cancel_foreground_not");
    }

    private PendingIntent showSkippedIntent(){
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.si.show_skipped");
        intent.putExtra("hide_after", true);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * 00:05, repeating daily; the first start is the next 00:05 to come. It starts AlarmService
     * with "crt_ntfctns".
     */
    public void scheduleDailyNotifications(){
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("crt_ntfctns", true);

        PendingIntent pendingIntent = PendingIntent.getService(context,
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Seconds and milliseconds keep their current values. Called at 10:00, today's 00:05 has
        // passed, so the first fire is tomorrow at 00:05; called at 00:03, it is today at 00:05.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 5);
        if (calendar.before(Calendar.getInstance())) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }

        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    public void removeNotification(int id){
        Logger.debug(TAG, "Searching '" + id + "' notification to remove!");
        Iterator<NotificationItem> iterator = notifications.iterator();
        while(iterator.hasNext()){
            // Removes every item with the id, not only the first, and an unknown id changes
            // nothing. The notification is not re-posted here.
            if (iterator.next().id == id){
                Logger.debug(TAG, "Notification '" + id + "' removed!");
                iterator.remove();
            }
        }
    }

    /**
     * Fires one hour before an intake earlier than 08:00, otherwise at 08:00; e.g. an intake at
     * 06:30 gives 05:30.
     */
    void scheduleReminderAlarm(ScheduleItem event){
        Calendar calendar = Calendar.getInstance();

        if (event.intake.getTime().getHours() < 8){
            // Calendar is lenient, so an intake at 00:30 gives hour -1, which rolls back to 23:30
            // of the previous day.
            calendar.set(Calendar.HOUR_OF_DAY, event.intake.getTime().getHours() - 1);
            calendar.set(Calendar.MINUTE, event.intake.getTime().getMinutes());
        } else {
            calendar.set(Calendar.HOUR_OF_DAY, 8);
            calendar.set(Calendar.MINUTE, 0);
        }

        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("com.si.notify_reminder");
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
    }

    void scheduleFromDoses(List<ScheduleItem> doses){
        if (doses == null || doses.size() == 0){
            Logger.debug(TAG, "No events - no notifications :)");
        } else {
            // Only the first item decides the reminder time, and the drug check is armed once for
            // any non-empty list.
            scheduleReminderAlarm(doses.get(0));
            scheduleDrugsNotification();
        }
    }

    public void dismissLast(boolean updateSilently){
        if (notifications.size() > 0) {
            // The last update sorted the list, so this removes the item currently shown. It then
            // re-posts the rest, or clears everything when none remain.
            int lastActive = notifications.size() - 1;
            removeNotification(notifications.get(lastActive).id);
            updateNotifications(updateSilently);
        }
    }

    public void clearAll(){
        Logger.debug(TAG, "Cleared all notifications!");
        // cancelAll removes every notification the app posted. The quiet flag is not reset here.
        notificationManager.cancel(1);
        notificationManager.cancelAll();
        notifications.clear();
    }

    public void addNotificationOfType(int type){
        NotificationItem item = new NotificationItem();
        // Every type shares id 3 and priority 1, so at most one such item exists, and it outranks
        // reminder and drug items at priority 0. Type 1 offers cancel and postpone, type 2 offers
        // show-skipped and cancel, type 3 offers the skipped-doses text, and type 4 offers show
        // only.
        item.priority = 1;
        item.id = 3;
        item.actions = new ArrayList<>();

        switch (type){
            case 1:
                item.text = context.getString(R.string.notification_alarm_time);
                item.primaryAction =
                        new NotificationAction(dismissIntent(), context.getString(R.string.cancel));
                item.actions.add(item.primaryAction);
                item.actions.add(
                        new NotificationAction(
                                postponeIntent(), context.getString(R.string.postpone)));
                break;
            case 2:
                item.text = context.getString(R.string.notification_alarm_time);
                item.primaryAction =
                        new NotificationAction(showSkippedIntent(), context.getString(R.string.show));
                item.actions.add(item.primaryAction);
                item.actions.add(
                        new NotificationAction(
                                dismissIntent(), context.getString(R.string.cancel)));
                break;
            case 3:
                item.text = context.getString(R.string.notification_skipped);
                item.primaryAction =
                        new NotificationAction(
                                showSkippedIntent(), context.getString(R.string.skipped_doses));
                item.actions.add(item.primaryAction);
                break;
            case 4:
                item.text = context.getString(R.string.notification_alarm_time);
                item.primaryAction =
                        new NotificationAction(showSkippedIntent(), context.getString(R.string.show));
                item.actions.add(item.primaryAction);
                break;
            default:
                break;
        }

        addNotification(item);
    }

    public void updateNotifications(boolean updateSilently){
        if (notifications.size() == 0){
            clearAll();
        } else {
            if (updateSilently) {
                // With updateSilently, the posted notification is cancelled before notify re-posts
                // it under the same id.
                notificationManager.cancel(1);
            }
            Collections.sort(notifications, priorityComparator);
            NotificationItem item = notifications.get(notifications.size() - 1);
            NotificationCompat.Builder notificationBuilder = createBuilder();

            notificationBuilder.setContentText(item.text);
            notificationBuilder.setContentIntent(item.primaryAction.intent);
            // The delete intent broadcasts "com.si.delete_notification", so swiping the
            // notification away makes AlarmReceiver clear every item.
            notificationBuilder.setDeleteIntent(deleteIntent());
            for (NotificationAction action : item.actions){
                notificationBuilder.addAction(0, action.label, action.intent);
            }

            if (notifications.size() > 1){
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

                inboxStyle.setBigContentTitle(context.getString(R.string.app_name));
                int index = 1;
                for (NotificationItem entry : notifications){
                    inboxStyle.addLine(String.valueOf(index) + ". " + entry.text);
                    ++index;
                }

                notificationBuilder.setStyle(inboxStyle);
                inboxStyle.setSummaryText(item.text);
            }

            Notification notification = notificationBuilder.build();

            // Sound and vibration defaults are added only under the medium priority preference,
            // and only when silence() was not called just before.
            if (Preferences.getPriority(context).equals(
                    context.getString(R.string.pref_priority_medium_key)) && !quiet){
                notification.defaults |= Notification.DEFAULT_SOUND;
                notification.defaults |= Notification.DEFAULT_VIBRATE;
            }
            // silence() applies to a single update only
            quiet = false;

            notificationManager.notify(1, notification);
            Logger.debug(TAG, "Updated All notifications");
        }
    }

    /**
     * Returns this so the call can be chained, as in silence().updateNotifications(false).
     */
    public NotificationHelper silence(){
        this.quiet = true;
        return this;
    }

    public PendingIntent deleteIntent(){
        return createPendingIntent("com.si.delete_notification");
    }

    public void addReminderNotification(){
        NotificationItem item = new NotificationItem();
        item.id = 1;
        item.priority = 0;
        item.text = context.getString(R.string.notification_reminder_text_1);
        item.primaryAction =
                new NotificationAction(showRemindersIntent(), context.getString(R.string.reminders));
        item.actions = new ArrayList<>();
        item.actions.add(item.primaryAction);
        item.actions.add(
                new NotificationAction(cancelForegroundIntent(), context.getString(R.string.cancel))
        );

        // The date is saved before posting, and AlarmReceiver checks it to keep this to once a
        // day.
        Preferences.setLastReminderNotification(context, new Date());
        addNotification(item);
    }

    public void addDrugNotification(){
        NotificationItem item = new NotificationItem();
        // Id 2 makes this replace an earlier drug item, and priority 0 keeps it below any alarm
        // item.
        item.id = 2;
        item.priority = 0;
        item.text = context.getString(R.string.notification_drug_text_1);
        item.primaryAction =
                new NotificationAction(showDrugsIntent(), context.getString(R.string.drugs));
        item.actions = new ArrayList<>();
        item.actions.add(item.primaryAction);
        item.actions.add(
                new NotificationAction(cancelForegroundIntent(), context.getString(R.string.cancel))
        );

        Preferences.setLastDrugNotification(context, new Date());
        addNotification(item);
    }
}
