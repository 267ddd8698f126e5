/*
 * BackupManager.Listener that pairs the medicines list bound at creation with the list it
 * receives. It passes the bound owner and both lists, medicines first, to the static
 * BackupManager.processLists.
 */
package com.si.pillbox.callback;

import java.util.List;

final class ForwardListWithList implements BackupManager.Listener {
    private final BackupManager owner;
    private final List medicines;
    private ForwardListWithList(BackupManager owner, List medicines) { this.owner = owner; this.medicines = medicines; }
    public static BackupManager.Listener create(BackupManager owner, List medicines) { return new ForwardListWithList(owner, medicines); }
    @Override
    public void onResult(List persons) { BackupManager.processLists(owner, medicines, persons); }
}
