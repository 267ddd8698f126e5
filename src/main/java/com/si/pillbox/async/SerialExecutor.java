/*
 * Runs submitted runnables one at a time, in submission order, on AsyncTask's shared thread pool.
 * Each runnable is wrapped so that finishing it, even by throwing, polls and starts the next one;
 * active holds the one now running and is null once the queue drains.
 */
package com.si.pillbox.async;

import android.os.AsyncTask;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements Executor {

    final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    Runnable active;

    protected synchronized void scheduleNext() {
        if ((active = tasks.poll()) != null) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(active);
        }
    }

    @Override
    public synchronized void execute(final Runnable runnable) {
        tasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Only an idle executor starts the new wrapper directly; otherwise the running wrapper's
        // finally block will start it.
        if (active == null) {
            scheduleNext();
        }
    }
}
