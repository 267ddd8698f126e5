/*
 * Runnable that holds a BackupManager and a Compartment bound at creation and, when run, passes
 * both to the static BackupManager.processCompartment.
 */
package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;

final class ForwardRunnable implements Runnable {
    private final BackupManager owner; private final Compartment person;
    private ForwardRunnable(BackupManager owner, Compartment person) { this.owner = owner; this.person = person; }
    public static Runnable create(BackupManager owner, Compartment person) { return new ForwardRunnable(owner, person); }
    @Override
    public void run() { BackupManager.processCompartment(owner, person); }
}
