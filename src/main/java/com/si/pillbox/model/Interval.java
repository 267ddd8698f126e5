package com.si.pillbox.model;

import com.si.pillbox.db.Entity;

/**
 * A medication interval in terms of start and end time.
 */
public class Interval extends Entity {

    public long startMillis;
    public long endMillis;

    public Interval() { }

    /**
     * No check keeps startMillis at or before endMillis. Values are stored as given.
     */
    public Interval(long startMillis, long endMillis) {
        this.startMillis = startMillis;
        this.endMillis = endMillis;
    }

}
