package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;

/**
 * Casts each element to Compartment and tests it against the bound filter via
 * BackupManager.isCompartmentRemovable.
 */
final class ForwardPredicate implements com.annimon.stream.function.Predicate {
    private final Compartment filter;
    private ForwardPredicate(Compartment filter) { this.filter = filter; }
    public static com.annimon.stream.function.Predicate create(Compartment filter) { return new ForwardPredicate(filter); }
    @Override
    public boolean test(Object o) { return BackupManager.isCompartmentRemovable(filter, (Compartment) o); }
}
