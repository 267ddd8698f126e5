/*
 * TaskRunner callback that binds a BackupManager and a BackupManager.Completion. On completion it
 * hands both, plus the task and status code, to the static BackupManager.onCompletion; the private
 * constructor leaves create as the only factory.
 */
package com.si.pillbox.callback;

import com.si.pillbox.async.TaskRunner;

final class ForwardCompletion implements TaskRunner.Callback {
    private final BackupManager owner;
    private final BackupManager.Completion completion;

    private ForwardCompletion(BackupManager owner, BackupManager.Completion completion) {
        this.owner = owner;
        this.completion = completion;
    }

    public static TaskRunner.Callback create(BackupManager owner, BackupManager.Completion completion) {
        return new ForwardCompletion(owner, completion);
    }

    @Override
    public void onComplete(TaskRunner.Task task, int code) {
        BackupManager.onCompletion(owner, completion, task, code);
    }
}
