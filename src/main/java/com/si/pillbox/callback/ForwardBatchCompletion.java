package com.si.pillbox.callback;

import com.si.pillbox.async.TaskRunner;

/**
 * Relays each finished task and status, with the bound Listener, to
 * BackupManager.onBatchCompletion on the main thread.
 */
final class ForwardBatchCompletion implements TaskRunner.Callback {
    private final BackupManager owner;
    private final BackupManager.Listener completion;
    private ForwardBatchCompletion(BackupManager owner, BackupManager.Listener completion) {
        this.owner = owner;
        this.completion = completion;
    }
    public static TaskRunner.Callback create(BackupManager owner, BackupManager.Listener completion) {
        return new ForwardBatchCompletion(owner, completion);
    }
    @Override
    public void onComplete(TaskRunner.Task task, int code) {
        BackupManager.onBatchCompletion(owner, completion, task, code);
    }
}
