/*
 * Tests the backup page's export and restore in MainActivity, the share actions that pass a backup
 * file on, and BackupActivity opened on a file from outside. The helpers seed the database
 * synchronously by calling work on the save and list tasks, and stored() turns every person, drug
 * and course into one sorted text, so a restore is checked by comparing that text before and
 * after. startPremium, backup and restore drive the screen: pick a backup type, write one file
 * into the pillbox.backup folder on external storage, then hand that file back as the picker's
 * result. The billing singleton is reset before and after each test.
 */
package com.si.pillbox.backup;

import com.si.pillbox.billing.util.Purchases;
import static com.si.pillbox.TaskWaits.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ListFragment;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.si.pillbox.R;
import com.si.pillbox.activities.BackupActivity;
import com.si.pillbox.activities.MainActivity;
import com.si.pillbox.adapter.DrugAdapter;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.callback.CourseSaver;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.DosageForm;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

/** The backup page's export and restore, and a backup file opened from outside. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Set in setUp before each test; folder is where each backup is expected to land.
     */
    private Application app;
    private File folder;

    /**
     * Runs both before and after each test, so neither a singleton left by an earlier test nor
     * this test's own one reaches the next.
     */
    @Before
    @After
    public void forgetBillingSingleton() throws Exception {
        Purchases.forgetBillingSingleton();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Backups are written to external storage, so write permission is granted before any test
        // starts the app.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        folder = new File(Environment.getExternalStorageDirectory(), "pillbox.backup");
    }

    /**
     * Runs the list task synchronously on the test thread, with a null second argument to the
     * query, and returns its results without going through any screen.
     */
    private static <T extends Entity> List<T> list(BaseDao<T> dao) {
        ListTask<T> task = new ListTask<>();
        task.work(new ListTask.Query<>(dao, null));
        return task.getResults();
    }

    /**
     * Saved at once, so the object returned is the stored one and can be used by a course.
     */
    private static Medicine drug(String name, float stock, DosageForm form) {
        Medicine m = new Medicine();
        m.setName(name);
        m.setStock(stock);
        m.setType(form);
        new SaveTask<Medicine>().work(m);
        return m;
    }

    private static Compartment person(String name) {
        Compartment p = new Compartment();
        p.setName(name);
        // The person starts with an empty, mutable course list rather than none.
        p.setTreatments(new ArrayList<Treatment>());
        new SaveTask<Compartment>().work(p);
        return p;
    }

    /**
     * doses alternates each Medicine with its Float amount, so {aspirin, 1.5f, drops, 2f} gives
     * two doses; an amount written as an int or double literal autoboxes to Integer or Double and
     * the Float cast throws ClassCastException. times needs at least one entry, since the first
     * becomes the default time.
     */
    private static void course(int days, List<Compartment> persons, Object[] doses, TimeOfDay... times) {
        Treatment t = new Treatment();
        // Running courses: the app drops ended ones.
        long start = System.currentTimeMillis() / 86400000L * 86400000L - 86400000L;
        t.setStartDate(new Date(start));
        t.setEndDate(new Date(start + 30 * 86400000L));
        t.setWeekdayMask(new WeekDays(days));
        t.setDefaultTime(times[0]);
        t.setCompartments(new ArrayList<>(persons));
        t.setDoses(new ArrayList<Dose>());
        for (int i = 0; i < doses.length; i += 2) {
            Dose d = new Dose();
            d.setMedicine((Medicine) doses[i]);
            d.setAmount((Float) doses[i + 1]);
            t.getDoses().add(d);
        }
        t.setReminders(new ArrayList<Reminder>());
        for (TimeOfDay time : times) {
            Reminder r = new Reminder();
            r.setTime(time);
            t.getReminders().add(r);
        }
        // Saved through CourseSaver's own task rather than the plain SaveTask, and the test
        // requires the result 10002.
        CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
        request.course = t;
        assertEquals(10002, new CourseSaver.SaveTask().work(request));
    }

    /** Two persons, two drugs, two courses: Ann takes both drugs twice a day, both take Drops once. */
    private void seed() {
        // The amounts are floats, 5.5 for Drops among them, so stored() shows whether a restore
        // keeps the fractional part.
        Medicine aspirin = drug("Aspirin", 20, DosageForm.PILLS);
        Medicine drops = drug("Drops", 5.5f, DosageForm.DROPS);
        Compartment ann = person("Ann");
        Compartment bob = person("Bob");
        // The two courses have different weekday masks, 5 and 127, so their rows in stored()
        // differ even though both start on the same day.
        course(5, Arrays.asList(ann), new Object[]{aspirin, 1.5f, drops, 2f}, new TimeOfDay(8, 0), new TimeOfDay(20, 30));
        course(127, Arrays.asList(ann, bob), new Object[]{drops, 1f}, new TimeOfDay(12, 15));
    }

    /** Every person, drug and course with its doses, times and persons, as one comparable text. */
    private static String stored() {
        DatabaseManager db = DatabaseManager.getInstance();
        List<String> rows = new ArrayList<>();
        for (Object p : list(db.getPersonTable())) rows.add("person " + ((Compartment) p).getName());
        for (Medicine m : list(db.getDrugsTable())) rows.add("drug " + m.getName() + " " + m.getStock() + " " + m.getType());
        for (Treatment t : list(db.getCourseTable())) {
            // A TreeSet orders a course's doses, times and persons, so the text does not depend on
            // the order they come back in; equal entries collapse into one.
            TreeSet<String> parts = new TreeSet<>();
            for (Dose d : t.getDoses()) parts.add(d.getMedicine().getName() + "=" + d.getAmount());
            for (Reminder r : t.getReminders()) parts.add(r.getTime().getHours() + ":" + r.getTime().getMinutes());
            for (Compartment p : t.getCompartments()) parts.add("@" + p.getName());
            // Each row includes the start date in milliseconds and the raw weekday bits, so a
            // restore that shifts the start or changes the mask changes the text.
            rows.add("course " + t.getStartDate().getTime() + " " + t.getWeekdayMask().getBits() + " " + parts);
        }
        // Sorting makes the result independent of table order; an empty database gives an empty
        // list and so an empty string.
        Collections.sort(rows);
        return String.join("\n", rows);
    }

    private void emptyDatabase() {
        // Flags 0 opens read-write; rows are deleted with direct SQL, bypassing the app's DAOs.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("database.db").getPath(), null, 0);
        // Only the rows of the six tables are deleted; the tables themselves remain for the
        // restore to write into.
        for (String table : new String[]{"course_persons", "times", "doses", "courses", "persons", "drugs"}) {
            db.delete(table, null, null);
        }
        db.close();
        // The manager's caches are cleared after the direct deletes, so that stored() reads the
        // tables as they now are.
        DatabaseManager.getInstance().clearCaches();
    }

    private MainActivity startPremium() throws Exception {
        Purchases.recordPremium(app);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait ends as soon as the backup button can be found, that is, once the page holding
        // it is in the view tree.
        waitFor(() -> activity.findViewById(R.id.button_backup) != null);
        // The backup page comes first; the picked file is handed to the page shown.
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0);
        return activity;
    }

    /**
     * type is the id of the choice clicked before starting the backup, such as btn_full or
     * btn_medicines. The folder must then hold exactly one file; if a file were already there, the
     * count would reach 2 and the condition would never become true.
     */
    private File backup(MainActivity activity, int type) throws Exception {
        activity.findViewById(type).performClick();
        activity.findViewById(R.id.button_backup).performClick();
        waitFor(() -> folder.list() != null && folder.list().length == 1);
        return folder.listFiles()[0];
    }

    /**
     * No picker is shown: the intent started for a result is answered at once with RESULT_OK and
     * the file's Uri, as if the user had picked it.
     */
    private void restore(MainActivity activity, File file) {
        activity.findViewById(R.id.buttonn_restore_backup).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void fullBackupRestoresIntoAnEmptyDatabase() throws Exception {
        seed();
        String before = stored();
        MainActivity activity = startPremium();
        File file = backup(activity, R.id.btn_full);

        // The tables are emptied only after the file is written, so everything after this point
        // must come from the file alone.
        emptyDatabase();
        assertEquals("", stored());
        restore(activity, file);
        // The success toast marks the end of the restore, so the comparison waits for it.
        waitFor(() -> app.getString(R.string.toast_backup_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, stored());
    }

    @Test
    public void restoreReplacesTheStoredPersonsAndDrugsOfTheSameNames() throws Exception {
        seed();
        String before = stored();
        MainActivity activity = startPremium();
        // This restores over the same data: if names already stored were added again instead of
        // replaced, stored() would list rows such as person Ann twice and differ from before.
        restore(activity, backup(activity, R.id.btn_full));
        waitFor(() -> app.getString(R.string.toast_backup_restored).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, stored());
    }

    /** Shares the file of the saved snackbar and reads back what the share intent hands on. */
    private SyncResponse shared(Activity activity) throws Exception {
        // The share action is found by its text anywhere in the window, which is how the saved
        // snackbar's action is reached.
        find(activity.getWindow().getDecorView(), app.getString(R.string.action_share)).performClick();
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // EXTRA_STREAM carries a Uri that the content resolver opens, and Gson reads the JSON
        // straight from that stream into a SyncResponse.
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStreamReader in = new InputStreamReader(app.getContentResolver().openInputStream(uri))) {
            return new Gson().fromJson(in, SyncResponse.class);
        }
    }

    @Test
    public void drugsOnlyBackupHoldsOnlyDrugs() throws Exception {
        seed();
        MainActivity activity = startPremium();
        backup(activity, R.id.btn_medicines);
        SyncResponse json = shared(activity);
        // A drugs-only backup is written with type drugs; its user and course lists may be absent
        // or empty.
        assertEquals("drugs", json.type);
        assertEquals(2, json.data.drugs.size());
        assertTrue(json.data.users == null || json.data.users.isEmpty());
        assertTrue(json.data.courses == null || json.data.courses.isEmpty());
    }

    @Test
    public void sharingOneDrugFromItsListHandsOnThatDrug() throws Exception {
        seed();
        MainActivity activity = startPremium();
        ListFragment drugs = null;
        // If several DrugListFragments exist, the last one found is used; if there is none, drugs
        // stays null and the next line throws.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (f instanceof DrugListFragment) drugs = (ListFragment) f;
        }
        DrugAdapter adapter = (DrugAdapter) drugs.getListAdapter();
        // The seed stores two drugs, so row 0 exists once the adapter holds both.
        waitFor(() -> adapter.getCount() == 2);
        Medicine first = adapter.getDrug(0);
        // The adapter's menu handler is called directly for row 0, without opening a menu.
        adapter.onMenuAction(0, R.id.action_share);
        SyncResponse json = shared(activity);
        assertEquals("drug", json.type);
        assertEquals(1, json.data.drugs.size());
        // A single shared drug uses the type drug, singular, and its one entry must carry the name
        // of the row that was shared.
        assertEquals(first.getName(), json.data.drugs.get(0).name);
    }

    @Test
    public void damagedFileReportsTheRestoreError() throws Exception {
        // The JSON stops in the middle of an object, so parsing cannot complete.
        File file = new File(app.getFilesDir(), "damaged.pb");
        try (FileWriter w = new FileWriter(file)) {
            w.write("{\"type\":\"full\",\"data\":{\"drugs\":[{\"id\":1,");
        }
        restore(startPremium(), file);
        waitFor(() -> app.getString(R.string.err_on_backup_load).equals(ShadowToast.getTextOfLatestToast()));
        // No seed ran, so an empty text shows that nothing from the partial file was stored.
        assertEquals("", stored());
    }

    private Dialog open(File file) {
        // ACTION_VIEW with a file Uri stands for opening the file from another app; setup runs the
        // activity up to resume, and the dialog it opened must be showing.
        Robolectric.buildActivity(BackupActivity.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file))).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void premiumUserOpeningABackupFileRestoresItAndReturnsToTheMainScreen() throws Exception {
        // No MainActivity is started here, so billing is initialised directly and the main looper
        // is idled for its answer before BackupActivity is opened.
        Purchases.recordPremium(app);
        BillingManager.getInstance().init(app);
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(app.getFilesDir(), "drugs.pb");
        try (FileWriter w = new FileWriter(file)) {
            // One drug whose amount of 20.0 and measure_unit PILLS must come back in stored() as
            // stock 20.0 and type Pills.
            w.write("{\"type\":\"drugs\",\"data\":{\"drugs\":[{\"id\":7,\"name\":\"Aspirin\",\"amount\":20.0,\"measure_unit\":\"PILLS\"}]}}");
        }
        find(open(file).getWindow().getDecorView(), app.getString(R.string.ok)).performClick();
        // The main screen is started from the application context, so the application's shadow is
        // watched rather than an activity's.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals("drug Aspirin 20.0 Pills", stored());
    }

    @Test
    public void nonPremiumUserOpeningABackupFileGetsThePremiumDialog() throws Exception {
        // any.pb is never written; only the dialog's text is checked.
        Dialog dialog = open(new File(app.getFilesDir(), "any.pb"));
        assertTrue(find(dialog.getWindow().getDecorView(), app.getString(R.string.need_premium_for_backup)) != null);
    }

    /**
     * Searches depth-first in child order and returns the first view whose text equals text, or
     * null if none does; contentEquals compares characters, so styled text such as a Spanned also
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
