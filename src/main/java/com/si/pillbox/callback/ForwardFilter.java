package com.si.pillbox.callback;

import com.si.pillbox.model.Medicine;

/**
 * Casts each element to Medicine and tests it against the bound restored medicine via
 * BackupManager.canRemoveMedicine.
 */
final class ForwardFilter implements com.annimon.stream.function.Predicate {
    private final BackupManager owner; private final Medicine restored;
    private ForwardFilter(BackupManager owner, Medicine restored) { this.owner = owner; this.restored = restored; }
    public static com.annimon.stream.function.Predicate create(BackupManager owner, Medicine restored) { return new ForwardFilter(owner, restored); }
    @Override
    public boolean test(Object stored) { return BackupManager.canRemoveMedicine(owner, restored, (Medicine) stored); }
}
