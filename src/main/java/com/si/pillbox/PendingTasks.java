/*
 * Keeps the last loaded persons, medicines and never-postponed reminders in a process-wide
 * singleton and works out which setup steps the user still has to complete. reset clears the three
 * lists and starts one background list query per table. Every query reports to the shared
 * loadCallback, which stores each result by matching the finished task and tells the listener once
 * all three lists are set. getPendingTasks and hasPendingTasks read the lists directly, so they
 * belong after that notification arrives with loadFailed false.
 */
package com.si.pillbox;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.functional.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class PendingTasks {

    public static final String TAG = PendingTasks.class.getSimpleName();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile PendingTasks instance;
    /**
     * Each of the three lists stays null until its task first completes, and reset sets them back
     * to null.
     */
    private List<Compartment> persons;
    private List<Medicine> drugs;
    private List<Treatment> reminders;

    private PendingTasksListener listener;

    /**
     * One task object per table; onComplete tells results apart by comparing the finished task
     * with these references.
     */
    private ListTask<Compartment> personTask = new ListTask<Compartment>();
    private ListTask<Medicine> drugTask = new ListTask<Medicine>();
    private ListTask<Treatment> reminderTask = new ListTask<Treatment>();

    private TaskRunner.Callback loadCallback = new TaskRunner.Callback() {

        // Synchronized so results from the three tasks are stored one at a time. Any state other
        // than completion reports a failed load and leaves the stored lists unchanged.
        @Override public synchronized void onComplete(TaskRunner.Task task, int state) {
            // 10002: the task has completed
            if(state != 10002) {
                if(listener!= null) {
                    listener.onPendingChanged(true);
                }
                return;
            }

            // Tasks are matched by identity; a task that is none of the three stores nothing but
            // still reaches the all-loaded check below.
            if (task == personTask) {
                persons = personTask.getResults();
            } else if (task == drugTask) {
                drugs = drugTask.getResults();

            } else if (task == reminderTask) {
                // Only reminders that were never postponed are kept, so postponed ones do not
                // count toward the course step.
                reminders = filterNotPostponed(reminderTask.getResults());
            }

            // The listener is told only once all three lists are set. After a full load, a single
            // later reload such as loadPersons alone notifies again as soon as it finishes,
            // because the other two lists are still non-null.
            if(persons != null && drugs != null && reminders != null) {
                if(listener != null) {
                    listener.onPendingChanged(false);
                }
            }
        }

        private List<Treatment> filterNotPostponed(List<Treatment> src) {
            return CollectionUtils.filter(src, new CollectionUtils.Predicate<Treatment>() {
                @Override
                public boolean test(Treatment treatment) {
                    // The predicate is true for treatments whose postpone count is 0.
                    return treatment.getPostponeCount() == 0;
                }
            });
        }
    };

    /**
     * Creates the singleton lazily; the second null check inside the lock stops two threads that
     * both saw null from each creating one.
     */
    public static PendingTasks getInstance() {
        if (instance == null) {
            synchronized (PendingTasks.class) {
                if (instance == null) {
                    instance = new PendingTasks();
                }
            }
        }
        return instance;
    }

    /**
     * These checks call size() on the lists, so they rely on all three having been loaded.
     */
    private boolean isNothingLoaded() {
        return reminders.size() == 0 && persons.size() == 0 && drugs.size() == 0;
    }

    private boolean isPersonsMissing() {
        return persons.size() == 0;
    }

    /**
     * Medicines count as missing when there are none, or when there are no persons yet.
     */
    private boolean isDrugsMissing() {
        return drugs.size() == 0 || isPersonsMissing();
    }

    private boolean needsPersons() {
        return isPersonsMissing();
    }

    public interface PendingTasksListener {
        void onPendingChanged(boolean loadFailed);
    }

    public void setListener(PendingTasksListener listener) {
        this.listener = listener;
    }

    /**
     * Clearing first means the listener hears nothing until all three new results have arrived;
     * the loads go through the task runner and may finish in any order.
     */
    public void reset() {
        persons = null;
        drugs = null;
        reminders = null;

        loadPersons();
        loadDrugs();
        loadReminders();
    }

    /**
     * Queries the person table; the result reaches persons through loadCallback.
     */
    public void loadPersons() {
        ListTask.Query<Compartment> query = new ListTask.Query<Compartment>(
                DatabaseManager.getInstance().getPersonTable(), null
        );
        TaskManager.getInstance().getTaskRunner().execute(
                personTask, query, loadCallback
        );
    }

    public void loadDrugs() {
        ListTask.Query<Medicine> query = new ListTask.Query<Medicine>(
                DatabaseManager.getInstance().getDrugsTable(), null
        );
        TaskManager.getInstance().getTaskRunner().execute(
                drugTask, query, loadCallback
        );
    }

    public void loadReminders() {
        ListTask.Query<Treatment> query =
                new ListTask.Query<Treatment>(
                        DatabaseManager.getInstance().getCourseTable(),
                        null);
        TaskManager.getInstance().getTaskRunner().execute(
                reminderTask, query, loadCallback
        );
    }

    public List<Compartment> getPersons() {
        return persons;
    }

    public List<Treatment> getReminders() {
        return reminders;
    }

    /**
     * True when at least one setup step is still missing.
     */
    public boolean hasPendingTasks() {
        return getPendingTasks().size() > 0;
    }

    /**
     * Returns the keys of the steps that are still missing.
     */
    public ArrayList<String> getPendingTasks() {
        // Worked example: no persons, two medicines and three unpostponed reminders give "pers",
        // "drg" and "crs" but not "welcome", which is added only when all three lists are empty.
        ArrayList<String> tutorialEvents = new ArrayList<String>();
        if (isNothingLoaded()) {
            tutorialEvents.add("welcome");
        }
        if (isPersonsMissing()) {
            tutorialEvents.add("pers");
        }
        if (isDrugsMissing()) {
            tutorialEvents.add("drg");
        }
        // The course step also counts as missing whenever there are no persons.
        if (reminders.size() == 0 || needsPersons()) {
            tutorialEvents.add("crs");
        }

        return tutorialEvents;
    }

}
