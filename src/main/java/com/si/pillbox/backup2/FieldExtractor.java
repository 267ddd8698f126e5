package com.si.pillbox.backup2;

import com.b.a.a.b;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;

/**
 * Holds no state, so one shared instance serves every caller. It takes each dose's medicine.
 */
final class FieldExtractor implements b<Dose, Medicine>
{
    private static final FieldExtractor INSTANCE = new FieldExtractor();

    private FieldExtractor()
    {
    }

    public static b<Dose,Medicine> getInstance()
    {
        return INSTANCE;
    }

    @Override
    public Medicine a( Dose input )
    {
        return input.getMedicine();
    }
}
