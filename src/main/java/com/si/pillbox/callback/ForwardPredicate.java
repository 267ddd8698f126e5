package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;

/**
 * Casts each element to Compartment and tests it against the bound restored person via
 * BackupManager.isCompartmentRemovable.
 */
final class ForwardPredicate implements com.annimon.stream.function.Predicate {
    private final Compartment restored;
    private ForwardPredicate(Compartment restored) { this.restored = restored; }
    public static com.annimon.stream.function.Predicate create(Compartment restored) { return new ForwardPredicate(restored); }
    @Override
    public boolean test(Object stored) { return BackupManager.isCompartmentRemovable(restored, (Compartment) stored); }
}
