/*
 * Turns stored treatments into the current dose event. rebuildSchedule loads events through an
 * EventLoader, and its callback joins them and expands them into Intake records. The callback then
 * updates each reminder's last-taken time, deletes one-time treatments and bumps the database
 * version. It may write untaken intakes to the journal, and last it alerts the user according to
 * the priority preference. The schedules and doses fields are reset to null when a rebuild starts
 * and set only inside the callback, so getSchedules returns null until a load completes.
 */
package com.si.pillbox.schedule;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.si.pillbox.R;
import com.si.pillbox.activities.AlarmActivity;
import com.si.pillbox.activities.JournalActivity;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.UpdateTask;
import com.si.pillbox.callback.EventLoader;
import com.si.pillbox.callback.EventsView;
import com.si.pillbox.course.base.DataLoader;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Intake;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.util.CommonUtils;
import com.si.pillbox.util.Preferences;
import com.si.pillbox.model2.ScheduleItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ScheduleManager {
    public static final String TAG = ScheduleManager.class.getSimpleName();
    /**
     * Created on first use with the first context given, and later contexts are ignored.
     */
    private static ScheduleManager instance;

    private Context context;
    private List<ScheduleItem> schedules;
    private List<Intake> doses;

    private ScheduleManager(Context context){
        this.context = context;
    }

    public static ScheduleManager getInstance(Context context){
        if (instance == null){
            instance = new ScheduleManager(context);
        }
        return instance;
    }

    private List<Intake> buildDoses(List<ScheduleItem> schedules){
        List<Intake> doses = new ArrayList<>();

        if (schedules.size() == 0){
            doses = new ArrayList<>();
        } else {
            // Every intake gets the same moment: today at the first item's hour and minute, with
            // the current seconds. Each item yields one intake per compartment per dose, so an
            // item with 2 compartments and 3 doses yields 6.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, schedules.get(0).intake.getTime().getHours());
            calendar.set(Calendar.MINUTE, schedules.get(0).intake.getTime().getMinutes());

            for (ScheduleItem item : schedules){
                for (Compartment compartment : item.treatment.getCompartments()) {
                    for (Dose dose : item.treatment.getDoses()) {
                        Intake intake = new Intake();
                        intake.setCompartment(compartment);
                        intake.setMedicine(dose.getMedicine());
                        intake.setAmount(dose.getAmount());

                        intake.setDate(calendar.getTime());
                        // Items with a postpone count above 0 count as taken, so storeDoses skips them.
                        intake.setTaken(item.treatment.getPostponeCount() > 0);
                        doses.add(intake);
                    }
                }
            }
        }
        return doses;
    }

    private void updateChildTime(Reminder childTime, long nextAlarmTime){
        // The stored time is the given moment plus 120,200 ms. persistSchedule passes now plus two
        // hours, so a run at 09:00 stores about 11:02:00.2. The update runs on the task runner,
        // and a result of 10001 is only logged.
        childTime.setLastTaken(new Date(120000L + nextAlarmTime + 200L));
        TaskManager.getInstance().getTaskRunner().execute(new UpdateTask(), childTime, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task task, int result) {
                if (result == 10001) {
                    Log.e(TAG, "ERROR! Can't updateChild time entity!");
                }
            }
        });
    }

    private void storeDoses(final List<Intake> doses){
        final DataLoader<Intake> journalLoader =
                new DataLoader<>(
                        DatabaseManager.getInstance().getJournalTable());

        for (Intake dose : doses){
            // Only untaken intakes dated today reach the journal table.
            if (!dose.isTaken()){
                if (CommonUtils.isSameDay(dose.getDate())) {
                    journalLoader.add(dose);
                }
            }
        }
    }

    private void persistSchedule(){
        final DataLoader<Treatment> courseLoader =
                new DataLoader<>(
                        DatabaseManager.getInstance().getCourseTable());

        Calendar calendar = Calendar.getInstance();
        // One target of now plus two hours is computed before the loop and shared by every
        // reminder.
        calendar.add(Calendar.HOUR, 2);
        for (ScheduleItem item : schedules) {
            Reminder childTime = item.intake;
            if (childTime != null) {
                updateChildTime(childTime, calendar.getTimeInMillis());
            }
        }

        for (ScheduleItem item : schedules){
            // Treatments marked once are removed from the course table. The version increment
            // after this loop runs whether or not anything changed.
            if (item.treatment.isOnce()){
                courseLoader.remove(item.treatment);
            }
        }

        DatabaseManager.getInstance().version().increment();
    }

    public void applyPriority(){
        String priority = Preferences.getPriority(context);
        // Low and medium both post the type 4 notification and start an async rebuild, and they
        // differ only in the sound and vibration that NotificationHelper adds for medium. High
        // opens AlarmActivity, or sends JournalActivity the "run_after" action when it is visible.
        // Any other value does nothing.
        if (priority.equals(context.getString(R.string.pref_priority_low_key))){
            NotificationHelper.getInstance(context)
                    .addNotificationOfType(4);
            Scheduler.getInstance().rebuildAsync(false);
        } else if (priority.equals(context.getString(R.string.pref_priority_medium_key))){
            NotificationHelper.getInstance(context)
                    .addNotificationOfType(4);
            Scheduler.getInstance().rebuildAsync(false);
        } else if (priority.equals(context.getString(R.string.pref_priority_high_key))){
            if (!JournalActivity.visible) {
                Intent alarmIntent = new Intent(context, AlarmActivity.class);
                alarmIntent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(alarmIntent);
            } else {
                Intent intent = new Intent(context, JournalActivity.class);
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.setAction("run_after");
                context.startActivity(intent);
            }
        }
    }

    public void rebuildSchedule(final boolean store){
        final EventLoader loader
                = new EventLoader(
                DatabaseManager.getInstance().getCourseTable());

        // Cleared first, so getSchedules reports null while a load is in progress.
        schedules = null;
        doses = null;

        loader.setCallback(
                new EventsView() {
                    @Override
                    public void showEvents(List<ScheduleItem> events, Object extra) {
                        loader.clear();
                        // Order matters here. schedules must be set before persistSchedule reads
                        // it, and doses before storeDoses. applyPriority comes after the writes
                        // have been issued.
                        List<ScheduleItem> toPersist =
                                Scheduler.getInstance().joinEvents(events);
                        schedules = toPersist;
                        doses = buildDoses(toPersist);
                        persistSchedule();
                        if (store) {
                            storeDoses(doses);
                        }
                        applyPriority();
                    }

                    @Override
                    public void onItem(int eventCode, Treatment treatment, Object extra) {

                    }

                    @Override
                    public void onResult(int eventCode, Object extra) {
                        // A result without events only releases the loader, and schedules and
                        // doses stay null.
                        loader.clear();
                    }

                    @Override
                    public void onList(int eventCode, List<Treatment> treatments, Object extra) {

                    }
                });

        // The last rebuild time from preferences goes into the load request.
        loader.loadEvents(new EventLoader.LoadRequest(false, Preferences.getLastRebuild(context)));
    }

    public List<ScheduleItem> getSchedules() {
        return schedules;
    }
}
