/*
 * Backs up the stored drugs, and for a full backup the persons too, as JSON, and restores such a
 * backup over the stored data. A backup lists the drugs through the app's task runner, lists the
 * persons only when fullBackup is set, and hands the exporter's JSON on with the job's cookie. A
 * restore runs in stages: it replaces drugs of the same name and records each by its backup id,
 * builds the courses with doses of those drugs, replaces persons of the same name and links them
 * to their courses, and finally queues every course for saving. The queue's progress ends the
 * restore; any failing list, save or course save sets failed, which picks the final result.
 */
package com.si.pillbox.callback;

import android.util.Log;

import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.backup2.BackupJsonExporter;
import com.si.pillbox.backup2.TaskQueue;
import com.si.pillbox.course.base.AbstractPresenter;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.data.mapper.CourseConverter;
import com.si.pillbox.data.mapper.DrugConverter;
import com.si.pillbox.data.mapper.PatientConverter;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Treatment;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes backups and restores them. An export lists the drugs (and for a full backup the persons)
 * and hands the JSON to the callback's onItem with the cookie "full" or "drugs". A restore reads
 * the JSON, replaces the stored drugs and persons of the same names, then saves the courses one by
 * one through the queue, reporting the progress to the CourseListener. Failures reach onResult
 * with the cookie of the job; a restore ends with "restore_ok" or "restore".
 */
public class BackupManager extends AbstractPresenter<String> implements TaskQueue.ProgressListener, CourseSaver.SaveCallback {

    /**
     * Tag for the log line written when a restore's JSON cannot be parsed.
     */
    private static final String TAG = BackupManager.class.getSimpleName();

    interface Listener {
        void onResult(List list);
    }

    interface Completion extends Listener {
    }

    /**
     * Builds the JSON text that setFullBackup's listings end in.
     */
    private final BackupJsonExporter exporter = new BackupJsonExporter();
    private final CourseConverter courseConverter = new CourseConverter();
    private final CourseSaver courseSaver = new CourseSaver();
    private final TaskQueue queue = new TaskQueue();
    /**
     * Maps a drug's id in the backup to the Medicine built from it, so doses in the backup's
     * courses can point to the same object; insertion order follows the backup.
     */
    private final Map<Long, Medicine> restoredDrugs = new LinkedHashMap<>();
    /**
     * Maps a course's id in the backup to its Treatment; the insertion order is the order in which
     * courses are queued for saving.
     */
    private final Map<Long, Treatment> restoredCourses = new LinkedHashMap<>();
    private CourseListener listener;
    private boolean fullBackup;
    /**
     * Set by any failed task or course save during a restore and cleared only when a new restore
     * starts, so one failure turns the whole restore into a "restore" failure.
     */
    private boolean failed;
    /**
     * Cookie that onBatchCompletion reports with a failed listing, so a failure names the job that
     * was running.
     */
    private String job = "restore";

    public BackupManager() {
        // Course saves and queue progress both come back to this object, which is how the restore
        // advances and ends.
        courseSaver.setListener(this);
        queue.setListener(this);
    }

    public void setListener(CourseListener listener) {
        this.listener = listener;
    }

    private static TaskRunner runner() {
        return TaskManager.getInstance().getTaskRunner();
    }

    /**
     * Starts a full or a drugs-only backup.
     */
    public void setFullBackup(boolean fullBackup) {
        this.fullBackup = fullBackup;
        // The cookie is set before the listing starts, so a failed listing is reported under
        // "full" or "drugs" rather than an earlier job's name.
        job = fullBackup ? "full" : "drugs";
        runner().execute(new ListTask<Medicine>(), new ListTask.Query<Medicine>(DatabaseManager.getInstance().getDrugsTable(), null),
                ForwardBatchCompletion.create(this, ForwardListCallback.create(this)));
    }

    /**
     * Starts a restore from the text of a backup file; null or text that holds no backup is
     * reported as a "restore" failure.
     */
    public void restore(String json) {
        SyncResponse response = null;
        try {
            // Gson gives null for null or empty text, which the check below treats like unreadable
            // text.
            response = new Gson().fromJson(json, SyncResponse.class);
        } catch (JsonParseException e) {
            Log.e(TAG, "restore: " + e);
        }
        // A backup without its data object cannot be restored, so it fails before any stored row
        // is touched.
        if (response == null || response.data == null) {
            notifyResult(10001, "restore");
            return;
        }
        // Restore state is reset here, so entries left from an earlier restore on the same
        // instance are neither skipped as duplicates nor linked into the new courses.
        job = "restore";
        failed = false;
        restoredDrugs.clear();
        restoredCourses.clear();
        ForwardLoadTask.create(this, response).run();
    }

    static void onBatchCompletion(BackupManager owner, Listener listener, TaskRunner.Task task, int code) {
        // 10002 is the one code that counts as success here; any other code goes out as a failure
        // of the current job.
        if (code == 10002) {
            listener.onResult(((ListTask) task).getResults());
        } else {
            owner.notifyResult(code, owner.job);
        }
    }

    static void onCompletion(BackupManager owner, Completion completion, TaskRunner.Task task, int code) {
        onBatchCompletion(owner, completion, task, code);
    }

    static void onTaskComplete(BackupManager owner, TaskRunner.Task task, int code) {
        // Only marks the failure; the restore goes on and the flag decides the final result in
        // onProgress.
        if (code != 10002) {
            owner.failed = true;
        }
    }

    static void handleList(BackupManager owner, List medicines) {
        // A full backup needs a second listing, so the drug list is carried along until the
        // persons arrive; a drugs-only backup is exported at once.
        if (owner.fullBackup) {
            runner().execute(new ListTask<Compartment>(), new ListTask.Query<Compartment>(DatabaseManager.getInstance().getPersonTable(), null),
                    ForwardBatchCompletion.create(owner, ForwardListWithList.create(owner, medicines)));
        } else {
            owner.notifyItem(10002, owner.exporter.exportDrugs(medicines), "drugs");
        }
    }

    static void processLists(BackupManager owner, List medicines, List persons) {
        owner.notifyItem(10002, owner.exporter.exportFull(persons, medicines), "full");
    }

    static void processResponse(BackupManager owner, SyncResponse response) {
        runner().execute(new ListTask<Medicine>(), new ListTask.Query<Medicine>(DatabaseManager.getInstance().getDrugsTable(), null),
                ForwardBatchCompletion.create(owner, ForwardListWithRunnable.create(owner, response, new DrugConverter(), ForwardDeferredTask.create(owner, response))));
    }

    private static <T> List<T> orEmpty(List<T> list) {
        // Gson leaves a missing JSON array as null, so each loop over backup data goes through
        // this and sees an empty list instead.
        return list == null ? Collections.<T>emptyList() : list;
    }

    /**
     * Each drug of the backup replaces the stored drug of the same name.
     */
    static void handleDrugs(BackupManager owner, SyncResponse response, DrugConverter converter, Runnable afterAction, List stored) {
        for (SyncResponse.Drug drug : orEmpty(response.data.drugs)) {
            // A drug id that occurs twice in the backup is restored once; the first occurrence
            // wins.
            if (owner.restoredDrugs.containsKey(drug.id)) {
                continue;
            }
            Medicine medicine = converter.toMedicine(drug);
            // Compares against the list read before this loop, so drugs saved by this same loop
            // are never deleted by it.
            for (Object old : Stream.of(stored).filter(ForwardFilter.create(owner, medicine)).toList()) {
                // Deletes by entity id alone; deleteById needs nothing else from the stored drug.
                ForwardDeleteRunnable.create(((Medicine) old).getEntityId()).run();
            }
            ForwardTask.create(owner, medicine).run();
            // Stored by backup id after the save is started, so the doses built later reference
            // this same Medicine object.
            owner.restoredDrugs.put(drug.id, medicine);
        }
        afterAction.run();
    }

    static boolean canRemoveMedicine(BackupManager owner, Medicine restored, Medicine stored) {
        // Names match regardless of case: a stored "aspirin" is replaced by a restored "Aspirin".
        return stored.getName().equalsIgnoreCase(restored.getName());
    }

    static void deleteById(Long id) {
        Medicine medicine = new Medicine();
        medicine.setEntityId(id);
        runner().execute(new DeleteTask<Medicine>(), medicine);
    }

    static void processMedicine(BackupManager owner, Medicine medicine) {
        runner().execute(new SaveTask<Medicine>(), medicine, ForwardCallback.create(owner));
    }

    /**
     * Builds the courses with their doses of the restored drugs, then lists the stored persons.
     */
    static void processSyncResponse(BackupManager owner, SyncResponse response) {
        for (SyncResponse.Course course : orEmpty(response.data.courses)) {
            Treatment treatment = owner.courseConverter.toTreatment(course);
            for (SyncResponse.DrugDose drugDose : orEmpty(course.drugs)) {
                // A dose whose drug is missing from the backup is dropped; a course listing drugs
                // 3 and 7 when the backup holds only drug 3 keeps one dose.
                Medicine medicine = owner.restoredDrugs.get(drugDose.drugId);
                if (medicine != null) {
                    Dose dose = new Dose();
                    dose.setAmount(drugDose.dose);
                    dose.setMedicine(medicine);
                    dose.setTreatment(treatment);
                    treatment.getDoses().add(dose);
                }
            }
            // Keyed by backup id so that each user's list of course ids can find the course in
            // handlePatients.
            owner.restoredCourses.put(course.id, treatment);
        }
        runner().execute(new ListTask<Compartment>(), new ListTask.Query<Compartment>(DatabaseManager.getInstance().getPersonTable(), null),
                ForwardCompletion.create(owner, ForwardListWithState.create(owner, response, new PatientConverter(), new CourseDeleter(), BatchRunnable.create(owner.queue))));
    }

    /**
     * Each person of the backup replaces the stored person of the same name and is linked to its
     * courses, which are then queued for saving.
     */
    static void handlePatients(BackupManager owner, SyncResponse response, PatientConverter converter, CourseDeleter deleter, Runnable afterAction, List stored) {
        for (SyncResponse.User user : orEmpty(response.data.users)) {
            Compartment person = converter.toPatient(user);
            for (Object old : Stream.of(stored).filter(ForwardPredicate.create(person)).toList()) {
                CourseDeleter.DeleteRequest request = new CourseDeleter.DeleteRequest();
                request.person = (Compartment) old;
                // Forced, so a stored person of the same name is removed together with whatever is
                // attached to it.
                request.force = true;
                deleter.deletePerson(request);
            }
            ForwardRunnable.create(owner, person).run();
            // A course id that no restored course has is skipped.
            for (Long id : orEmpty(user.courses)) {
                Treatment course = owner.restoredCourses.get(id);
                if (course != null) {
                    ForwardResultCallback.create(owner, person).accept(course);
                }
            }
        }
        // Every restored course is queued, whether or not a person claims it, in the order of the
        // backup.
        for (Treatment course : owner.restoredCourses.values()) {
            CourseSaver.SaveRequest request = new CourseSaver.SaveRequest();
            request.course = course;
            request.force = true;
            owner.queue.enqueue(ForwardSyncCallback.create(owner, request));
        }
        afterAction.run();
    }

    static boolean isCompartmentRemovable(Compartment restored, Compartment stored) {
        return stored.getName().equalsIgnoreCase(restored.getName());
    }

    static void processCompartment(BackupManager owner, Compartment person) {
        runner().execute(new SaveTask<Compartment>(), person, ForwardCallback.create(owner));
    }

    /**
     * The link is written with the course; the person is saved before its courses get ids.
     */
    static void handleTreatment(BackupManager owner, Compartment person, Treatment course) {
        // A course listed by two users ends up linked to both persons.
        course.getCompartments().add(person);
    }

    static void saveCourse(BackupManager owner, CourseSaver.SaveRequest request, TaskQueue queue) {
        owner.courseSaver.saveCourse(request);
    }

    @Override
    public void onResult(int status, CourseSaver.SaveRequest request) {
        // A failed course save does not stop the restore; the queue moves on and the rest are
        // still saved.
        failed = true;
        queue.next();
    }

    @Override
    public void onSuccess() {
        queue.next();
    }

    /**
     * The total goes out as onStatus and the position as onProgress; the last course ends the
     * restore.
     */
    @Override
    public void onProgress(int position, int total) {
        if (listener != null) {
            listener.onStatus(total);
            listener.onProgress(position);
        }
        // With three courses, the listener sees positions 1, 2 and 3 of 3, and the third call ends
        // the restore with "restore_ok" unless something failed along the way.
        if (position == total) {
            if (listener != null) {
                listener.onFinished();
            }
            notifyResult(failed ? 10001 : 10002, failed ? "restore" : "restore_ok");
        }
    }
}
