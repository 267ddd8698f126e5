package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;

/**
 * Defers BackupManager.processSyncResponse with the bound owner and response until run.
 */
final class ForwardDeferredTask implements Runnable {
    private final BackupManager owner; private final SyncResponse callback;
    private ForwardDeferredTask(BackupManager owner, SyncResponse callback) {
        this.owner = owner;
        this.callback = callback;
    }
    public static Runnable create(BackupManager owner,
                                   SyncResponse callback) {
        return new ForwardDeferredTask(owner, callback);
    }
    @Override
    public void run() { BackupManager.processSyncResponse(owner, callback); }
}
