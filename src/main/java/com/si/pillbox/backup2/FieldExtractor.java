/*
 * Stateless mapping from a dose to its medicine, held as one shared instance; BackupJsonExporter
 * uses it to list the drugs that a course's doses refer to.
 */
package com.si.pillbox.backup2;

import com.annimon.stream.function.Function;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;

final class FieldExtractor implements Function<Dose, Medicine>
{
    private static final FieldExtractor INSTANCE = new FieldExtractor();

    private FieldExtractor()
    {
    }

    public static Function<Dose,Medicine> getInstance()
    {
        return INSTANCE;
    }

    @Override
    public Medicine apply( Dose input )
    {
        return input.getMedicine();
    }
}
