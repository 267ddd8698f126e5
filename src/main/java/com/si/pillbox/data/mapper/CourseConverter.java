/*
 * Converts between the sync Course DTO and the Treatment model in both directions. toTreatment
 * builds a fresh Treatment from the wire fields, decoding the weekday digit string and the "H:M"
 * times, while convert goes the other way and hands the dose list to DosageConverter. Weekday
 * indices 0–6 map to digits '1'–'7' in both directions, so a mask survives a round trip.
 */
package com.si.pillbox.data.mapper;

import com.si.pillbox.data.dto.SyncResponse.Course;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CourseConverter extends ModelConverter<Course, Treatment> {

    /**
     * Each char becomes a day index by subtracting '0' and then 1: "135" sets days 0, 2 and 4,
     * giving bits 21. A null string throws.
     */
    private WeekDays parseDays(String dayDigits) {
        WeekDays days = new WeekDays();
        for(int i = 0; i < dayDigits.length(); i++) {
            days.addDay(dayDigits.charAt(i) - '0' - 1);
        }
        return days;
    }

    private String formatDays(WeekDays days) {
        String daysCodes = "";
        // Only indices 0–6 are emitted, in ascending order.
        for(int i = 0; i < 7; i++) {
            if(days.isDaySet(i)) {
                daysCodes += String.valueOf(i+1);
            }
        }
        return daysCodes;
    }

    private List<Reminder> parseIntakes(List<String> times) {
        List<Reminder> reminders = new ArrayList<>();
        for (String time : times) {
            Reminder reminder = new Reminder();
            // Each entry must be "H:M" with integer parts; a missing colon or non-numeric text
            // throws.
            String[] parts = time.split(":");
            reminder.setTime(new TimeOfDay(Integer.valueOf(parts[0]), Integer.valueOf(parts[1])));
            reminders.add(reminder);
        }
        return reminders;
    }

    private List<String> formatIntakes(List<Reminder> reminders) {
        List<String> result = new ArrayList<>();
        for (Reminder reminder : reminders) {
            TimeOfDay time = reminder.getTime();
            // Parts are not zero-padded: 09:05 becomes "9:5", which parseIntakes reads back as the
            // same time.
            result.add(time.getHours() + ":" + time.getMinutes());
        }
        return result;
    }

    public Treatment toTreatment(Course course) {
        Calendar currentTime = Calendar.getInstance();
        currentTime.add(Calendar.MINUTE, -2);
        Treatment treatment = new Treatment();
        treatment.setWeekdayMask(parseDays(course.days));
        treatment.setOnce(course.once);
        treatment.setDefaultTime(new TimeOfDay(13,0));
        treatment.setCompartments(new ArrayList<Compartment>());
        treatment.setDoses(new ArrayList<Dose>());
        treatment.setReminders(new ArrayList<Reminder>());
        // Default time becomes the current clock time minus two minutes, seconds included: at
        // 09:30:15 it is 09:28:15.
        treatment.setDefaultTime(new TimeOfDay(currentTime));
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(course.dateStart);
        treatment.setStartDate(calendar.getTime());
        // End date is start plus duration days, e.g. a start on the 1st with duration 10 ends on
        // the 11th.
        calendar.add(Calendar.DAY_OF_YEAR, course.duration);
        treatment.setEndDate(calendar.getTime());
        treatment.setReminders(parseIntakes(course.times));
        return treatment;
    }

    @Override
    public Course convert(Treatment treatment) {
        DosageConverter converter = new DosageConverter();
        Course course = new Course();
        course.id = treatment.getEntityId();
        course.dateStart = treatment.getStartDate().getTime();
        course.days = formatDays(treatment.getWeekdayMask());
        course.once = treatment.isOnce();
        // One-off treatments always send a duration of 1; others send the day span of the
        // treatment.
        course.duration = treatment.isOnce() ? 1 : treatment.daysBetween();
        course.drugs = converter.convertAll(treatment.getDoses());
        course.times = formatIntakes(treatment.getReminders());
        return course;
    }
}
