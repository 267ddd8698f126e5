/*
 * Test helpers that put rows into the database by calling task work methods directly on the test
 * thread, and that drive the main screen and the course editor through Robolectric by clicking
 * their views and the latest dialog. The data helpers have finished writing or reading when they
 * return. Screen actions instead queue tasks on the app's runner, so startMain, openEditor and
 * save end with drain. startMain comes first; openEditor then takes the intent that a screen
 * started for result and keeps it in the shared static editorIntent, which a test hands back
 * together with the editor's result code.
 */
package com.si.pillbox.backup;

import static com.si.pillbox.TaskWaits.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.si.pillbox.PendingTasks;
import com.si.pillbox.R;
import com.si.pillbox.activities.EditorActivity;
import com.si.pillbox.activities.MainActivity;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.callback.CourseSaver;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.Entity;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Treatment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Drives the main screen, the course editor and its dialogs as a user does. */
abstract class CourseScreensBase {

    /** The intent of the last editor opened, for handing its result back. */
    static Intent editorIntent;

    /**
     * Waits until the queued tasks have run and reported, and the tasks their reports queue too
     * (a few rounds), so that the test reads the database while nothing writes it.
     */
    static void drain() throws Exception {
        // Three rounds cover tasks that are queued by the callbacks of earlier tasks. Each round
        // queues one marker task on the same runner the app uses and waits until that marker's
        // callback has fired.
        for (int round = 0; round < 3; round++) {
            // A one-element array lets the anonymous callback set a flag that the lambda below
            // reads. A new array per round keeps a flag left over from the previous round from
            // ending the wait early.
            final boolean[] done = {false};
            TaskManager.getInstance().getTaskRunner().execute(new TaskRunner.Task() {
                // The marker does no work and ignores its parameter; only the callback matters.
                @Override public int work(Object p) { return 10002; }
            }, null, new TaskRunner.Callback() {
                @Override public void onComplete(TaskRunner.Task t, int s) { done[0] = true; }
            });
            waitFor(() -> done[0]);
        }
    }

    /**
     * Calls work on the caller's thread instead of going through the runner, so the row is written
     * before this returns. The same object comes back, which lets person and drug build, store and
     * return in one expression.
     */
    static <T extends Entity> T store(T entity) {
        new SaveTask<T>().work(entity);
        return entity;
    }

    static Compartment person(String name) {
        Compartment p = new Compartment();
        p.setName(name);
        return store(p);
    }

    static Medicine drug(String name) {
        Medicine m = new Medicine();
        m.setName(name);
        // Every drug made here starts with a stock of 10.
        m.setStock(10);
        return store(m);
    }

    /** Stores a course as the editor does, through CourseSaver's task. */
    static void saveCourse(Treatment course) {
        // The save runs synchronously through the same request object and task the editor's saver
        // uses, with force set to true.
        CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
        request.course = course;
        request.force = true;
        new CourseSaver.SaveTask().work(request);
    }

    static List<Treatment> courses() {
        ListTask<Treatment> task = new ListTask<>();
        // Runs the list query on the course table on this thread and returns the results it
        // collected.
        task.work(new ListTask.Query<>(DatabaseManager.getInstance().getCourseTable(), null));
        return task.getResults();
    }

    /** Starts the main screen and lets its start-up loads finish. */
    static ActivityController<MainActivity> startMain() throws Exception {
        // setup takes the activity through create, start and resume. The wait then lasts until
        // PendingTasks holds both the persons and the reminders that the start-up loads report,
        // and drain catches anything those reports queued.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> PendingTasks.getInstance().getPersons() != null
                && PendingTasks.getInstance().getReminders() != null);
        drain();
        return main;
    }

    /**
     * The unchecked cast is guarded by the isInstance check just before it.
     */
    @SuppressWarnings("unchecked")
    static <F extends Fragment> F fragment(Activity activity, Class<F> type) {
        // Returns the first fragment of the requested class. When the activity has none, it throws
        // an AssertionError so the test fails with the type's simple name.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) return (F) f;
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Opens the editor that the given screen started, as the system would. */
    static ActivityController<EditorActivity> openEditor(Activity from) throws Exception {
        // Takes the next activity the given screen started for result, so a click that opens the
        // editor must come first. The intent is kept so that a later receiveResult can match the
        // screen's request.
        editorIntent = shadowOf(from).getNextStartedActivityForResult().intent;
        ActivityController<EditorActivity> editor = Robolectric.buildActivity(EditorActivity.class, editorIntent).setup();
        drain();
        return editor;
    }

    static void clickElement(Activity a, int containerId, int index) {
        // Each container view holds its rows as children of an inner elements_container. An index
        // past the last row makes getChildAt return null, and performClick then throws.
        ViewGroup elements = a.findViewById(containerId).findViewById(R.id.elements_container);
        elements.getChildAt(index).performClick();
    }

    static void addElement(Activity a, int containerId) {
        a.findViewById(containerId).findViewById(R.id.btn_add).performClick();
    }

    static int elementCount(Activity a, int containerId) {
        return ((ViewGroup) a.findViewById(containerId).findViewById(R.id.elements_container)).getChildCount();
    }

    static void pickPerson(Activity a, int index, int personIndex) {
        clickElement(a, R.id.persons_container, index);
        // Clicking a persons row opens a dialog with a list. The item click at personIndex, with
        // no view and id 0, picks that entry.
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        list.performItemClick(null, personIndex, 0);
    }

    /** Fills the dose dialog and presses OK; returns the dialog, which stays open when refused. */
    static Dialog fillDose(Activity a, int index, String drug, String amount) {
        clickElement(a, R.id.doses_container, index);
        // The dialog that the row click opened is the latest one shown, so the fields are read
        // from it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_title)).setText(drug);
        ((EditText) dialog.findViewById(R.id.edt_count)).setText(amount);
        dialog.findViewById(R.id.btn_ok).performClick();
        return dialog;
    }

    static void setTime(Activity a, int index, int hour, int minute) {
        clickElement(a, R.id.times_container, index);
        // The times row opens a TimePickerDialog. updateTime sets the chosen time before the
        // positive button confirms it.
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static void save(Activity editor) throws Exception {
        // drain waits for the save task and any work its callback queues.
        editor.findViewById(R.id.btn_save).performClick();
        drain();
    }
}
