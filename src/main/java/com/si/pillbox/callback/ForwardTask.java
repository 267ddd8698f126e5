/*
 * Runnable that holds a BackupManager and a Medicine bound at creation and, when run, passes both
 * to the static BackupManager.processMedicine.
 */
package com.si.pillbox.callback;

import com.si.pillbox.model.Medicine;

final class ForwardTask implements Runnable {
    private final BackupManager owner; private final Medicine medicine;
    private ForwardTask(BackupManager owner, Medicine medicine) { this.owner = owner; this.medicine = medicine; }
    public static Runnable create(BackupManager owner, Medicine medicine) { return new ForwardTask(owner, medicine); }
    @Override
    public void run() { BackupManager.processMedicine(owner, medicine); }
}
