/*
 * Starts the app under Robolectric with native graphics and checks its first screen in four cases:
 * a first run on an empty database, a start-up load that fails, a premium user with one more page,
 * and a run with a person, a drug and a course already saved. Before each test, resetSingletons
 * clears the static instances of three singletons and dismisses any open dialog, so one test's
 * tasks and listeners do not reach the next. launch builds MainActivity, waits until the reminders
 * load has answered and then idles the main looper. started drains the queue of started
 * activities, and screenshot draws the decor view to a PNG under target.
 */
package com.si.pillbox.activities;

import com.si.pillbox.billing.util.Purchases;
import static com.si.pillbox.TaskWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.si.pillbox.PendingTasks;
import com.si.pillbox.PillBoxApp;
import com.si.pillbox.R;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.backup.DrugListFragment;
import com.si.pillbox.backup.PersonListFragment;
import com.si.pillbox.backup.ReminderListFragment;
import com.si.pillbox.backup.SettingsFragment;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.dialog.DialogManager;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.schedule.AlarmService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;

/**
 * The start: the app as its users start it. Robolectric creates PillBoxApp from the manifest and
 * launches MainActivity; the loaders finish and the screen is written to target/main-screen.png.
 * Run it alone with {@code mvn -q test -Dtest=StartAppTest}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    /** Singletons that would keep the previous test's tasks, listeners and dialog. */
    @Before
    public void resetSingletons() throws Exception {
        // Each of the three classes must declare a field named exactly instance, or
        // getDeclaredField throws NoSuchFieldException and every test fails in setup; setting it
        // with a null receiver works only because the field is static, and it clears whatever
        // object the previous test left there.
        for (Class<?> c : new Class<?>[]{PendingTasks.class, TaskManager.class, BillingManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The dialog manager is a shared INSTANCE too; dismissing its current dialog keeps a
        // dialog left by one test from staying up in the next.
        DialogManager.INSTANCE.dismissCurrent();
    }

    /** Launches the launcher activity and waits until the start-up loads have answered. */
    static MainActivity launch() throws Exception {
        // setup drives the activity through create, start, resume and visible, so the wait below
        // begins with the activity already resumed.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getReminders stays null until the reminders load answers; only after waitFor sees it set
        // does idling the main looper run the callbacks that the answer posted.
        waitFor(() -> PendingTasks.getInstance().getReminders() != null);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The next started activity named by its class or action; others, such as the wizard, are skipped. */
    static Intent started(Activity activity, String name) {
        // Each getNextStartedActivity call removes the intent it returns, so intents that do not
        // match are consumed here and a later call of started cannot see them. Explicit intents
        // are matched on their component's class name, implicit ones on their action.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (name.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) {
                return i;
            }
        }
        // Reached once the queue is empty: if only the wizard was started and name is another
        // class, the wizard intent is consumed and this error names the one that is missing.
        throw new AssertionError("not started: " + name);
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap of its current size and writes it as PNG under
     * target, relative to the working directory; the window must already be laid out, since
     * createBitmap refuses a width or height of 0.
     */
    static void screenshot(MainActivity activity, String name) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The result of mkdirs is not checked, so a folder that cannot be made shows up as a
        // FileNotFoundException from the stream below.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/" + name)) {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void firstRunShowsThePagesAndGoesOnToTheWizard() throws Exception {
        // PillBoxApp.onCreate ran whole: its last step starts the alarm service.
        assertTrue(RuntimeEnvironment.getApplication() instanceof PillBoxApp);
        // getNextStartedService returns the first service started since the application was
        // created, so the alarm service must be the first one that onCreate started.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        MainActivity activity = launch();

        // The free build without premium: reminders, persons, drugs and settings, opened on persons.
        assertEquals(4, activity.pagerAdapter.getCount());
        assertTrue(activity.pagerAdapter.getItem(0) instanceof ReminderListFragment);
        assertTrue(activity.pagerAdapter.getItem(1) instanceof PersonListFragment);
        assertTrue(activity.pagerAdapter.getItem(2) instanceof DrugListFragment);
        assertTrue(activity.pagerAdapter.getItem(3) instanceof SettingsFragment);
        // Index 1 is the PersonListFragment checked above, so the pager opens on the persons page.
        assertEquals(1, activity.viewPager.getCurrentItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_add).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.img_backup).getVisibility());
        // getView is null until the fragment's view has been created, so this line also fails,
        // with a NullPointerException, if the persons page was registered in the adapter but never
        // built.
        assertEquals(View.VISIBLE, activity.pagerAdapter.getItem(1).getView().getVisibility());

        // With an empty database the launch must also start the wizard; started skips any other
        // activity queued before it and fails if the wizard never shows up.
        started(activity, WizardActivity.class.getName());
        // Drawn last, after launch idled the looper, so the image shows the laid-out first screen.
        screenshot(activity, "main-screen.png");
    }

    @Test
    public void aFailedStartUpLoadClosesTheMainScreen() throws Exception {
        // The person is saved by calling work directly on the test thread, before any activity
        // exists.
        Compartment person = new Compartment();
        person.setName("Ann");
        new SaveTask<Compartment>().work(person);
        // Flags 0 opens read-write without CREATE_IF_NECESSARY, so database.db must already exist
        // at this point; the save above is what has written to it before the table is dropped.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("database.db").getPath(), null, 0);
        // The test relies on a start-up load that reads this table failing once it is gone, and
        // expects that failure to close MainActivity.
        db.execSQL("DROP TABLE drugs");
        db.close();
        // launch is not used here because it waits only for the reminders, while this test first
        // needs the activity to finish.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(activity::isFinishing);
        // Waiting for the reminders answer as well lets the rest of the start-up work settle
        // before the queue is checked; a main screen that closed must have started no activity,
        // not even the wizard.
        waitFor(() -> PendingTasks.getInstance().getReminders() != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aNotificationsPageCountsWithoutTheBackupPage() throws Exception {
        // Premium is recorded before the activity is built, so the billing answer that follows
        // setup already reports it.
        Purchases.recordPremium(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Billing answers on the main thread; the premium state rebuilds the pages.
        shadowOf(Looper.getMainLooper()).idle();
        // One page more than the free build's four, and the start index moves from 1 to 2 with it,
        // which fits the extra page standing in front of the others.
        assertEquals(5, activity.pagerAdapter.getCount());
        assertEquals(2, activity.viewPager.getCurrentItem());

        // AlarmReceiver's "show drugs" asks for page 2.
        controller.newIntent(new Intent().putExtra("page", 2));
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment at the current index is checked rather than the index itself, so the test
        // does not depend on where the extra page sits.
        assertTrue(activity.pagerAdapter.getItem(activity.viewPager.getCurrentItem()) instanceof DrugListFragment);
    }

    @Test
    public void withAPersonADrugAndACourseItStaysOnTheMainScreen() throws Exception {
        // The objects are linked only in memory: the course holds the person, the dose and the
        // reminder, and the dose points at the drug, so the person and the drug are saved before
        // the course that refers to them.
        Compartment person = new Compartment();
        person.setName("Ann");
        Medicine drug = new Medicine();
        drug.setName("Aspirin");
        drug.setStock(20);
        Dose dose = new Dose();
        dose.setMedicine(drug);
        dose.setAmount(1);
        Reminder reminder = new Reminder();
        reminder.setTime(new TimeOfDay(9, 0));
        Treatment course = new Treatment();
        course.setStartDate(new Date());
        // The L suffix keeps the product in long: 30 * 24 * 3600 * 1000 is 2,592,000,000, past
        // Integer.MAX_VALUE of 2,147,483,647, so in int it would wrap to a negative offset and the
        // course would end before it starts.
        course.setEndDate(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
        course.setWeekdayMask(new WeekDays(127));
        course.setDefaultTime(new TimeOfDay(9, 0));
        course.setCompartments(Collections.singletonList(person));
        course.setDoses(Collections.singletonList(dose));
        course.setReminders(Collections.singletonList(reminder));
        // Each of the three saves is expected to return the same value, 10002, whatever entity
        // type it stores.
        assertEquals(10002, new SaveTask<Compartment>().work(person));
        assertEquals(10002, new SaveTask<Medicine>().work(drug));
        assertEquals(10002, new SaveTask<Treatment>().work(course));

        MainActivity activity = launch();
        PersonListFragment persons = (PersonListFragment) activity.pagerAdapter.getItem(1);
        // launch waits only for the reminders load, so the persons list's single row for Ann is
        // waited for here before anything is asserted.
        waitFor(() -> persons.getListAdapter().getCount() == 1);

        // With a person stored the wizard must not be started; null means that no activity at all
        // was launched.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        assertEquals(1, activity.viewPager.getCurrentItem());
        screenshot(activity, "main-screen-with-data.png");
    }
}
