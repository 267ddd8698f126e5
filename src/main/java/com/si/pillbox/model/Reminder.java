/*
 * Pairs a time of day with its treatment and the date it was last taken. The BY_TIME comparator
 * orders reminders by that time.
 */
package com.si.pillbox.model;

import com.si.pillbox.db.Entity;
import com.si.pillbox.model2.TimeOfDay;

import java.util.Comparator;
import java.util.Date;

/**
 * Saves the time of an intake for a treatment.
 */
public class Reminder extends Entity {

    /**
     * Order reminders by time of day.
     */
    public static final Comparator<Reminder> BY_TIME = new Comparator<Reminder>() {
        public int compareByTime(Reminder r1, Reminder r2) {
            // Subtracts the total seconds of the two times: totals of 28800 and 34200 give -5400,
            // so the first reminder sorts earlier. A null time throws NullPointerException.
            return r1.getTime().getTotalSeconds() - r2.getTime().getTotalSeconds();
        }

        @Override
        public int compare(Reminder o1, Reminder o2) {
            return compareByTime(o1, o2);
        }
    };

    private TimeOfDay time;
    private Treatment treatment;
    /**
     * The time the reminder was last taken.
     */
    private Date lastTaken;

    public Reminder() {
        // New reminders start with lastTaken one millisecond after the epoch rather than null.
        lastTaken = new Date(1L);
    }

    public void setLastTaken(Date lastTaken) {
        this.lastTaken = lastTaken;
    }

    public void setTreatment(Treatment treatment) {
        this.treatment = treatment;
    }

    public void setTime(TimeOfDay time) {
        this.time = time;
    }

    public TimeOfDay getTime() {
        return time;
    }

    public Treatment getTreatment() {
        return treatment;
    }

    public Date getLastTaken() {
        return lastTaken;
    }

    @Override
    public String toString() {
        // Falls back to the Entity text when no time has been set.
        return (time == null) ? super.toString() : time.toString();
    }

}
