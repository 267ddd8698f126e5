package com.si.pillbox;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.si.pillbox.async.TaskManager;
import com.si.pillbox.async.TaskRunner;

import java.util.concurrent.Callable;

/**
 * Waiting for the app's background work in the tests: the main looper runs while the task
 * runner's worker thread works.
 */
public final class TaskWaits {

    private TaskWaits() {
    }

    /** Runs the main looper while the background tasks work, until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 3000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(10);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Runs the task on the app's TaskRunner and waits for its callback on the main thread. */
    public static int run(TaskRunner.Task task, Object parameter) throws Exception {
        final int[] status = {0};
        TaskManager.getInstance().getTaskRunner().execute(task, parameter, (t, s) -> status[0] = s);
        waitFor(() -> status[0] != 0);
        return status[0];
    }
}
