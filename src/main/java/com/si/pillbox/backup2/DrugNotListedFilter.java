/*
 * Predicate that passes a converted drug only when the given list holds no equal drug; it keeps
 * the live list, so additions made after it is created affect later tests.
 */
package com.si.pillbox.backup2;

import com.annimon.stream.function.Predicate;
import com.si.pillbox.data.dto.SyncResponse;

import java.util.List;

final class DrugNotListedFilter implements Predicate<SyncResponse.Drug>
{
    private final List drugs;

    private DrugNotListedFilter( List drugs )
    {
        this.drugs = drugs;
    }

    public static Predicate<SyncResponse.Drug> of( List drugs )
    {
        return new DrugNotListedFilter( drugs );
    }

    @Override
    public boolean test( SyncResponse.Drug drug )
    {
        return !drugs.contains( drug );
    }
}
