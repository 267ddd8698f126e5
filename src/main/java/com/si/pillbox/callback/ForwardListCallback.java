/*
 * BackupManager.Listener that forwards each result list unchanged, together with the BackupManager
 * bound at creation, to the static BackupManager.handleList.
 */
package com.si.pillbox.callback;

import java.util.List;

final class ForwardListCallback implements BackupManager.Listener {
    private final BackupManager owner;
    private ForwardListCallback(BackupManager owner) { this.owner = owner; }
    public static BackupManager.Listener create(BackupManager owner) { return new ForwardListCallback(owner); }
    @Override
    public void onResult(List list) { BackupManager.handleList(owner, list); }
}
