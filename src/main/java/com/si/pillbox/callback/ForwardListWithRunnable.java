/*
 * BackupManager.Listener that binds a BackupManager, a SyncResponse, a DrugConverter and a
 * follow-up Runnable. On each result it forwards all four, plus the received list, to the static
 * BackupManager.handleDrugs. It does no work of its own, so whether and when afterAction runs
 * rests with handleDrugs.
 */
package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.data.mapper.DrugConverter;

import java.util.List;

final class ForwardListWithRunnable implements BackupManager.Listener {
    private final BackupManager owner; private final SyncResponse response;
    private final DrugConverter converter; private final Runnable afterAction;
    private ForwardListWithRunnable(BackupManager owner, SyncResponse response, DrugConverter converter, Runnable afterAction) {
        this.owner = owner; this.response = response; this.converter = converter; this.afterAction = afterAction;
    }
    public static BackupManager.Listener create(BackupManager owner, SyncResponse response, DrugConverter converter, Runnable afterAction) {
        return new ForwardListWithRunnable(owner, response, converter, afterAction);
    }
    @Override
    public void onResult(List list) { BackupManager.handleDrugs(owner, response, converter, afterAction, list); }
}
