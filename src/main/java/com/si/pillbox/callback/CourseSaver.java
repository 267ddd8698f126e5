/*
 * Saves a treatment course with its doses, reminders and any unsaved medicines in one background
 * task and one database transaction. saveCourse runs a SaveTask on the shared task runner.
 * SaveTask.work stores the request's course in a field the helpers read, saves new medicines,
 * inserts or updates the course, then syncs doses and reminders against the rows stored under its
 * course_id. The outcome reaches the registered SaveCallback: onSuccess for 10002, and otherwise
 * onResult with the status and request. Status 2 means unsaved medicines were found and force was
 * not set.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.async.task.UpdateTask;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.dao.DoseTable;
import com.si.pillbox.dao.TimeDao;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.TimeTracker;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CourseSaver {
    private SaveCallback listener;

    public void setListener(SaveCallback listener) {
        this.listener = listener;
    }

    public void saveCourse(final SaveRequest request) {
        TaskRunner runner = TaskManager.getInstance().getTaskRunner();
        runner.execute(new SaveTask(), request, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task task, int status) {
                // With no listener set the result is dropped, and the scheduler rebuild below is
                // skipped too.
                if (listener != null) {
                    if (status != 10002) {
                        listener.onResult(status, request);
                    } else {
                        listener.onSuccess();
                        // Alarms are rebuilt only after a 10002 result, following onSuccess.
                        Scheduler.getInstance().rebuild(false);
                    }
                }
            }
        });
    }

    public static class SaveTask implements TaskRunner.Task {
        private static final String TAG = SaveTask.class.getSimpleName();

        /**
         * Set at the start of work and read by the dose, reminder and medicine helpers, so they
         * depend on work having set it first.
         */
        private Treatment course;

        // Medicines without an id are saved first; without force the caller gets status 2.
        private int checkMedicines(SaveRequest request) throws Exception {
            List<Medicine> medicines = collectMedicines();
            if (medicines.size() > 0) {
                if (!request.force) {
                    return 2;
                } else {
                    saveMedicines(medicines);
                }
            }
            // 10002 here only means work may go on to save the course.
            return 10002;
        }

        private void saveDoses() throws Exception {
            // Example: stored doses {a, b, c}, and a course holding a (with an id) and a new d. a
            // is updated and d inserted, then removeAll leaves {b, c}, which are deleted. Matching
            // relies on Dose equality between loaded and current objects.
            Set<Dose> oldEntries = new HashSet<Dose>(loadDoses());
            TaskRunner.Task saver = new com.si.pillbox.async.task.SaveTask<Dose>();
            TaskRunner.Task updater = new UpdateTask<Dose>();
            TaskRunner.Task remover = new DeleteTask<Dose>();
            for (Dose entry : course.getDoses()) {
                entry.setTreatment(course);
                int status = entry.hasId() ? updater.work(entry) : saver.work(entry);
                if (status == 10001) {
                    // Throwing sends control to work's catch, which turns the failure into 10001.
                    throw new Exception("");
                }
            }
            oldEntries.removeAll(course.getDoses());
            for (Dose entry : oldEntries) {
                int status = remover.work(entry);
                if (status == 10001) {
                    throw new Exception("");
                }
            }
        }

        private void saveMedicines(List<Medicine> medicines) throws Exception {
            TaskRunner.Task saver = new com.si.pillbox.async.task.SaveTask<Medicine>();
            for (Medicine medicine : medicines) {
                if (saver.work(medicine) == 10001) {
                    throw new Exception("");
                }
            }
        }

        /**
         * Same update, insert and delete pass as saveDoses, for reminders.
         */
        private void saveReminders() throws Exception {
            Set<Reminder> oldEntries = new HashSet<Reminder>(loadReminders());
            TaskRunner.Task saver = new com.si.pillbox.async.task.SaveTask<Reminder>();
            TaskRunner.Task updater = new UpdateTask<Reminder>();
            TaskRunner.Task remover = new DeleteTask<Reminder>();
            for (Reminder entry : course.getReminders()) {
                entry.setTreatment(course);
                // Every save resets each reminder's last-taken time to one millisecond after the
                // epoch, whether or not the reminder changed.
                entry.setLastTaken(new Date(1));
                int status = entry.hasId() ? updater.work(entry) : saver.work(entry);
                if (status == 10001) {
                    throw new Exception("");
                }
            }
            oldEntries.removeAll(course.getReminders());
            for (Reminder entry : oldEntries) {
                int status = remover.work(entry);
                if (status == 10001) {
                    throw new Exception("");
                }
            }
        }

        private List<Dose> loadDoses() throws Exception {
            DoseTable table = DatabaseManager.getInstance().getDosesTable();
            // A failed open and a null query result both throw, which work reports as 10001. The
            // table is closed before the result is checked.
            boolean opened = table.open();
            if (!opened) {
                throw new Exception();
            }
            Set<Dose> oldEntries = table.queryByColumn(
                    "course_id", course.getEntityId());
            table.close();
            if (oldEntries == null) {
                throw new Exception();
            }
            return new ArrayList<Dose>(oldEntries);
        }

        private List<Reminder> loadReminders() throws Exception {
            TimeDao table = DatabaseManager.getInstance().getReminderTable();
            boolean opened = table.open();
            if (!opened) {
                throw new Exception("");
            }
            Set<Reminder> oldAlarms = table.queryByColumn(
                    "course_id", course.getEntityId());
            table.close();
            if (oldAlarms == null) {
                throw new Exception("");
            }
            return new ArrayList<Reminder>(oldAlarms);
        }

        /**
         * Keyed by name, so unsaved medicines sharing a name yield one entry, the first one seen;
         * the other doses of that name are pointed at it.
         */
        private List<Medicine> collectMedicines() {
            // Example: a new Aspirin on doses 1 and 2 and a saved Ibuprofen on dose 3 give a map
            // with one Aspirin. Dose 2 is re-pointed to dose 1's object, and the result has one
            // element. Saved medicines never enter the map.
            Map<String, Medicine> map = new HashMap<String, Medicine>();
            for (Dose entry : course.getDoses()) {
                if (!entry.getMedicine().hasId()) {
                    Medicine first = map.get(entry.getMedicine().getName());
                    if (first == null) {
                        map.put(entry.getMedicine().getName(), entry.getMedicine());
                    } else {
                        entry.setMedicine(first);
                    }
                }
            }
            return new ArrayList<Medicine>(map.values());
        }

        @Override
        public int work(Object parameter) {
            // Timer 2 is lapped only on the success path; early returns and failures leave it
            // unlapped.
            TimeTracker.getInstance().start(2);
            SaveRequest request = (SaveRequest) parameter;
            course = request.course;
            TaskRunner.Task saver = new com.si.pillbox.async.task.SaveTask<Treatment>();
            TaskRunner.Task updater = new UpdateTask<Treatment>();
            int status;
            try {
                DatabaseManager.getInstance().beginTransaction();
                // Medicines are saved before the course and its doses, in the same transaction. A
                // status of 2 returns here without setSuccessful.
                status = checkMedicines(request);
                if (status != 10002) {
                    return status;
                }
                status = course.hasId() ? updater.work(course) : saver.work(course);
                if (status == 10001) {
                    return 10001;
                }
                // Doses and reminders are synced only after the course row has been written.
                saveDoses();
                saveReminders();
                DatabaseManager.getInstance().setSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
                return 10001;
            } finally {
                // Runs on every path, including the early returns above; only the path through
                // setSuccessful has marked the transaction successful.
                DatabaseManager.getInstance().endTransaction();
            }
            TimeTracker.getInstance().lap(2, "Course has been saved!");
            return 10002;
        }
    }

    public static class SaveRequest {
        public Treatment course;
        public boolean force;
    }

    public interface SaveCallback {
        void onResult(int status, SaveRequest request);

        void onSuccess();
    }
}
