package com.si.pillbox.callback;

import java.util.List;

/**
 * Passes the list bound at creation and the delivered list to BackupManager.processLists.
 */
final class ForwardListWithList implements BackupManager.Listener {
    private final BackupManager owner;
    private final List list;
    private ForwardListWithList(BackupManager owner, List list) { this.owner = owner; this.list = list; }
    public static BackupManager.Listener create(BackupManager owner, List list) { return new ForwardListWithList(owner, list); }
    /**
     * The parameter shadows the field; this.list is the bound one.
     */
    @Override
    public void onResult(List list) { BackupManager.processLists(owner, this.list, list); }
}
