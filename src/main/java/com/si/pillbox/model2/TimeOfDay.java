/*
 * Stores a time of day as one count of seconds; hours, minutes and seconds are derived from it and
 * each setter rebuilds the total, so equality and ordering reduce to comparing that number.
 */
package com.si.pillbox.model2;

import java.io.Serializable;
import java.util.Calendar;

public class TimeOfDay implements Serializable {

    private int totalSeconds;

    /**
     * Takes the raw count as-is, as CourseSnapshot does when copying.
     */
    public TimeOfDay(int totalSeconds) {
        this.totalSeconds = totalSeconds;
    }

    public TimeOfDay(int hours, int minutes) {
        setTime(hours, minutes, 0);
    }

    public TimeOfDay(Calendar calendar) {
        setTime(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));
    }

    private void setTime(int hours, int minutes, int seconds) {
        // No range check: 13:05:30 gives 47130, and 25:00 gives 90000, read back as hour 25.
        totalSeconds = hours * 3600 + minutes * 60 + seconds;
    }

    public int getHours() {
        return totalSeconds / 3600;
    }

    public void setHours(int hours) {
        setTime(hours, getMinutes(), getSeconds());
    }

    public boolean isAfter(TimeOfDay time) {
        // Strictly later; equal times return false.
        return totalSeconds > time.totalSeconds;
    }

    public int getMinutes() {
        return (totalSeconds / 60) % 60;
    }

    public void setMinutes(int minutes) {
        setTime(getHours(), minutes, getSeconds());
    }

    public int getSeconds() {
        return totalSeconds % 60;
    }

    public void setSeconds(int seconds) {
        setTime(getHours(), getMinutes(), seconds);
    }

    public int getTotalSeconds() {
        return totalSeconds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        TimeOfDay timeOfDay = (TimeOfDay) o;
        return totalSeconds == timeOfDay.totalSeconds;
    }

    @Override
    public int hashCode() {
        return totalSeconds;
    }

    public String toString() {
        // Seconds are dropped and parts zero-padded, e.g. 47130 prints "13:05".
        return String.format("%02d:%02d", getHours(), getMinutes());
    }
}
