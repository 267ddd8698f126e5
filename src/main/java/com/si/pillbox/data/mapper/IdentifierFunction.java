package com.si.pillbox.data.mapper;

import com.b.a.a.b;
import com.si.pillbox.db.Entity;
import com.si.pillbox.model.Treatment;

/**
 * Maps a treatment to its entity id.
 */
final class IdentifierFunction implements b {

    /**
     * Holds no state, so one shared instance serves every caller.
     */
    private static final IdentifierFunction INSTANCE = new IdentifierFunction();

    private IdentifierFunction() {
    }

    public static b getInstance() {
        return INSTANCE;
    }

    @Override
    public Object a(Object e) {
        // The argument must be a Treatment; anything else throws ClassCastException.
        return ((Entity)(Treatment)e).getEntityId();
    }
}
