/*
 * Maps rows of the course_persons table, each pairing a course_id with a person_id, to and from
 * Interval objects. Reads and writes extend the base DAO's columns and values with the two ids.
 * CourseTable uses this DAO as the link table of its course-to-compartment many-to-many relation.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.model.Interval;
import com.si.pillbox.model2.StringPair;

import java.util.List;

public class CoursePersonTable extends BaseDao<Interval> {

    public CoursePersonTable() {
        super(DatabaseManager.getInstance());
    }

    @Override
    public void init() {

    }

    @Override
    public ContentValues toValues(Interval entity) {
        return toContentValues(entity);
    }

    /**
     * Starts from the base DAO's values and adds both ids as longs. The column names must match
     * the ones appended in columns() and read back in fromCursor.
     */
    public ContentValues toContentValues(Interval link) {
        ContentValues values = super.toValues(link);
        values.put("course_id", link.courseId);
        values.put("person_id", link.personId);
        return values;
    }

    @Override
    public Interval readEntity(CursorReader reader) {
        return fromCursor(reader);
    }

    public Interval fromCursor(CursorReader reader) {
        Interval coursePerson = super.readEntity(reader);
        coursePerson.courseId = reader.getLong("course_id");
        coursePerson.personId = reader.getLong("person_id");
        return coursePerson;
    }

    public Interval createCoursePerson() {
        return new Interval();
    }

    @Override
    public String tableName() {
        return "course_persons";
    }

    /**
     * Built on the first columns() call and reused afterwards, so the two id columns are appended
     * only once.
     */
    private List<StringPair> columns;

    @Override
    public List<StringPair> columns() {
        if (columns == null) {
            columns = super.columns();
            columns.add(new StringPair("course_id", " integer"));
            columns.add(new StringPair("person_id", " integer"));
        }
        return columns;
    }

    @Override
    public Interval newEntity() {
        return createCoursePerson();
    }
}
