/*
 * Stateless singleton Function passed to Stream.map, as in PatientConverter, to turn treatments
 * into ids; a non-Treatment element throws ClassCastException.
 */
package com.si.pillbox.data.mapper;

import com.annimon.stream.function.Function;
import com.si.pillbox.model.Treatment;

/**
 * Maps a treatment to its entity id.
 */
final class IdentifierFunction implements Function {

    private static final IdentifierFunction INSTANCE = new IdentifierFunction();

    private IdentifierFunction() {
    }

    public static Function getInstance() {
        return INSTANCE;
    }

    @Override
    public Object apply(Object e) {
        return ((Treatment)e).getEntityId();
    }
}
