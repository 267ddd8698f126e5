/*
 * Records a detached copy of a Treatment at construction and later tells whether a treatment still
 * has the same schedule, patients, doses and intake times. The constructor runs four copy steps
 * into a private Treatment, and matches runs the four matching comparisons in the same order,
 * stopping at the first difference. Dates and times are rebuilt as new objects, so later changes
 * to the source's dates or reminder times do not reach the snapshot. Lists are compared position
 * by position, so reordering counts as a change.
 */
package com.si.pillbox.model2;

import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CourseSnapshot {

    private Treatment snapshot;

    /**
     * The source must have non-null dates, default time and lists of compartments, doses and
     * reminders, or copying throws.
     */
    public CourseSnapshot(Treatment treatment) {
        snapshot = new Treatment();
        copyBasics(snapshot, treatment);
        copyPatients(snapshot, treatment);
        copyDosages(snapshot, treatment);
        copyIntakeTimes(snapshot, treatment);
    }

    private void copyBasics(Treatment destination, Treatment source) {
        destination.setWeekdayMask(source.getWeekdayMask());
        destination.setOnce(source.isOnce());
        destination.setEndDate(new Date(source.getEndDate().getTime()));
        destination.setStartDate(new Date(source.getStartDate().getTime()));
        destination.setDefaultTime(new TimeOfDay(source.getDefaultTime().getTotalSeconds()));
        destination.setPostponeCount(source.getPostponeCount());
    }

    private boolean equalOrBothNull(String o1, String o2) {
        // True when both are null, or both are non-null and equal.
        return (o1 != null && o2 != null) ? o1.equals(o2) : (o1 == null && o2 == null);
    }

    private void copyPatients(Treatment destination, Treatment source) {
        List<Compartment> patients = new ArrayList<>();
        for (Compartment p : source.getCompartments()) {
            // Only id and name are copied; the patient's treatments are left out.
            Compartment patient = new Compartment();
            patient.setEntityId(p.getEntityId());
            patient.setName(p.getName());
            patients.add(patient);
        }
        destination.setCompartments(patients);
    }

    /**
     * Weekday masks are compared by bit value. The postpone count is copied but not compared.
     */
    private boolean sameBasics(Treatment treatment) {
        return snapshot.isOnce() == treatment.isOnce()
               && snapshot.getEndDate().equals(treatment.getEndDate())
               && snapshot.getStartDate().equals(treatment.getStartDate())
               && snapshot.getDefaultTime().equals(treatment.getDefaultTime())
               && snapshot.getWeekdayMask().getBits() == treatment.getWeekdayMask().getBits();
    }

    private boolean samePatients(Treatment t) {
        if (snapshot.getCompartments().size() != t.getCompartments().size()) {
            return false;
        }

        for (int i = 0; i < snapshot.getCompartments().size(); i++) {
            Compartment patient = snapshot.getCompartments().get(i);
            Compartment compartment = t.getCompartments().get(i);
            // Patients are compared by name only; ids are ignored.
            if (!equalOrBothNull(patient.getName(), compartment.getName())) {
                return false;
            }
        }
        return true;
    }

    private void copyDosages(Treatment destination, Treatment source) {
        List<Dose> doses = new ArrayList<>();
        for (Dose d : source.getDoses()) {
            Dose dose = new Dose();
            dose.setAmount(d.getAmount());
            dose.setEntityId(d.getEntityId());
            dose.setMedicine(d.getMedicine());
            doses.add(dose);
        }
        destination.setDoses(doses);
    }

    private boolean sameDosages(Treatment t) {
        if (snapshot.getDoses().size() != t.getDoses().size()) {
            return false;
        }

        for (int i = 0; i < snapshot.getDoses().size(); i++) {
            Dose dose = snapshot.getDoses().get(i);
            Dose doseT = t.getDoses().get(i);
            // Amounts must be exactly equal as floats, and medicines are compared by name, so a
            // dose pointing to another medicine with the same name still matches.
            if (doseT == null
                || dose.getAmount() != doseT.getAmount()
                || !equalOrBothNull(dose.getMedicine().getName(), doseT.getMedicine().getName())) {
                return false;
            }
        }
        return true;
    }

    private void copyIntakeTimes(Treatment destination, Treatment source) {
        List<Reminder> reminders = new ArrayList<>();
        for (Reminder r : source.getReminders()) {
            Reminder reminder = new Reminder();
            // Rebuilt from total seconds so the snapshot holds its own TimeOfDay.
            reminder.setTime(new TimeOfDay(r.getTime().getTotalSeconds()));
            reminder.setEntityId(r.getEntityId());
            reminders.add(reminder);
        }
        destination.setReminders(reminders);
    }

    private boolean sameIntakeTimes(Treatment t) {
        if (snapshot.getReminders().size() != t.getReminders().size()) {
            return false;
        }

        for (int i = 0; i < snapshot.getReminders().size(); i++) {
            Reminder reminder = snapshot.getReminders().get(i);
            Reminder intake = t.getReminders().get(i);
            // Times compare to the second; reminder ids are not compared.
            if (intake == null || reminder.getTime().getTotalSeconds() != intake.getTime().getTotalSeconds()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks stop at the first mismatch: a changed start date returns false before any list is
     * walked.
     */
    public boolean matches(Treatment treatment) {
        return sameBasics(treatment)
               && samePatients(treatment)
               && sameDosages(treatment)
               && sameIntakeTimes(treatment);
    }
}
