package com.si.pillbox.callback;

import com.si.pillbox.model.Compartment;

/**
 * Casts each element to Compartment and tests it against the bound filter via
 * BackupManager.isCompartmentRemovable.
 */
final class ForwardPredicate implements com.b.a.a.c {
    private final Compartment filter;
    private ForwardPredicate(Compartment filter) { this.filter = filter; }
    public static com.b.a.a.c create(Compartment filter) { return new ForwardPredicate(filter); }
    @Override
    public boolean a(Object o) { return BackupManager.isCompartmentRemovable(filter, (Compartment) o); }
}
