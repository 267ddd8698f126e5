/*
 * Maps between the sync Drug DTO and Medicine, translating the measure unit string to and from
 * DosageForm; the strings match the enum constant names.
 */
package com.si.pillbox.data.mapper;

import com.si.pillbox.data.dto.SyncResponse.Drug;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model2.DosageForm;

public class DrugConverter extends ModelConverter<Drug, Medicine> {

    /**
     * Null in, null out. The id is not copied, and an unknown unit leaves the type unset; a null
     * unit makes the string switch throw.
     */
    public Medicine toMedicine(Drug drug) {
        if(drug == null) {
            return null;
        }
        Medicine drugModel = new Medicine();
        drugModel.setName(drug.name);
        drugModel.setStock(drug.amount);
        switch (drug.measureUnit) {
            case "PILLS":
                drugModel.setType(DosageForm.PILLS);
                break;
            case "AMPULES":
                drugModel.setType(DosageForm.AMPULES);
                break;
            case "DROPS":
                drugModel.setType(DosageForm.DROPS);
                break;
            case "WEIGHT":
                drugModel.setType(DosageForm.WEIGHT);
                break;
        }
        return drugModel;
    }

    @Override
    public Drug convert(Medicine source) {
        Drug drug = new Drug();
        // The entity id becomes the wire id, which DrugDose.drugId also refers to.
        drug.id = source.getEntityId();
        drug.name = source.getName();
        drug.amount = source.getStock();

        // Codes 0–3 match the DosageForm codes; any other code leaves measureUnit null.
        switch (source.getType().getCode()) {
            case 0:
                drug.measureUnit = "PILLS";
                break;
            case 1:
                drug.measureUnit = "AMPULES";
                break;
            case 2:
                drug.measureUnit = "DROPS";
                break;
            case 3:
                drug.measureUnit = "WEIGHT";
                break;
        }
        return drug;
    }
}
