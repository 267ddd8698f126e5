/*
 * Deletes a person-table compartment in a background task, along with its treatments that pass
 * OneOffEventFilter, and reports back through DataLoader's notify methods. deletePerson hands a
 * DeleteRequest to the shared task runner. DeleteTask.work collects those treatments and refuses
 * with status 1 when some exist and force is unset. Otherwise it deletes them and then the
 * compartment inside one database transaction. Success reaches the callback as an item event with
 * code 11003, and any other status comes back through onResult with the request.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.course.base.DataLoader;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.functional.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class CourseDeleter extends DataLoader<Compartment> {

    public CourseDeleter() {
        super(DatabaseManager.getInstance().getPersonTable());
    }

    public void deletePerson(final DeleteRequest request) {
        TaskRunner runner = TaskManager.getInstance().getTaskRunner();
        runner.execute(new DeleteTask(), request, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task task, int status) {
                // Status 1 (matching treatments present, force unset) and 10001 (a delete failed)
                // both go to onResult with the request, so the same request can be resent with
                // force set.
                if (status != 10002) {
                    notifyResult(status, request);
                } else {
                    notifyItem(11003, request.person, null);
                }
            }
        });
    }

    public static class DeleteRequest {
        public Compartment person;
        public boolean force;
    }

    static class DeleteTask implements TaskRunner.Task {

        private DeleteTask() {}

        private List<Treatment> findCourseEvents(Compartment person) {
            // A compartment with no treatment list counts as having nothing to remove, so the
            // delete goes ahead even without force.
            if (person.getTreatments() == null) {
                return new ArrayList<Treatment>(0);
            }
            return CollectionUtils.filter(person.getTreatments(), OneOffEventFilter.getInstance());
        }

        @Override
        public int work(Object parameter) {
            DeleteRequest request = (DeleteRequest) parameter;
            int status;
            List<Treatment> events = findCourseEvents(request.person);
            if (request.force || events.size() <= 0) {
                // The alarms are rebuilt from the main thread; that load queues behind this delete.
                Scheduler.getInstance().rebuildAsync(false);
                try {
                    DatabaseManager.getInstance().beginTransaction();
                    TaskRunner.Task remover = new com.si.pillbox.async.task.DeleteTask<Treatment>();
                    for (Treatment event : events) {
                        status = remover.work(event);
                        // Returning inside the try still runs endTransaction in finally, but the
                        // transaction ends without having been marked successful.
                        if (status == 10001) {
                            return 10001;
                        }
                    }
                    remover = new com.si.pillbox.async.task.DeleteTask<Compartment>();
                    if (remover.work(request.person) == 10002) {
                        DatabaseManager.getInstance().setSuccessful();
                        return 10002;
                    }
                    return 10001;
                } finally {
                    DatabaseManager.getInstance().endTransaction();
                }
            } else {
                status = 1;
            }
            return status;
        }
    }
}
