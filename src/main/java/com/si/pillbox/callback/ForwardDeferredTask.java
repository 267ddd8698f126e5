/*
 * Runnable that carries a BackupManager and a SyncResponse captured at creation. When run, on
 * whichever thread executes it, it passes both to the static BackupManager.processSyncResponse.
 */
package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;

final class ForwardDeferredTask implements Runnable {
    private final BackupManager owner; private final SyncResponse response;
    private ForwardDeferredTask(BackupManager owner, SyncResponse response) {
        this.owner = owner;
        this.response = response;
    }
    public static Runnable create(BackupManager owner,
                                   SyncResponse response) {
        return new ForwardDeferredTask(owner, response);
    }
    @Override
    public void run() { BackupManager.processSyncResponse(owner, response); }
}
