package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Treatment;

/**
 * Casts the result to Treatment and forwards it with the bound compartment to
 * BackupManager.handleTreatment.
 */
final class ForwardResultCallback implements com.annimon.stream.function.Consumer {
    private final BackupManager owner;
    private final Compartment item;
    private ForwardResultCallback(BackupManager owner, Compartment item) { this.owner = owner; this.item = item; }
    public static com.annimon.stream.function.Consumer create(BackupManager owner, Compartment item) { return new ForwardResultCallback(owner, item); }
    @Override
    public void accept(Object o) { BackupManager.handleTreatment(owner, item, (Treatment) o); }
}
