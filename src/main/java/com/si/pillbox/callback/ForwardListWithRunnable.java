package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.data.mapper.DrugConverter;

import java.util.List;

/**
 * Hands the delivered list, with the bound response, converter and follow-up runnable, to
 * BackupManager.handleDrugs.
 */
final class ForwardListWithRunnable implements BackupManager.Listener {
    private final BackupManager owner; private final SyncResponse callback;
    private final DrugConverter policy; private final Runnable afterAction;
    private ForwardListWithRunnable(BackupManager owner, SyncResponse callback, DrugConverter policy, Runnable afterAction) {
        this.owner = owner; this.callback = callback; this.policy = policy; this.afterAction = afterAction;
    }
    public static BackupManager.Listener create(BackupManager owner, SyncResponse callback, DrugConverter policy, Runnable afterAction) {
        return new ForwardListWithRunnable(owner, callback, policy, afterAction);
    }
    @Override
    public void onResult(List list) { BackupManager.handleDrugs(owner, callback, policy, afterAction, list); }
}
