/*
 * TaskRunner callback that keeps a BackupManager and a BackupManager.Listener. On completion it
 * passes both, with the task and the status code, to the static BackupManager.onBatchCompletion;
 * instances come only from create.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskRunner;

final class ForwardBatchCompletion implements TaskRunner.Callback {
    private final BackupManager owner;
    private final BackupManager.Listener listener;
    private ForwardBatchCompletion(BackupManager owner, BackupManager.Listener listener) {
        this.owner = owner;
        this.listener = listener;
    }
    public static TaskRunner.Callback create(BackupManager owner, BackupManager.Listener listener) {
        return new ForwardBatchCompletion(owner, listener);
    }
    @Override
    public void onComplete(TaskRunner.Task task, int code) {
        BackupManager.onBatchCompletion(owner, listener, task, code);
    }
}
