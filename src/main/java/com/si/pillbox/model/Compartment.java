/*
 * Holds a named organizer compartment with its treatments and index. Both clone and copy go
 * through copyCompartment, and compareTo and compareByName both order compartments by name.
 */
package com.si.pillbox.model;

import com.si.pillbox.db.Entity;

import java.util.List;

/**
 * A compartment from the pill organizer, associated to a list of {@link Treatment}s.
 */
public class Compartment extends Entity implements Comparable {

    private String name;
    private List<Treatment> treatments;
    /**
     * The compartment index in the organizer.
     */
    private int index;

    /**
     * Uses String.compareTo, so ordering is case-sensitive lexicographic, and a null name on this
     * object throws NullPointerException.
     */
    public int compareByName(Compartment c2) {
        return name.compareTo(c2.name);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTreatments(List<Treatment> treatments) {
        this.treatments = treatments;
    }

    @Override
    public Object clone() {
        return copyCompartment();
    }

    @Override
    public int compareTo(Object compartment) {
        // Any argument that is not a Compartment throws ClassCastException.
        return compareByName((Compartment) compartment);
    }

    @Override
    public Entity copy() {
        return copyCompartment();
    }

    public String getName() {
        return name;
    }

    public List<Treatment> getTreatments() {
        return treatments;
    }

    public int getIndex() {
        return index;
    }

    public Compartment copyCompartment() {
        // Only the name is set here; index and treatments are whatever super.copy produced, and
        // the cast throws unless super.copy returns a Compartment.
        Compartment c = (Compartment) super.copy();
        c.name = name;
        return c;
    }

    @Override
    public String toString() {
        return getName();
    }

}
