/*
 * Loads treatment courses in a background task, turns each current one into schedule items for the
 * request's date, and hands them to an EventsView callback. loadEvents runs a LoadTask on the
 * shared task runner. work lists all courses, deletes those that ended over two days ago, then
 * builds and sorts the items of the rest. handleResult passes the items on together with the
 * request's data. deleteEvent removes either a whole one-off treatment or a single intake, then
 * reports through the Listener callback.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.course.base.DataLoader;
import com.si.pillbox.dao.DatabaseManager;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.schedule.Scheduler;
import com.si.pillbox.util.TimeTracker;
import com.si.pillbox.functional.CollectionUtils;
import com.si.pillbox.model2.ScheduleItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class EventLoader extends DataLoader<Treatment> {

    private static final String TAG = EventLoader.class.getSimpleName();

    public EventLoader(BaseDao<Treatment> dao) {
        super(dao);
    }

    private void handleResult(TaskRunner.Task task, int status) {
        // The callback must be an EventsView. Casting null is allowed, so the null check below
        // still covers a missing callback.
        EventsView callback = (EventsView) getCallback();
        LoadTask loadTask = (LoadTask) task;
        if (getCallback() != null) {
            if (status == 10002) {
                callback.showEvents(loadTask.getEvents(), loadTask.getData());
            } else {
                // A failed course query reaches the view as onResult(11004, null), not showEvents.
                callback.onResult(11004, null);
            }
        }
    }

    public void loadEvents(LoadRequest request) {
        if (request == null) {
            // A null request loads for the current time with no data attached.
            request = new LoadRequest(null);
        }
        TaskManager.getInstance().getTaskRunner().execute(new LoadTask(), request,
                new TaskRunner.Callback() {
                    @Override
                    public void onComplete(TaskRunner.Task task, int status) {
                        handleResult(task, status);
                    }
                });
    }

    public void deleteEvent(ScheduleItem event) {
        // One-off treatments are removed whole through remove(). Otherwise only the intake is
        // deleted, followed by an 11003 call with a null treatment.
        if (event.treatment.isOnce()) {
            remove(event.treatment);
        } else {
            TaskRunner runner = TaskManager.getInstance().getTaskRunner();
            runner.execute(
                    new DeleteTask(), event.intake,
                    new TaskRunner.Callback() {
                        @Override
                        public void onComplete(TaskRunner.Task task, int status) {
                            // The 11003 notice and the rebuild follow whatever status the intake
                            // delete returned.
                            if (getCallback() != null) {
                                getCallback().onItem(11003, null, null);
                            }
                            Scheduler.getInstance().rebuild(false);
                        }
            });
        }
    }

    private static class LoadTask implements TaskRunner.Task {

        /**
         * Filled by work and read back through getEvents and getData once handleResult receives
         * the finished task.
         */
        private LoadRequest request;
        private List<Treatment> courses;
        private List<ScheduleItem> items;

        /**
         * Keeps only courses with postpone count 0. It runs after items are built, so it does not change the
         * returned items.
         */
        private void filterCourses() {
            courses = CollectionUtils.filter(courses, new CollectionUtils.Predicate<Treatment>() {
                @Override
                public boolean test(Treatment course) {
                    return course.getPostponeCount() == 0;
                }
            });
        }

        @Override
        public int work(Object parameter) {
            TimeTracker.getInstance().start(1);
            this.request = (LoadRequest) parameter;

            ListTask.Query<Treatment> query =
                    new ListTask.Query<Treatment>(DatabaseManager.getInstance()
                            .getCourseTable(), null);
            ListTask<Treatment> task = new ListTask<Treatment>();
            int status = task.work(query);
            if (status == 10001) {
                return 10001;
            }
            courses = task.getResults();
            items = new ArrayList<ScheduleItem>();
            TimeTracker.getInstance().lap(1, "List of course has been got!");

            Date date = this.request.date;
            Calendar calendar = Calendar.getInstance();
            // The cutoff is two days before now, not before the request's date. Example: run on
            // the 10th at noon, the limit is the 8th at noon, so a course ending the 8th at 09:00
            // is deleted and one ending the 8th at 18:00 is kept.
            calendar.add(Calendar.DAY_OF_YEAR, -2);
            Date limit = calendar.getTime();
            TaskRunner.Task remover = new com.si.pillbox.async.task.DeleteTask<Treatment>();
            // Courses that ended more than two days ago are deleted instead of listed.
            for (Treatment course : courses) {
                if (limit.after(course.getEndDate())) {
                    // The delete status is ignored; either way the course adds no items.
                    remover.work(course);
                } else {
                    // Items are built for the request's date, which defaults to the time the
                    // request was made.
                    List<ScheduleItem> courseItems = course.buildIntakes(date);
                    items.addAll(courseItems);
                }
            }
            filterCourses();
            TimeTracker.getInstance().lap(1, "Events has been created");
            // Items from all courses are merged, then sorted by ScheduleItem's natural order.
            Collections.sort(items);
            TimeTracker.getInstance().lap(1, "Events has been sorted");
            return 10002;
        }

        public Object getData() {
            // Returns the caller's data object as given, so the view can match a result to its
            // request.
            return request.data;
        }

        public List<ScheduleItem> getEvents() {
            return items;
        }
    }

    public static class LoadRequest {

        public Object data;
        public Date date;

        public LoadRequest(Object data) {
            this.data = data;
            // The one-argument form stamps the current time; the two-argument form takes any date
            // as given, including null.
            this.date = new Date();
        }

        public LoadRequest(Object data, Date date) {
            this.date = date;
            this.data = data;
        }
    }
}
