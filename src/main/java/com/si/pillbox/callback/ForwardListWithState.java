/*
 * Implements BackupManager.Completion by binding a BackupManager, a SyncResponse, a
 * PatientConverter, a CourseDeleter and a follow-up Runnable. Its onResult passes all five, with
 * the received list last, to the static BackupManager.handlePatients. This class does no work of
 * its own; converting the list, deleting courses and running afterAction all rest with that
 * method.
 */
package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.data.mapper.PatientConverter;

import java.util.List;

final class ForwardListWithState implements BackupManager.Completion {
    private final BackupManager owner; private final SyncResponse response;
    private final PatientConverter converter; private final CourseDeleter deleter;
    private final Runnable afterAction;
    private ForwardListWithState(BackupManager owner, SyncResponse response, PatientConverter converter, CourseDeleter deleter, Runnable afterAction) {
        this.owner = owner; this.response = response; this.converter = converter; this.deleter = deleter; this.afterAction = afterAction;
    }
    public static BackupManager.Completion create(BackupManager owner, SyncResponse response, PatientConverter converter, CourseDeleter deleter, Runnable afterAction) {
        return new ForwardListWithState(owner, response, converter, deleter, afterAction);
    }
    @Override
    public void onResult(List list) { BackupManager.handlePatients(owner, response, converter, deleter, afterAction, list); }
}
