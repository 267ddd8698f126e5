package com.si.pillbox.model;

import com.si.pillbox.db.Entity;

import java.util.Date;

/**
 * Corresponds to a medicine intake in a specific point in time.
 */
public class Intake extends Entity {

    /**
     * amount starts at 0 and taken at false. Only the setters change them.
     */
    private float amount;
    private Medicine medicine;
    private Compartment compartment;
    /**
     * The setter keeps the caller's Date instance, so later changes to that object show here.
     */
    private Date date;
    /**
     * Set to {@code true} when the dose has already been taken.
     */
    private boolean taken;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
    }

    public void setCompartment(Compartment compartment) {
        this.compartment = compartment;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setTaken(boolean taken) {
        this.taken = taken;
    }

    public float getAmount() {
        return amount;
    }

    public Medicine getMedicine() {
        return medicine;
    }

    public Compartment getCompartment() {
        return compartment;
    }

    public Date getDate() {
        return date;
    }

    public boolean isTaken() {
        return taken;
    }

}
