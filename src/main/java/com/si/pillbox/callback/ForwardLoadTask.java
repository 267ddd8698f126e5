package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;

/**
 * Runnable that passes the bound owner and response to BackupManager.processResponse.
 */
final class ForwardLoadTask implements Runnable {
    private final BackupManager owner;
    private final SyncResponse callback;
    private ForwardLoadTask(BackupManager owner, SyncResponse callback) {
        this.owner = owner; this.callback = callback;
    }
    public static Runnable create(BackupManager owner, SyncResponse callback) {
        return new ForwardLoadTask(owner, callback);
    }
    @Override
    public void run() { BackupManager.processResponse(owner, callback); }
}
