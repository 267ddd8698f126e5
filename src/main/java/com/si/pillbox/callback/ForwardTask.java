package com.si.pillbox.callback;

import com.si.pillbox.model.Medicine;

/**
 * Runnable that hands the bound medicine and owner to BackupManager.processMedicine.
 */
final class ForwardTask implements Runnable {
    private final BackupManager owner; private final Medicine item;
    private ForwardTask(BackupManager owner, Medicine item) { this.owner = owner; this.item = item; }
    public static Runnable create(BackupManager owner, Medicine item) { return new ForwardTask(owner, item); }
    @Override
    public void run() { BackupManager.processMedicine(owner, item); }
}
