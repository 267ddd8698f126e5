/*
 * Runnable that binds a BackupManager and a SyncResponse at creation and, when run, passes both to
 * the static BackupManager.processResponse; create is the only way to build one.
 */
package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;

final class ForwardLoadTask implements Runnable {
    private final BackupManager owner;
    private final SyncResponse response;
    private ForwardLoadTask(BackupManager owner, SyncResponse response) {
        this.owner = owner; this.response = response;
    }
    public static Runnable create(BackupManager owner, SyncResponse response) {
        return new ForwardLoadTask(owner, response);
    }
    @Override
    public void run() { BackupManager.processResponse(owner, response); }
}
