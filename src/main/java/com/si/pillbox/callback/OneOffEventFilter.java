package com.si.pillbox.callback;

import com.si.pillbox.model.Treatment;
import com.si.pillbox.functional.CollectionUtils;

/**
 * Matches treatments with exactly one compartment and postpone count 0. The cast means the collection
 * must hold Treatment objects.
 */
final class OneOffEventFilter implements CollectionUtils.Predicate {

    private static final OneOffEventFilter INSTANCE = new OneOffEventFilter();

    private OneOffEventFilter() {}

    public static CollectionUtils.Predicate getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean test(Object parameter) {
        Treatment event = (Treatment) parameter;
        return event.getCompartments().size() == 1 && event.getPostponeCount() == 0;
    }
}
