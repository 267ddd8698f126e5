/*
 * Robolectric tests that run the reminder flow from end to end against the app's real database and
 * the shadow AlarmManager and NotificationManager. A course is stored through the base class's
 * save helper, whose schedule rebuild sets an alarm; the test finds that alarm, sends its
 * PendingIntent as the system would, then checks the journal rows, the started activity, the
 * notifications and the stored copies. Database work runs on the task runner's worker thread, so
 * results are read only after waitFor or settle. The singletons, the person counter and the
 * screens' statics are reset before each test by the base class.
 */
package com.si.pillbox.schedule;

import static com.si.pillbox.TaskWaits.waitFor;
import static com.si.pillbox.TaskWaits.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.si.pillbox.R;
import com.si.pillbox.activities.AlarmActivity;
import com.si.pillbox.activities.JournalActivity;
import com.si.pillbox.activities.MainActivity;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.backup.DrugListFragment;
import com.si.pillbox.callback.DoseRefillManager;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Intake;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReminderJobsTest extends ReminderTestBase {

    @Test
    public void courseDueInAMinuteGetsItsAlarm() throws Exception {
        // Read before the save, so the measured gap starts no later than the scheduler's own clock
        // reading.
        long before = System.currentTimeMillis();
        ShadowAlarmManager.ScheduledAlarm alarm = scheduleCourseInAMinute();

        // The course's time is the whole minute two minutes on, so one to two minutes away (the
        // scheduler keeps the milliseconds of the clock).
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The remainder below one second allows for the kept milliseconds: a save at 10:00:30.250
        // asks for 10:02 and fires at about 10:02:00.250.
        assertTrue(alarm.triggerAtTime % 60000 < 1000);
        // With that example the gap is about 90 s, inside the 60 to 121 s window that any save
        // moment within the minute gives.
        assertTrue(alarm.triggerAtTime - before > 60000 && alarm.triggerAtTime - before < 121000);
        // The intent wrapped in the alarm's PendingIntent, which is what the receiver gets.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), intent.getComponent().getClassName());
        // The intent must carry the same trigger time under "time".
        assertEquals(alarm.triggerAtTime, intent.getLongExtra("time", 0));
    }

    @Test
    public void firedAlarmJournalsTheDoseAndOpensTheAlarmScreen() throws Exception {
        // fire sends the PendingIntent, waits until ScheduleManager holds schedules, settles the
        // task runner, and returns the whole journal table.
        List<Intake> journal = fire(scheduleCourseInAMinute());

        // One row, because the course has one person and one dose.
        assertEquals(1, journal.size());
        assertEquals("Aspirin", journal.get(0).getMedicine().getName());
        // The first person stored in each test is "Ann", because the base class resets the counter
        // before every test.
        assertEquals("Ann", journal.get(0).getCompartment().getName());
        // getNextStartedActivity takes the started intents in order, so the alarm screen must be
        // the first one started.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void firedAlarmOnLowPriorityPostsTheNotification() throws Exception {
        // On low priority the alarm must post a notification and start no screen.
        Preferences.setPriority(app, app.getString(R.string.pref_priority_low_key));

        fire(scheduleCourseInAMinute());

        // The notification is posted off the test thread, so the test polls for it.
        waitFor(() -> notifications().size() == 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.notification_alarm_time),
                notifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void takingOnTheAlarmScreenOpensTheJournal() throws Exception {
        // openAlarmScreen picks the click alarm type, fires a course and clears the started
        // activities, so the next intent seen is the one this screen starts.
        AlarmActivity screen = openAlarmScreen(null);
        screen.findViewById(R.id.btn_dismiss).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(JournalActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void volumeKeysActAsTheSettingSays() throws Exception {
        // With the volume keys set to off, a volume-down press must act like the take button: the
        // screen finishes and the journal opens.
        Preferences.setVolumeButtons(app, app.getString(R.string.off));
        AlarmActivity screen = openAlarmScreen(null);
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(screen.isFinishing());
        assertEquals(JournalActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void postponingOnTheAlarmScreenSetsAOneOffCopyLater() throws Exception {
        AlarmActivity screen = openAlarmScreen(null);
        // Read after the screen is open, so the repeat period is measured from the click.
        long before = System.currentTimeMillis();
        screen.findViewById(R.id.btn_postpone).performClick();

        assertTrue(screen.isFinishing());
        // The one-off copy is saved on the task runner, so the runner must drain before the table
        // is read.
        settle();
        // The filter is an SQL where clause passed to ListTask.Query; the plain course has no
        // postpone count, so only the copy matches.
        assertEquals(1, list(db().getCourseTable(), "postpone > 0").size());
        Treatment copy = list(db().getCourseTable(), "postpone > 0").get(0);
        assertTrue(copy.isOnce());
        assertEquals(1, copy.getPostponeCount());
        // Only alarms more than five minutes after the click count, which leaves out the fired
        // course's alarm of about two minutes.
        ShadowAlarmManager.ScheduledAlarm alarm = alarm("com.si.start_alarm", before + 5 * 60000);
        // The copy must fire within 61 s of the repeat period; a 10-minute period would need a
        // trigger between 539 and 661 seconds after the click.
        assertTrue(Math.abs(alarm.triggerAtTime - before - Preferences.getRepeatingPeriod(app) * 60000) < 61000);
    }

    @Test
    public void dismissingFromTheNotificationClosesTheAlarmScreen() throws Exception {
        // The "dismiss" action is what the notification's button sends to the screen.
        AlarmActivity screen = openAlarmScreen(new Intent(app, AlarmActivity.class).setAction("dismiss"));
        assertTrue(screen.isFinishing());
        // Dismissing must not open the journal or any other screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.toast_cancelled), ShadowToast.getTextOfLatestToast());
        // Dismissing makes no postponed copy.
        assertTrue(list(db().getCourseTable(), "postpone > 0").isEmpty());
    }

    @Test
    public void confirmingTheJournalReducesStock() throws Exception {
        // The intakes are stored straight into the journal, without an alarm; each drug is saved
        // first so its intake has a stored drug.
        Compartment person = person();
        Medicine[] drugs = {drug("Aspirin", 10), drug("Iron", 1)};
        // Confirming takes 2 from Aspirin's 10, leaving 8, and 3 from Iron's 1, which the test
        // expects to end at 0, not -2.
        float[] amounts = {2, 3};
        for (int i = 0; i < 2; i++) {
            run(new SaveTask<Medicine>(), drugs[i]);
            Intake intake = new Intake();
            intake.setCompartment(person);
            intake.setMedicine(drugs[i]);
            intake.setAmount(amounts[i]);
            intake.setDate(new Date());
            run(new SaveTask<Intake>(), intake);
        }

        // Two postponed one-off copies, which confirming removes.
        for (String name : new String[]{"Zinc", "Salt"}) {
            // course() also stores a new person for each copy (Ann2, Ann3), so the journal's only
            // person stays Ann.
            Treatment copy = course(drug(name, 5), 1, new TimeOfDay(9, 0));
            copy.setOnce(true);
            copy.setPostponeCount(1);
            save(copy);
        }

        // Only created, so the collection below runs between create and start.
        ActivityController<JournalActivity> controller = Robolectric.buildActivity(JournalActivity.class).create();
        // The rows still open their drug's photo after a garbage collection.
        for (WeakReference<Object> probe = new WeakReference<>(new Object()); probe.get() != null; ) System.gc();
        JournalActivity journal = controller.start().postCreate(null).resume().visible().get();
        ExpandableListView list = journal.findViewById(R.id.expandable_list);
        // The two intakes must come up as one group of two children.
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        assertTrue(list.getExpandableListAdapter().getChildView(0, 0, false, null, list).hasOnClickListeners());
        journal.findViewById(R.id.btn_ok).performClick();

        assertTrue(journal.isFinishing());
        settle();
        // After confirming, every journal row and both postponed copies are gone.
        assertTrue(list(db().getJournalTable(), null).isEmpty());
        assertTrue(list(db().getCourseTable(), "postpone > 0").isEmpty());
        // The drugs table is read again, so this checks the stored stock, not the objects in
        // memory.
        assertEquals(8f, stock("Aspirin"), 0f);
        assertEquals(0f, stock("Iron"), 0f);
    }

    /**
     * Reads the whole drugs table and returns the first stock whose name matches; an unknown name
     * gives -1, so the stock assertions fail instead of throwing.
     */
    private static float stock(String name) throws Exception {
        for (Medicine m : list(db().getDrugsTable(), null)) {
            if (name.equals(m.getName())) return m.getStock();
        }
        return -1;
    }

    @Test
    public void drugWithoutDosesIsGradedFull() throws Exception {
        // A drug whose doses were never loaded, next to one that is out of stock.
        final List<Medicine> graded = new ArrayList<>();
        // The grader is used without a screen; its results come back only through onList.
        DoseRefillManager grader = new DoseRefillManager();
        grader.setCallback(new Listener.Callback<Medicine>() {
            @Override public void onItem(int code, Medicine medicine, Object extra) { }
            @Override public void onResult(int code, Object extra) { }
            @Override public void onList(int code, List<Medicine> list, Object extra) { graded.addAll(list); }
        });
        // "Low" has an empty dose list and "Fresh" has none set, which is the case under test.
        Medicine low = drug("Low", 0);
        low.setDoses(new ArrayList<Dose>());
        // Fresh goes in first, but the result must list the REFILL drug ahead of the FULL one.
        grader.refillAll(new ArrayList<>(Arrays.asList(drug("Fresh", 10), low)));
        // Grading is asynchronous, so the test polls for both drugs.
        waitFor(() -> graded.size() == 2);
        assertEquals(Medicine.StockLevel.REFILL, graded.get(0).getStockLevel());
        assertEquals("Fresh", graded.get(1).getName());
        assertEquals(Medicine.StockLevel.FULL, graded.get(1).getStockLevel());
    }

    @Test
    public void lowStockGetsItsLevelAndNotifies() throws Exception {
        // 2 a day from 3: gone on day 2. 2 a day from 7: gone on day 4. 100 lasts.
        save(course(drug("Low", 3), 1, new TimeOfDay(9, 0), new TimeOfDay(21, 0)));
        save(course(drug("Half", 7), 2, new TimeOfDay(9, 0)));
        save(course(drug("Plenty", 100), 1, new TimeOfDay(9, 0)));

        // The drugs page grades them, lowest first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.img_drugs).performClick();
        DrugListFragment page = null;
        // The page is found by its type among the manager's fragments.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof DrugListFragment) page = (DrugListFragment) f;
        }
        ListView list = page.getListView();
        // The rows appear before their levels, so the test also waits until the last row is
        // graded.
        waitFor(() -> list.getAdapter().getCount() == 3 && ((Medicine) list.getAdapter().getItem(2)).getStockLevel() != null);
        // Lowest first: Low is REFILL, Half is ATTENTION and Plenty is FULL.
        assertEquals("Low", ((Medicine) list.getAdapter().getItem(0)).getName());
        assertEquals(Medicine.StockLevel.REFILL, ((Medicine) list.getAdapter().getItem(0)).getStockLevel());
        assertEquals(Medicine.StockLevel.ATTENTION, ((Medicine) list.getAdapter().getItem(1)).getStockLevel());
        assertEquals(Medicine.StockLevel.FULL, ((Medicine) list.getAdapter().getItem(2)).getStockLevel());

        // The daily run arms the noon drugs check, which fires.
        Robolectric.buildService(AlarmService.class, new Intent(app, AlarmService.class).putExtra("crt_ntfctns", true))
                .create().startCommand(0, 1);
        // Any drugs-check alarm with a trigger after time 0 matches; sending it fires the check at
        // once, without waiting for noon.
        alarm("com.si.notify_drugs", 0).operation.send();
        waitFor(() -> notifications().size() == 1);
        Notification shown = notifications().get(0);
        assertEquals(app.getString(R.string.notification_drug_text_1), shown.extras.getString(Notification.EXTRA_TEXT));

        // Its action opens the drugs page and takes the entry away.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The drugs page is asked for with the "page" extra set to 2.
        assertEquals(2, opened.getIntExtra("page", -1));
        assertTrue(notifications().isEmpty());
    }
}
