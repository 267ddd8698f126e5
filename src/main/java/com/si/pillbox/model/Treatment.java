package com.si.pillbox.model;

import com.si.pillbox.db.Entity;
import com.si.pillbox.model2.ScheduleItem;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.util.CommonUtils;
import com.si.pillbox.util.TimeTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Serves as a blueprint for the intake scheduler.
 *
 * <p>It defines the start and end dates as well as the postpone count and the set of doses.
 *
 * <p>Also defines the reminders and amount to be taken within each intake.
 */
public class Treatment extends Entity {

    /**
     * Start and end dates are compared as full timestamps, so their time of day matters in
     * buildIntakes and Dose.isScheduledOn. daysBetween needs both set.
     */
    private Date startDate;
    /**
     * The end date of the intake.
     */
    private Date endDate;
    /**
     * When true, buildIntakes ignores the stored reminders and schedules a single reminder at
     * defaultTime.
     */
    private boolean once;
    /**
     * The compartments associated to this treatment.
     */
    private List<Compartment> compartments;
    private List<Dose> doses;
    private List<Reminder> reminders;
    /**
     * The default time of intake.
     */
    private TimeOfDay defaultTime;
    /**
     * How many times the course was postponed (default 0).
     */
    private int postponeCount = 0;
    /**
     * Determines whether the treatment must be applied some weekdays or all days (default all).
     */
    private WeekDays weekdayMask = new WeekDays(127);

    /**
     * Create a reminder at the default time, applying the treatment to every weekday.
     * @return a reminder corresponding to the default time
     */
    private Reminder createDefaultReminder() {
        Reminder reminder = new Reminder();
        reminder.setTreatment(this);
        reminder.setTime(getDefaultTime());
        reminder.getTreatment().getWeekdayMask().setBits(127);
        return reminder;
    }

    public void setPostponeCount(int postponeCount) {
        this.postponeCount = postponeCount;
    }

    public void setWeekdayMask(WeekDays weekdayMask) {
        this.weekdayMask = weekdayMask;
    }

    public void setDefaultTime(TimeOfDay defaultTime) {
        this.defaultTime = defaultTime;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setCompartments(List<Compartment> compartments) {
        this.compartments = compartments;
    }

    public void setOnce(boolean once) {
        this.once = once;
    }

    /**
     * True when both lists are null, or both are non-null with equal size and matching medicine
     * names position by position. Amounts are not compared. A null list on one side only gives
     * false. Order matters, so sort both lists with sortLists first.
     */
    public boolean hasSameDoses(Treatment treatment) {
        boolean sameDoses = false;
        if (treatment.getDoses() == null && doses == null)
            sameDoses = true;
        else if ((doses != null || treatment.getDoses() == null) && (doses == null || treatment.getDoses() != null) &&
                doses.size() == treatment.getDoses().size()) {
            sameDoses = true;
            for (int i = 0; i < doses.size(); i++) {
                if (Dose.BY_MEDICINE_NAME.compare(doses.get(i), treatment.getDoses().get(i)) != 0) {
                    sameDoses = false;
                    break;
                }
            }
        }
        return sameDoses;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setDoses(List<Dose> doses) {
        this.doses = doses;
    }

    /**
     * Same rules as hasSameDoses, but reminders are compared only by time of day.
     */
    public boolean hasSameReminders(Treatment treatment) {
        boolean sameReminders = false;
        if (treatment.getReminders() == null && reminders == null)
            sameReminders = true;
        else if ((reminders != null || treatment.getReminders() == null) && (reminders == null || treatment.getReminders() != null) &&
                reminders.size() == treatment.getReminders().size()) {
            sameReminders = true;
            for (int i = 0; i < reminders.size(); i++) {
                if (Reminder.BY_TIME.compare(reminders.get(i), treatment.getReminders().get(i)) != 0) {
                    sameReminders = false;
                    break;
                }
            }
        }
        return sameReminders;
    }

    /**
     * Create the list of intakes associated to this {@code Treatment} and the provided date.
     * @param currentDate the date to create the intakes for
     * @return the list of intakes
     */
    public List<ScheduleItem> buildIntakes(Date currentDate) {
        List<ScheduleItem> items = new ArrayList<>();
        // An end date earlier than currentDate yields an empty list. An end date equal to
        // currentDate still builds intakes.
        if (!getEndDate().before(currentDate)) {

            List<Reminder> reminders;
            // One-off treatments use one reminder at the default time instead of the stored list.
            if (isOnce()) {
                reminders = new ArrayList<>();
                reminders.add(createDefaultReminder());
            } else {
                reminders = this.reminders;
            }

            Calendar calendar = Calendar.getInstance();
            // Scheduling starts from the later of the start date and currentDate.
            Date from = getStartDate().after(currentDate) ? getStartDate() : currentDate;
            if (!CommonUtils.isSameDay(from))
                from = CommonUtils.truncateToDay(from);
            calendar.setTime(from);
            // Keeps the time of day of the starting point before the loop moves the calendar.
            TimeOfDay nowLimit = new TimeOfDay(calendar);
            for (Reminder reminder : reminders) {
                calendar.setTime(from);
                TimeOfDay startTime = new TimeOfDay(calendar);
                // A reminder whose time has already passed on the starting day moves to the start
                // of the next day.
                if (startTime.isAfter(reminder.getTime())) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    calendar.setTime(CommonUtils.truncateToDay(calendar.getTime()));
                }
                // Look ahead at most 8 days for a day enabled in the weekday mask
                for (int i = 8; i != 0; i--) {
                    // Each pass reads the day's bit and then steps one day forward. From a Monday
                    // with only Wednesday set, Monday and Tuesday fail and Wednesday matches,
                    // leaving the calendar on Thursday.
                    int dayBit = AppInfo.WeekdayMask.dayBit(calendar);
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    if ((dayBit & getWeekdayMask().getBits()) != 0)
                        break;
                }
                // Undoes the step taken after the matching day. With no bit set, eight steps minus
                // one leave the date seven days ahead.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                calendar.set(Calendar.HOUR_OF_DAY, reminder.getTime().getHours());
                calendar.set(Calendar.MINUTE, reminder.getTime().getMinutes());
                calendar.set(Calendar.SECOND, 0);
                Date day = calendar.getTime();
                // A reminder time earlier than the starting time that still lands on the same day,
                // per CommonUtils.isSameDay, is pushed one more day.
                if (nowLimit.isAfter(reminder.getTime()) && CommonUtils.isSameDay(day))
                    calendar.add(Calendar.DAY_OF_YEAR, 1);

                ScheduleItem item = new ScheduleItem();
                item.treatment = this;
                // Absolute time in milliseconds, so items sort chronologically across treatments.
                item.sortKey = calendar.getTimeInMillis();
                item.intake = reminder;

                items.add(item);
            }

        }
        return items;
    }

    public void setReminders(List<Reminder> reminders) {
        this.reminders = reminders;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public boolean isOnce() {
        return once;
    }

    public WeekDays getWeekdayMask() {
        return weekdayMask;
    }

    public List<Compartment> getCompartments() {
        return compartments;
    }

    public List<Dose> getDoses() {
        return doses;
    }

    public List<Reminder> getReminders() {
        return reminders;
    }

    public TimeOfDay getDefaultTime() {
        return defaultTime;
    }

    public int getPostponeCount() {
        return postponeCount;
    }

    /**
     * Evaluate the number of days the treatment will be in place.
     * @return the number of days between the start and end dates
     */
    public int daysBetween() {
        // Both dates must be non-null. The result is negative when the end precedes the start.
        long diffInMillis = getEndDate().getTime() - getStartDate().getTime();
        Calendar start = Calendar.getInstance();
        start.setTime(getStartDate());
        Calendar end = Calendar.getInstance();
        end.setTime(getEndDate());
        // Integer division drops partial days, so 2 days 23 hours gives 2.
        long diffInDays = diffInMillis / (1000 * 60 * 60 * 24);
        // The zone is the default one from Calendar.getInstance.
        TimeZone tz = start.getTimeZone();
        // Compensate for a daylight saving shift between both dates
        if (tz.useDaylightTime()) {
            if (tz.inDaylightTime(getEndDate()) && !tz.inDaylightTime(getStartDate())) {
                // Two midnights ten days apart across the spring shift measure 9 days 23 hours,
                // which truncates to 9. Adding one gives 10.
                diffInDays += 1;
            } else if (!tz.inDaylightTime(getEndDate()) && tz.inDaylightTime(getStartDate())) {
                // Across the autumn shift the span holds one extra hour, which is taken off
                // before truncating: ten days and one hour give 10.
                diffInDays = (diffInMillis - tz.getDSTSavings()) / (1000 * 60 * 60 * 24);
            }
        }
        return (int) diffInDays;
    }

    /**
     * Sort the intake reminders, medicine doses and compartments in their respective lists.
     */
    public void sortLists() {
        // start and lap share the same id, so the lap covers only the sorting.
        TimeTracker.getInstance().start(123);
        // Sorts in place and throws if any of the three lists is null. hasSameDoses and
        // hasSameReminders rely on this order.
        Collections.sort(getReminders(), Reminder.BY_TIME);
        Collections.sort(getDoses(), Dose.BY_MEDICINE_NAME);
        Collections.sort(getCompartments());
        TimeTracker.getInstance().lap(123, "Sort result time!");
    }

}
