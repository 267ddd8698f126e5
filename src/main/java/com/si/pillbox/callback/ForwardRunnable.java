package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;

/**
 * Runnable that hands the bound compartment and owner to BackupManager.processCompartment.
 */
final class ForwardRunnable implements Runnable {
    private final BackupManager owner; private final Compartment item;
    private ForwardRunnable(BackupManager owner, Compartment item) { this.owner = owner; this.item = item; }
    public static Runnable create(BackupManager owner, Compartment item) { return new ForwardRunnable(owner, item); }
    @Override
    public void run() { BackupManager.processCompartment(owner, item); }
}
