package com.si.pillbox.model;

import com.si.pillbox.db.Entity;
import com.si.pillbox.util.AppInfo;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

/**
 * Relates medicine and treatment.
 *
 * <p>Defines the amount to be taken and the interval to take it (schedule).
 */
public class Dose extends Entity {

    /**
     * Sort doses by the name of their respective medicine.
     */
    public static final Comparator<Dose> BY_MEDICINE_NAME = new Comparator<Dose>() {
        // Plain String.compareTo, so the order is case-sensitive. A null medicine or name throws
        // NullPointerException.
        public int compareMedicine(Dose d1, Dose d2) {
            return d1.getMedicine().getName().compareTo(d2.getMedicine().getName());
        }

        @Override
        public int compare(Dose o1, Dose o2) {
            return compareMedicine(o1, o2);
        }
    };

    private float amount;
    private Medicine medicine;
    private Treatment treatment;

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public void setTreatment(Treatment treatment) {
        this.treatment = treatment;
    }

    public void setMedicine(Medicine medicine) {
        this.medicine = medicine;
    }

    /**
     * Determine whether this {@code Dose} must be taken at the date provided, which means the date
     * is within the treatment interval and weekday mask.
     * @param date the date to check
     * @return {@code true} if the {@code Dose} must be taken, {@code false} otherwise
     */
    public boolean isScheduledOn(Calendar date) {
        Date current = date.getTime();
        // Both bounds are inclusive and compared as full timestamps, so a time later than the end
        // date's time of day falls outside.
        boolean scheduled = !current.before(treatment.getStartDate()) && !current.after(treatment.getEndDate());
        if (scheduled) {
            // Checked only inside the date range. The day's bit must be set in the treatment's
            // mask.
            int weekdayMask = AppInfo.WeekdayMask.dayBit(date);
            scheduled = (weekdayMask & treatment.getWeekdayMask().getBits()) != 0;
        }
        return scheduled;
    }

    //************************* ACCESSOR METHODS *******************************

    public float getAmount() {
        return amount;
    }

    public Medicine getMedicine() {
        return medicine;
    }

    public Treatment getTreatment() {
        return treatment;
    }

    @Override
    public String toString() {
        // Shows only the amount, not the medicine.
        return String.valueOf(amount);
    }

}
