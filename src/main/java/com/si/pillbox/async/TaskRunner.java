/*
 * Runs Task objects in the background one after another and delivers each status to an optional
 * Callback on the main thread. execute wraps the task in a FutureTask, records it in runningTasks
 * and hands it to a SerialExecutor. A runnable posted to the main looper then calls the callback
 * and removes the entry. A task is keyed by itself, so the same object cannot be queued again
 * until that removal has run.
 */
package com.si.pillbox.async;

import android.os.Handler;
import android.os.Looper;

import com.si.pillbox.util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;

public class TaskRunner {

    private static final String TAG = TaskRunner.class.getSimpleName();


    public interface Task {
        // Runs on a background thread and returns a status code (10002 success, 10001 failure)
        int work(Object parameter);
    }


    public interface Callback {
        // Called on the main thread
        void onComplete(Task task, int status);
    }


    /**
     * Bound to the main looper; every runningTasks removal goes through it.
     */
    private Handler mainHandler;
    private Executor serialExecutor;
    private Map<Task, FutureTask<Void>> runningTasks;


    public TaskRunner() {
        mainHandler = new Handler(Looper.getMainLooper());
        serialExecutor = new SerialExecutor();
        runningTasks = new HashMap<>();
    }


    /**
     * These overloads discard whether the request was accepted.
     */
    public void execute(final Task task) {
        execute(task, null, null);
    }


    public void execute(final Task task, final Object input) {
        execute(task, input, null);
    }


    /**
     * Returns false and drops the request while this task object is still registered; the map
     * lookup uses the Task's equals and hashCode, which the Task classes here do not override.
     */
    public boolean execute(final Task task, final Object input, final Callback callback) {
        if (runningTasks.get(task) != null) {
            Logger.debug(TAG, "Already executed!");
            return false;
        }
        FutureTask<Void> futureTask = new FutureTask<>(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    final int result = task.work(input);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the callback if the entry is already gone.
                            if (runningTasks.get(task) == null) {
                                return;
                            }
                            if (callback != null) {
                                callback.onComplete(task, result);
                            }
                            runningTasks.remove(task);
                        }
                    });
                } catch (Exception e) {
                    // If work throws, the callback is never called; only the entry is removed, on
                    // the main thread, so the task can be run again.
                    e.printStackTrace();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            runningTasks.remove(task);
                        }
                    });
                }
                return null;
            }
        });
        // Registered before the hand-off, so a repeat call made before the work even starts is
        // already rejected.
        runningTasks.put(task, futureTask);
        serialExecutor.execute(futureTask);
        return true;
    }

}
