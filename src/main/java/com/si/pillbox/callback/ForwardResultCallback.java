package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Treatment;

/**
 * Casts the result to Treatment and forwards it with the bound compartment to
 * BackupManager.handleTreatment.
 */
final class ForwardResultCallback implements com.b.a.a.a_2 {
    private final BackupManager owner;
    private final Compartment item;
    private ForwardResultCallback(BackupManager owner, Compartment item) { this.owner = owner; this.item = item; }
    public static com.b.a.a.a_2 create(BackupManager owner, Compartment item) { return new ForwardResultCallback(owner, item); }
    @Override
    public void a(Object o) { BackupManager.handleTreatment(owner, item, (Treatment) o); }
}
