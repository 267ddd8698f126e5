package com.si.pillbox.callback;

import com.si.pillbox.model.Medicine;

/**
 * Casts each element to Medicine and tests it against the bound item via
 * BackupManager.canRemoveMedicine.
 */
final class ForwardFilter implements com.annimon.stream.function.Predicate {
    private final BackupManager owner; private final Medicine item;
    private ForwardFilter(BackupManager owner, Medicine item) { this.owner = owner; this.item = item; }
    public static com.annimon.stream.function.Predicate create(BackupManager owner, Medicine item) { return new ForwardFilter(owner, item); }
    @Override
    public boolean test(Object o) { return BackupManager.canRemoveMedicine(owner, item, (Medicine) o); }
}
