package com.si.pillbox.callback;

import com.si.pillbox.backup2.TaskQueue;

/**
 * Starts the bound queue when run.
 */
final class BatchRunnable implements Runnable {
    private final TaskQueue task;
    private BatchRunnable(TaskQueue task) {
        this.task = task;
    }
    public static Runnable create(TaskQueue task) {
        return new BatchRunnable(task);
    }
    @Override
    public void run() { task.start(); }
}
