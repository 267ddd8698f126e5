package com.si.pillbox.model;

import com.si.pillbox.db.Entity;

/**
 * A course_persons row, linking one course to one person.
 */
public class Interval extends Entity {

    public long courseId;
    public long personId;

    public Interval() { }

    public Interval(long courseId, long personId) {
        this.courseId = courseId;
        this.personId = personId;
    }

}
