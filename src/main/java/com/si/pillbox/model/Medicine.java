package com.si.pillbox.model;

import com.si.pillbox.db.Entity;
import com.si.pillbox.model2.DosageForm;

import java.util.List;

/**
 * Represents a prescribed medicine. This entity is usually accessed via the doses; these are
 * related to a treatment.
 */
public class Medicine extends Entity {

    private float stock;
    private String name;
    private DosageForm type;
    private String notes;
    private List<Dose> doses;
    private StockLevel stockLevel;

    public Medicine() {
        // New medicines are pills until setType is called.
        type = DosageForm.PILLS;
    }

    public void setStock(float stock) {
        this.stock = stock;
    }

    public void setStockLevel(StockLevel stockLevel) {
        this.stockLevel = stockLevel;
    }

    public void setType(DosageForm type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDoses(List<Dose> doses) {
        this.doses = doses;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    /**
     * Makes a copy of this instance of {@code Medicine} preserving most data.
     * @return the cloned {@code Medicine} instance
     */
    @Override
    public Object clone() {
        // clone and copy both go through copyMedicine and give the same result.
        return copyMedicine();
    }

    @Override
    public Entity copy() {
        return copyMedicine();
    }

    /**
     * Get the current stock value.
     * @return the quantity in stock
     */
    public float getStock() {
        return stock;
    }

    public String getName() {
        return name;
    }

    public List<Dose> getDoses() {
        return doses;
    }

    public DosageForm getType() {
        return type;
    }

    public StockLevel getStockLevel() {
        return stockLevel;
    }

    public String getNotes() {
        return notes;
    }

    public Medicine copyMedicine() {
        // super.copy must return a Medicine, or the cast throws ClassCastException. Only name,
        // stock and notes are assigned here. Type, doses and stock level are whatever super.copy
        // produced.
        Medicine m = (Medicine) super.copy();
        m.name = name;
        m.stock = stock;
        m.notes = notes;
        return m;
    }

    @Override
    public String toString() {
        // Returns null while no name is set.
        return getName();
    }

    /**
     * The current status of the stock level.
     */
    public enum StockLevel {
        /**
         * The stock must be refilled.
         */
        REFILL,
        /**
         * The stock is low.
         */
        ATTENTION,
        /**
         * The stock is full.
         */
        FULL
    }

}
