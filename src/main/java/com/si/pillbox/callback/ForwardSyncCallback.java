package com.si.pillbox.callback;

import com.si.pillbox.backup2.TaskQueue;

/**
 * Queue task that passes the bound owner, save request and queue to
 * BackupManager.handleSaveComplete.
 */
final class ForwardSyncCallback implements TaskQueue.Task {
    private final BackupManager owner;
    private final CourseSaver.SaveRequest callback;
    private ForwardSyncCallback(BackupManager owner, CourseSaver.SaveRequest callback) { this.owner = owner; this.callback = callback; }
    public static TaskQueue.Task create(BackupManager owner, CourseSaver.SaveRequest callback) { return new ForwardSyncCallback(owner, callback); }
    @Override
    public void run(TaskQueue queue) { BackupManager.handleSaveComplete(owner, callback, queue); }
}
