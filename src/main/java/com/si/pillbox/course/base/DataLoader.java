/*
 * Generic presenter that runs list, save, update, delete and sorted-list tasks for one BaseDao on
 * the shared task runner and reports through AbstractPresenter. List loads report 11004 through
 * onList, or through onResult with false on failure. Single-entity tasks report their action code
 * (11001 add, 11002 update, 11003 remove) through onItem with the entity on 10002, and through
 * onResult with null otherwise.
 */
package com.si.pillbox.course.base;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.async.task.ListTask;
import com.si.pillbox.async.task.SaveTask;
import com.si.pillbox.async.task.SortedListTask;
import com.si.pillbox.async.task.UpdateTask;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.Entity;

import java.util.Comparator;

public class DataLoader<T extends Entity> extends AbstractPresenter<T> {

    private BaseDao<T> source;

    public DataLoader(BaseDao<T> source) {
        this.source = source;
    }

    public void loadAll() {
        execute(new ListTask<T>(), null);
    }

    public void add(T entity) {
        executeAndNotify(new SaveTask<T>(), 11001, entity);
    }

    protected void execute(final ListTask<T> task, String selection) {
        ListTask.Query<T> query = new ListTask.Query<T>(source, selection);
        TaskRunner runner = TaskManager.getInstance().getTaskRunner();
        runner.execute(task, query, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task loaded, int status) {
                ListTask<T> loader = (ListTask<T>) loaded;
                if (status == 10001) {
                    // Failure and success share code 11004; which callback method fires tells them
                    // apart.
                    notifyResult(11004, false);
                } else {
                    notifyList(11004, loader.getResults(), null);
                }
            }
        });

    }

    protected void executeAndNotify(TaskRunner.Task task, final int action, final T entity) {
        TaskRunner runner = TaskManager.getInstance().getTaskRunner();
        runner.execute(task, entity, new TaskRunner.Callback() {
            @Override
            public void onComplete(TaskRunner.Task task, int status) {
                if (status == 10002) {
                    // The entity reported is the same object that was passed in.
                    notifyItem(action, entity, null);
                } else {
                    notifyResult(action, null);
                }
            }
        });
    }

    public void sort(Comparator<T> comparator) {
        // SortedListTask must be a ListTask to be passed to execute, and the comparator is set
        // before the task is queued.
        SortedListTask<T> task = new SortedListTask<T>();
        task.setComparator(comparator);
        execute(task, null);
    }

    public void update(T entity) {
        executeAndNotify(new UpdateTask<T>(), 11002, entity);
    }

    public void remove(T entity) {
        executeAndNotify(new DeleteTask<T>(), 11003, entity);
    }
}
