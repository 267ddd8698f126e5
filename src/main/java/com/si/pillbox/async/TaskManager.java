/*
 * Holds one process-wide TaskRunner, created together with the manager and reached through
 * getInstance, which builds the instance lazily with double-checked locking.
 */
package com.si.pillbox.async;

public class TaskManager {

    /**
     * volatile so that the unlocked null check in getInstance sees a fully built instance.
     */
    private static volatile TaskManager instance;

    private TaskRunner taskRunner;

    public TaskManager() {
        taskRunner = new TaskRunner();
    }

    public static TaskManager getInstance() {
        if (instance == null) {
            synchronized (TaskManager.class) {
                if (instance == null) {
                    instance = new TaskManager();
                }
            }
        }
        return instance;
    }

    public TaskRunner getTaskRunner() {
        return taskRunner;
    }

    public void init() {

    }

    public void release() {

    }

}
