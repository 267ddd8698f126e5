/*
 * Pairs a reminder with its treatment and orders items by sortKey.
 */
package com.si.pillbox.model2;

import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;

public class ScheduleItem implements Comparable {

    public Reminder intake;
    public long sortKey;
    public Treatment treatment;

    public int compareSortKey(ScheduleItem other) {
        // Compares with < and > rather than subtracting, so large long keys cannot overflow an int
        // result.
        return (sortKey > other.sortKey) ? 1 : (sortKey < other.sortKey) ? -1 : 0;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareSortKey((ScheduleItem) o);
    }
}
