package com.si.pillbox.schedule;

import static com.si.pillbox.TaskWaits.waitFor;
import static com.si.pillbox.TaskWaits.run;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.si.pillbox.R;
import com.si.pillbox.activities.AlarmActivity;
import com.si.pillbox.activities.JournalActivity;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.callback.CourseSaver;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Intake;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.util.Preferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Shared set-up for the reminder tests: the started app, stored courses, and waiting for the
 * app's task runner. All database work goes through that runner, on its one worker thread.
 */
public abstract class ReminderTestBase {
    protected Application app;

    @Before
    public void resetSingletons() throws Exception {
        // These singletons keep the context of the first test's application.
        for (Class<?> c : new Class<?>[]{NotificationHelper.class, ScheduleManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        persons = 0;
        // Statics that an earlier test's unstopped screens leave set.
        JournalActivity.visible = false;
        AlarmActivity.isRunning = false;
    }

    @After
    public void drainTasks() throws Exception {
        settle();
    }

    /** Waits until the tasks queued so far, and those their callbacks queue, have run. */
    protected static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            run(new TaskRunner.Task() {
                @Override public int work(Object parameter) { return 10002; }
            }, null);
        }
    }

    protected static <T extends Entity> List<T> list(BaseDao<T> dao, String where) throws Exception {
        ListTask<T> task = new ListTask<>();
        run(task, new ListTask.Query<>(dao, where));
        return task.getResults();
    }

    protected static Medicine drug(String name, float stock) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setStock(stock);
        return m;
    }

    private static int persons;

    /** A stored person: Ann, then Ann2, Ann3... (names are unique). */
    protected static Compartment person() throws Exception {
        Compartment person = new Compartment();
        person.setName(++persons == 1 ? "Ann" : "Ann" + persons);
        run(new SaveTask<Compartment>(), person);
        return person;
    }

    /** A daily course for one stored person, started yesterday and ending in 30 days. */
    protected static Treatment course(Medicine drug, float amount, TimeOfDay... times) throws Exception {
        Dose dose = new Dose();
        dose.setMedicine(drug);
        dose.setAmount(amount);
        Treatment t = new Treatment();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -1);
        t.setStartDate(c.getTime());
        c.add(Calendar.DAY_OF_YEAR, 31);
        t.setEndDate(c.getTime());
        t.setWeekdayMask(new WeekDays(127));
        t.setDefaultTime(times[0]);
        t.setCompartments(new ArrayList<>(Arrays.asList(person())));
        t.setDoses(new ArrayList<>(Arrays.asList(dose)));
        List<Reminder> reminders = new ArrayList<>();
        for (TimeOfDay time : times) {
            Reminder r = new Reminder();
            r.setTime(time);
            reminders.add(r);
        }
        t.setReminders(reminders);
        return t;
    }

    /** Saves the course as the editor does: CourseSaver, which rebuilds the schedule. */
    protected static void save(Treatment course) throws Exception {
        final int[] result = {0};
        CourseSaver saver = new CourseSaver();
        saver.setListener(new CourseSaver.SaveCallback() {
            @Override public void onResult(int status, CourseSaver.SaveRequest request) { result[0] = status; }
            @Override public void onSuccess() { result[0] = 10002; }
        });
        CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
        request.course = course;
        request.force = true;
        saver.saveCourse(request);
        waitFor(() -> result[0] != 0);
        assertEquals(10002, result[0]);
    }

    protected static TimeOfDay inMinutes(int minutes) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        return new TimeOfDay(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** The alarm set for the action later than the given time, once a rebuild sets it. */
    protected ShadowAlarmManager.ScheduledAlarm alarm(final String action, final long after) throws Exception {
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        final ShadowAlarmManager.ScheduledAlarm[] found = {null};
        waitFor(() -> {
            for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
                if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())
                        && a.triggerAtTime > after) {
                    found[0] = a;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected ShadowAlarmManager.ScheduledAlarm scheduleCourseInAMinute() throws Exception {
        // Two minutes on, so the whole minute is still ahead when the scheduler reads the clock.
        save(course(drug("Aspirin", 20), 1, inMinutes(2)));
        return alarm("com.si.start_alarm", System.currentTimeMillis());
    }

    /** Sends the alarm's intent as the system does and waits until the alarm's doses are journalled. */
    protected List<Intake> fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        waitFor(() -> ScheduleManager.getInstance(app).getSchedules() != null);
        settle();
        return list(db().getJournalTable(), null);
    }

    protected List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The alarm screen with its buttons, opened after the alarm of a course has fired. */
    protected AlarmActivity openAlarmScreen(Intent intent) throws Exception {
        Preferences.setAlarmType(app, app.getString(R.string.pref_alarm_type_click_key));
        fire(scheduleCourseInAMinute());
        shadowOf(app).clearNextStartedActivities();
        AlarmActivity screen = Robolectric.buildActivity(AlarmActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return screen;
    }

    protected static DatabaseManager db() {
        return DatabaseManager.getInstance();
    }
}
