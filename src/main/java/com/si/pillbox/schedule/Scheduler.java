/*
 * Keeps one wake-up alarm set for the next group of intakes that are due and not yet taken.
 * requestRebuild hands a RebuildRequest to the event loader, whose answer arrives in the
 * listener's showEvents; that filters the events and passes them to rescheduleAlarms.
 * rescheduleAlarms cancels the alarm it set before, joins the leading events that lie within two
 * minutes of each other and sets one alarm at the first of them. rebuildFor and processPostponed
 * change stored courses through queued tasks and then post a rebuild. init must run first, because
 * it creates the alarm manager, the intent list, the loader and the context that every other path
 * uses.
 */
package com.si.pillbox.schedule;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.callback.CourseSaver;
import com.si.pillbox.callback.EventLoader;
import com.si.pillbox.callback.EventsView;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.util.Logger;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.model2.ScheduleItem;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.dialog.AlarmScheduler;
import com.si.pillbox.functional.CollectionUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Captures all schedule-specific requests and invokes all necessary
 * routines in order to keep notifications and alarms actual.
 */
public class Scheduler {

    /**
     * Tag for every log line written by this class.
     */
    private static final String TAG = Scheduler.class.getSimpleName();

    /**
     * The group of events the current alarm fires for, as returned by joinEvents; it is replaced
     * on each rebuild that has events and is handed to NotificationHelper when the rebuild is
     * forced.
     */
    private List<ScheduleItem> joinedEvents;
    /**
     * Alarms registered by rescheduleAlarms, kept so the next rebuild can cancel them; that method
     * clears the list and then adds one intent, so after a rebuild it holds at most one.
     */
    private List<PendingIntent> pendingIntents;
    private AlarmManager alarmManager;
    /**
     * Event loader created in init, with listener as its callback, so every loadEvents result
     * reaches showEvents.
     */
    private EventLoader store;
    private Context context;

//##############################################################################
// Listeners

    private EventsView listener = new EventsView() {
        // The data is cast to RebuildRequest, so it must be the object requestRebuild wraps in its
        // load request. The filter keeps only items whose intake was last taken before the item's
        // sortKey: with sortKey 10:00, a last-taken time of 09:00 is kept and 10:05 is dropped.
        @Override public void showEvents(final List<ScheduleItem> events,
                                       final Object data) {
            final List<ScheduleItem> filteredList = CollectionUtils.filter(events, new CollectionUtils.Predicate<ScheduleItem>() {
                @Override public boolean test(ScheduleItem item) {
                    return item.intake.getLastTaken().getTime() < item.sortKey;
                }
            });

            rescheduleAlarms(filteredList, ((RebuildRequest)data).persist);

            // Only rebuilds requested with updateLastTime set store the current time as the last
            // rebuild; rebuildAsync and rebuild always set it.
            if(((RebuildRequest)data).updateRebuildTime) {
                Date currentTime = new Date();
                Preferences.setLastRebuild(context, currentTime);

                String lastRebuild = SimpleDateFormat.getDateTimeInstance().format(currentTime);
                Logger.debug(TAG, "Last rebuild time updated to: " + lastRebuild);
            }
        }
        // The loader's other callbacks carry nothing the scheduler uses.
        @Override
        public void onResult(final int operationResult, final Object requestData) {}
        @Override
        public void onList(int result, List<Treatment> records, Object requestData) {}
        @Override
        public void onItem(int result, Treatment record, Object requestData) {}
    };

//##############################################################################
// Helper methods

    private PendingIntent createAlarmIntent(long time) {
        // A broadcast to AlarmReceiver carrying the alarm time in the "time" extra. With request
        // code 0 and no flags, getBroadcast would hand back an earlier matching PendingIntent with
        // its old extras, so rescheduleAlarms cancels the previous one before this is called.
        Intent startAlarm = new Intent(context, AlarmReceiver.class);
        startAlarm.setAction("com.si.start_alarm");

        if (startAlarm.getExtras() != null)
            startAlarm.getExtras().clear();

        startAlarm.putExtra("time", time);

        return PendingIntent.getBroadcast(context, 0,
                startAlarm, 0);
    }

    /**
     * Private, so getInstance is the only way to get a Scheduler.
     */
    private Scheduler() {
    }

    /**
     * New lists and new Dose and Reminder objects are made, so changes to the copy's lists leave
     * the source's lists as they were. The medicine, the dates, the compartments and the
     * last-taken values are passed on as the source's own references.
     */
    private Treatment cloneRecord(Treatment item) {
        Treatment record = new Treatment();
        record.setEndDate(item.getEndDate());
        record.setStartDate(item.getStartDate());
        record.setWeekdayMask(new WeekDays(item.getWeekdayMask().getBits()));
        record.setOnce(item.isOnce());
        record.setPostponeCount(item.getPostponeCount());
        record.setCompartments(new ArrayList<>(item.getCompartments()));
        record.setDoses(new ArrayList<Dose>());
        record.setReminders(new ArrayList<Reminder>());

        for (Dose dose : item.getDoses()) {
            Dose newDose = new Dose();
            newDose.setMedicine(dose.getMedicine());
            newDose.setAmount(dose.getAmount());
            record.getDoses().add(newDose);
        }

        for (Reminder reminder : item.getReminders()) {
            Reminder newReminder = new Reminder();
            newReminder.setTime(new TimeOfDay(reminder.getTime().getTotalSeconds()));
            newReminder.setLastTaken(reminder.getLastTaken());
            record.getReminders().add(newReminder);
        }

        return record;
    }

//##############################################################################
// Singletone access

    private static Scheduler instance;

    /**
     * Creates the instance on first use; init must still be called on it before any rebuild.
     */
    public static Scheduler getInstance() {
        if (instance == null)
            instance = new Scheduler();
        return instance;
    }

//##############################################################################
// Alarms processing

    private void scheduleDoses(List<Treatment> schedule, boolean onlyNew) {
        // Each prepared copy is queued for saving with force set, by a task of its own. A rebuild
        // is then posted so the new intakes reach the alarm schedule.
        List<Treatment> doses = prepareDoses(schedule, onlyNew);

        for (Treatment doseItem : doses) {
            CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
            request.force = true;
            request.course = doseItem;

            TaskManager.getInstance().getTaskRunner().execute(new CourseSaver.SaveTask(), request);
        }

        rebuildAsync(false);
    }

    /**
     * Turns each picked course into a one-time copy that starts now, ends 23 hours later and has
     * no reminders. Its default time is now plus the repeating period, or plus one minute when
     * Logger.isDebug is set. That time is worked out once before the loop, so every copy shares
     * it. Example: at 14:00 with a 15-minute period, each copy is due at 14:15.
     */
    private List<Treatment> prepareDoses(List<Treatment> doses, boolean onlyNew) {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, Logger.isDebug ? 1 : Preferences.getRepeatingPeriod(context));

        List<Treatment> records = new ArrayList<>();

        for (Treatment item : doses) {
            Treatment record = cloneRecord(item);
            record.setReminders(new ArrayList<Reminder>());
            record.setOnce(true);
            record.setStartDate(new Date());
            // 1000 * 60 * 60 * 23 = 82,800,000 ms, which still fits in an int, so the product does
            // not overflow before being added to the long start time.
            record.setEndDate(new Date(record.getStartDate().getTime() + 1000 * 60 * 60 * 23));
            TimeOfDay time = new TimeOfDay(now);
            record.setDefaultTime(time);

            // The postpone count counts repeats. rebuildFor compares it with the auto-repeat setting, so
            // incrementing it here caps how often a dose repeats. With onlyNew set, a copy that
            // was already repeated keeps its count.
            if (onlyNew && record.getPostponeCount() != 0) {
                //for already created doses we do not change postpone count
            } else {
                record.setPostponeCount(record.getPostponeCount() + 1);
            }

            records.add(record);
        }

        return records;
    }

    /**
     * Each earlier alarm is removed from AlarmManager and the PendingIntent itself is cancelled.
     * This cancel-first step also lets createAlarmIntent build a fresh intent with the new time.
     * An empty event list therefore leaves no alarm set at all.
     */
    private void rescheduleAlarms(List<ScheduleItem> events, boolean force) {
        //cancel pending alarms
        for (PendingIntent intent : pendingIntents) {
            alarmManager.cancel(intent);
            intent.cancel();
        }
        pendingIntents.clear();

        if (events.size() == 0)
            return;

        joinedEvents = joinEvents(events);

        if (joinedEvents != null) {
            Logger.debug(TAG, "Rebuilding events has been performed successfully. Joined events:");

            for (ScheduleItem item : events)
                Logger.debug(TAG, "  [" + item.intake + "]");

            // One alarm is set for the whole joined group, at the first joined event's sortKey,
            // which is also stored in the intent's "time" extra.
            PendingIntent intent = createAlarmIntent(joinedEvents.get(0).sortKey);

            // Use the most precise alarm API that the running Android version offers
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.RTC_WAKEUP, joinedEvents.get(0).sortKey, intent);
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M){
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, joinedEvents.get(0).sortKey, intent);
            } else {
            	alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, joinedEvents.get(0).sortKey, intent);
            }

            pendingIntents.add(intent);

            // Only forced rebuilds pass the joined group to NotificationHelper; others change the
            // alarm alone.
            if (force)
                NotificationHelper.getInstance(context).scheduleFromDoses(joinedEvents);
        } 
    }

    /**
     * Returns the leading run of events in which each event lies less than two minutes from the
     * one before it, so the run can span more than two minutes in all. Example: sortKeys of 0 s,
     * 90 s, 170 s and 400 s give the first three, because the gaps are 90 s, 80 s and 230 s. An
     * empty list gives null. The run depends on the order of the list as it is passed in.
     */
    public List<ScheduleItem> joinEvents(List<ScheduleItem> events) {
        ScheduleItem prev = null;
        List<ScheduleItem> joinedItems = null;

        // consecutive events closer than two minutes to each other are joined
        for (int i = 0; i < events.size(); i++) {
            ScheduleItem item = events.get(i);

            if (prev == null) {
                joinedItems = new ArrayList<>();
                joinedItems.add(item);
            } else {
                long diff = Math.abs(item.sortKey - prev.sortKey);

                if (diff < 1000 * 60 * 2)
                    joinedItems.add(item);
                else
                    return joinedItems;
            }

            prev = item;
        }

        return joinedItems;
    }

    /**
     * Must be called before any other method, because it sets the fields the rebuild paths read.
     * It also asks NotificationHelper to schedule the daily notifications.
     */
    public void init(Context ctx) {
    	Logger.debug(TAG, "Scheduler init...");
        alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        pendingIntents = new ArrayList<>();
        store = new EventLoader(DatabaseManager.getInstance().getCourseTable());
        context = ctx;
        store.setCallback(listener);
        Logger.debug(TAG, "Scheduler init - success!");
        NotificationHelper.getInstance(context).scheduleDailyNotifications();
    }

    /**
     * Always asks for the last rebuild time to be stored.
     */
    public void rebuild(boolean force) {
        requestRebuild(force, true);
    }

    /**
     * Without force, a picked dose is repeated only while its postpone count is below the
     * auto-repeat setting. With a setting of 3, a count of 2 passes, becomes 3 in prepareDoses,
     * and that copy is not repeated again. With force, every picked dose is repeated and force
     * also reaches prepareDoses as onlyNew.
     */
    public void rebuildFor(boolean force, List<ScheduleItem> pickedDoses) {
        int autoRepeat = Preferences.getAutoRepeating(context);
        List<Treatment> doses = new ArrayList<>();

        for (ScheduleItem item : pickedDoses) {
            if (force) {
                doses.add(item.treatment);
            } else if (item.treatment.getPostponeCount() < autoRepeat) {
                doses.add(item.treatment);
            }
        }

        scheduleDoses(doses, force);
        NotificationHelper.getInstance(context).addNotificationOfType(2);
    }

    /**
     * Returns at once; the loaded events reach showEvents along with this RebuildRequest, whose
     * persist flag is the force value.
     */
    public void requestRebuild(boolean force, boolean updateLastTime) {
        Logger.debug(TAG, "Request for rebuild schedule...");
        EventLoader.LoadRequest request = new EventLoader.LoadRequest(new RebuildRequest(force, updateLastTime));
        store.loadEvents(request);
    }

    /**
     * Queries the courses whose postpone column is above zero, queues a delete task for each one,
     * and then queues one more task that posts a rebuild. A null result list ends the chain
     * without a rebuild.
     */
    public void processPostponed() {
        //gather all courses that are postponed
        ListTask<Treatment> query = new ListTask<>();
        ListTask.Query<Treatment> request = new ListTask.Query<>(DatabaseManager.getInstance().getCourseTable(), "postpone > 0");

        TaskManager.getInstance().getTaskRunner().execute(query, request, new TaskRunner.Callback() {
            @Override public void onComplete(TaskRunner.Task task, int result) {
                List<Treatment> postponed = ((ListTask) task).getResults();

                if (postponed == null)
                    return;

                //delete all of them one-by-one
                for (Treatment item : postponed)
                    TaskManager.getInstance().getTaskRunner().execute(new DeleteTask<Treatment>(), item);

                //when all intakes are actually deleted - update schedule.
                TaskManager.getInstance().getTaskRunner().execute(new TaskRunner.Task() {
                    @Override
                    public int work(Object data) {
                        Scheduler.getInstance().rebuildAsync(false);
                        return 10002;
                    }
                });
            }
        });
    }

    /**
     * Posts a rebuild of the alarm schedule.
     * @param force indicates whether notifications are rescheduled as well
     */
    public void rebuildAsync(final boolean force) {
        // The rebuild is handed to AlarmScheduler with no delay rather than run in the caller's
        // own call.
        AlarmScheduler.postDelayed(new Runnable() {
            @Override public void run() {
                rebuild(force);
            }
        }, 0);
    }

//##############################################################################
// Request classes

    public static class RebuildRequest {
        /**
         * Reaches rescheduleAlarms as force: when true, the joined events are also passed to
         * NotificationHelper.
         */
        public boolean persist;
        /**
         * When true, showEvents stores the current time as the last rebuild.
         */
        public boolean updateRebuildTime;

        public RebuildRequest(boolean persist, boolean updateRebuildTime) {
            this.persist = persist;
            this.updateRebuildTime = updateRebuildTime;
        }
    }
}
