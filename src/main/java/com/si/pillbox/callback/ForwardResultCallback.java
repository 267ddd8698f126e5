/*
 * Stream Consumer bound to a BackupManager and a Compartment. Each accepted element is cast to
 * Treatment and passed with both to the static BackupManager.handleTreatment, so an element of any
 * other type fails with ClassCastException.
 */
package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Treatment;

final class ForwardResultCallback implements com.annimon.stream.function.Consumer {
    private final BackupManager owner;
    private final Compartment person;
    private ForwardResultCallback(BackupManager owner, Compartment person) { this.owner = owner; this.person = person; }
    public static com.annimon.stream.function.Consumer create(BackupManager owner, Compartment person) { return new ForwardResultCallback(owner, person); }
    @Override
    public void accept(Object course) { BackupManager.handleTreatment(owner, person, (Treatment) course); }
}
