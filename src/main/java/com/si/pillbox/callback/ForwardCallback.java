/*
 * TaskRunner callback bound to one BackupManager; it forwards each completion, with its task and
 * status code, to the static BackupManager.onTaskComplete.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskRunner;

final class ForwardCallback implements TaskRunner.Callback {
    private final BackupManager owner;
    private ForwardCallback(BackupManager owner) { this.owner = owner; }
    public static TaskRunner.Callback create(BackupManager owner) { return new ForwardCallback(owner); }
    @Override
    public void onComplete(TaskRunner.Task task, int code) {
        BackupManager.onTaskComplete(owner, task, code);
    }
}
