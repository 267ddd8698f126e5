/*
 * Turns a Dose into its wire DrugDose, keeping the amount and referring to the medicine only by
 * its entity id.
 */
package com.si.pillbox.data.mapper;

import com.si.pillbox.data.dto.SyncResponse.DrugDose;
import com.si.pillbox.model.Dose;

public class DosageConverter extends ModelConverter<DrugDose, Dose> {

    @Override
    public DrugDose convert(Dose source) {
        DrugDose drugDose = new DrugDose();
        drugDose.dose = source.getAmount();
        drugDose.drugId = source.getMedicine().getEntityId();
        return drugDose;
    }
}
