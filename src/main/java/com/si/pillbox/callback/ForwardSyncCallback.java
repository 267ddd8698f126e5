package com.si.pillbox.callback;

import com.si.pillbox.backup2.TaskQueue;

/**
 * Queue task that passes the bound owner, save request and queue to
 * BackupManager.saveCourse.
 */
final class ForwardSyncCallback implements TaskQueue.Task {
    private final BackupManager owner;
    private final CourseSaver.SaveRequest request;
    private ForwardSyncCallback(BackupManager owner, CourseSaver.SaveRequest request) { this.owner = owner; this.request = request; }
    public static TaskQueue.Task create(BackupManager owner, CourseSaver.SaveRequest request) { return new ForwardSyncCallback(owner, request); }
    @Override
    public void run(TaskQueue queue) { BackupManager.saveCourse(owner, request, queue); }
}
