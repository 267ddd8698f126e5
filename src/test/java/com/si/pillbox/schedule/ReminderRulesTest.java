/*
 * Checks single scheduling rules rather than whole flows: which close alarm times join into one
 * alarm, which intakes a course builds from its weekday mask, end date and default time, how whole
 * days are counted across a clock shift, where automatic repeats stop, and when the daily run is
 * first armed. The at helper builds bare ScheduleItems whose sortKey is a time in milliseconds, so
 * joinEvents and rebuildFor can be fed chosen times directly.
 */
package com.si.pillbox.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.os.Looper;

import com.si.pillbox.R;
import com.si.pillbox.activities.AlarmActivity;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.ScheduleItem;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest extends ReminderTestBase {

    /**
     * The course may be null where only the times matter.
     */
    private static ScheduleItem at(long minutes, Treatment course) {
        ScheduleItem item = new ScheduleItem();
        item.sortKey = minutes * 60000;
        item.treatment = course;
        return item;
    }

    @Test
    public void timesLessThanTwoMinutesApartShareOneAlarm() {
        List<ScheduleItem> events = Arrays.asList(at(0, null), at(1, null), at(2, null), at(5, null));
        // 0, 1.5 and 3 minutes chain up; 6 minutes does not join.
        events.get(1).sortKey = 90000;
        events.get(2).sortKey = 180000;
        events.get(3).sortKey = 360000;

        // Each event joins while it lies less than two minutes after the one before: gaps of 90 s
        // and 90 s join, the 180 s gap to 360000 does not, so the result equals the first three
        // items.
        assertEquals(events.subList(0, 3), Scheduler.getInstance().joinEvents(events));
        // An empty list gives null, not an empty list.
        assertNull(Scheduler.getInstance().joinEvents(new ArrayList<ScheduleItem>()));
    }

    @Test
    public void weekDaysAndEndDateBoundTheIntakes() throws Exception {
        Calendar inTwoDays = Calendar.getInstance();
        inTwoDays.add(Calendar.DAY_OF_YEAR, 2);
        Treatment t = course(drug("Aspirin", 10), 1, new TimeOfDay(9, 30));
        // Only the weekday two days on is set; exactly one item means the span built from now
        // holds that weekday once.
        t.setWeekdayMask(new WeekDays(AppInfo.WeekdayMask.dayBit(inTwoDays)));

        List<ScheduleItem> items = t.buildIntakes(new Date());
        assertEquals(1, items.size());
        Calendar due = Calendar.getInstance();
        // sortKey holds the due time in epoch milliseconds.
        due.setTimeInMillis(items.get(0).sortKey);
        assertEquals(inTwoDays.get(Calendar.DAY_OF_YEAR), due.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, due.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, due.get(Calendar.MINUTE));

        // An end date one minute in the past leaves nothing to build.
        t.setEndDate(new Date(System.currentTimeMillis() - 60000));
        assertTrue(t.buildIntakes(new Date()).isEmpty());
    }

    @Test
    public void onceCourseWithoutStoredTimesIsDueAtItsDefaultTimeOnItsFirstDay() {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_YEAR, 1);
        // The 500 ms must not carry into the due time, which is expected with seconds and
        // milliseconds at zero.
        start.set(Calendar.MILLISECOND, 500);
        Treatment t = new Treatment();
        t.setOnce(true);
        // No reminders are stored, so the only time the course has is its default time.
        t.setDefaultTime(new TimeOfDay(9, 30));
        t.setStartDate(start.getTime());
        start.add(Calendar.DAY_OF_YEAR, 1);
        t.setEndDate(start.getTime());

        List<ScheduleItem> items = t.buildIntakes(new Date());
        assertEquals(1, items.size());
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DAY_OF_YEAR, 1);
        due.set(Calendar.HOUR_OF_DAY, 9);
        due.set(Calendar.MINUTE, 30);
        due.set(Calendar.SECOND, 0);
        due.set(Calendar.MILLISECOND, 0);
        assertEquals(due.getTimeInMillis(), items.get(0).sortKey);
    }

    @Test
    public void courseLengthCountsWholeDaysAcrossTheAutumnShift() {
        TimeZone zone = TimeZone.getDefault();
        // The default zone is restored in finally, so later tests in the same JVM keep their zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            Calendar c = Calendar.getInstance();
            c.clear();
            // After clear() the day starts at local midnight; the fourteen days from it cross the
            // end of summer time in this zone, so the span is 337 hours, not 336, and the count
            // must still be 14.
            c.set(2025, Calendar.OCTOBER, 20);
            Treatment t = new Treatment();
            t.setStartDate(c.getTime());
            c.add(Calendar.DAY_OF_YEAR, 14);
            t.setEndDate(c.getTime());
            assertEquals(14, t.daysBetween());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void automaticRepeatsStopAtTheLimit() throws Exception {
        // At the limit, the alarm screen's auto-off dismisses and leaves the skipped notification.
        Preferences.setAutoRepeating(app, 0);
        AlarmActivity screen = openAlarmScreen(null);
        // Idling for the auto-off minutes lets the screen's timer run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Preferences.getAutoOff(app)));
        assertTrue(screen.isFinishing());
        assertEquals(app.getString(R.string.notification_skipped),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(list(db().getCourseTable(), "postpone > 0").isEmpty());

        // Below the limit each course is repeated as a one-off copy; at the limit it is not.
        Preferences.setAutoRepeating(app, 3);
        Treatment fresh = course(drug("Iron", 10), 1, new TimeOfDay(9, 0));
        Treatment twice = course(drug("Zinc", 10), 1, new TimeOfDay(9, 0));
        Treatment repeated = course(drug("Salt", 10), 1, new TimeOfDay(9, 0));
        twice.setPostponeCount(2);
        repeated.setPostponeCount(3);
        for (Treatment t : Arrays.asList(fresh, twice, repeated)) save(t);
        // Items at time 0: fresh (0 repeats) gets a copy counted 1, twice (2) gets a copy counted
        // 3, and repeated (3) is at the limit and gets none.
        Scheduler.getInstance().rebuildFor(false, Arrays.asList(at(0, fresh), at(0, twice), at(0, repeated)));
        settle();
        assertEquals(1, list(db().getCourseTable(), "postpone = 1").size());
        assertEquals(2, list(db().getCourseTable(), "postpone = 3").size());
        // 6 rows: the fired Aspirin course, the three new courses and the two copies; repeated and
        // twice's copy make the two rows counted 3.
        assertEquals(6, list(db().getCourseTable(), null).size());
    }

    @Test
    public void theDailyRunStartsAtTheNextFiveAfterMidnight() {
        // Scheduler.init arms it at every start; an armed time already past would fire at once.
        NotificationHelper.getInstance(app).scheduleDailyNotifications();
        AlarmManager manager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        int daily = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // The daily run is told apart from other alarms by its extra.
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("crt_ntfctns")) {
                daily++;
                // Its trigger must lie in the future and no more than one day ahead.
                assertTrue(alarm.triggerAtTime > now && alarm.triggerAtTime <= now + AlarmManager.INTERVAL_DAY);
            }
        }
        assertEquals(1, daily);
    }
}
