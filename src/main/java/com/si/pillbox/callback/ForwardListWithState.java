package com.si.pillbox.callback;

import com.si.pillbox.data.dto.SyncResponse;
import com.si.pillbox.data.mapper.PatientConverter;

import java.util.List;

final class ForwardListWithState implements BackupManager.Completion {
    private final BackupManager owner; private final SyncResponse callback;
    private final PatientConverter policy; private final CourseDeleter context;
    private final Runnable afterAction;
    private ForwardListWithState(BackupManager owner, SyncResponse callback, PatientConverter context, CourseDeleter policy, Runnable afterAction) {
        // Parameter names are crossed with the field names; the types decide: the PatientConverter
        // goes into policy, the CourseDeleter into context.
        this.owner = owner; this.callback = callback; this.policy = context; this.context = policy; this.afterAction = afterAction;
    }
    public static BackupManager.Completion create(BackupManager owner, SyncResponse callback, PatientConverter bounceTime, CourseDeleter floorPerson, Runnable listener) {
        return new ForwardListWithState(owner, callback, bounceTime, floorPerson, listener);
    }
    @Override
    public void onResult(List list) { BackupManager.handlePatients(owner, callback, policy, context, afterAction, list); }
}
