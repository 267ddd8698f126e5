/*
 * Runnable that, when run, calls start on the TaskQueue bound at creation; create is the only way
 * to build one.
 */
package com.si.pillbox.callback;

import com.si.pillbox.backup2.TaskQueue;

final class BatchRunnable implements Runnable {
    private final TaskQueue queue;
    private BatchRunnable(TaskQueue queue) {
        this.queue = queue;
    }
    public static Runnable create(TaskQueue queue) {
        return new BatchRunnable(queue);
    }
    @Override
    public void run() { queue.start(); }
}
