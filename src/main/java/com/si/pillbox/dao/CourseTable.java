/*
 * Persists Treatment courses in the courses table and wires their relations. Scalar fields are
 * stored as integers: dates as epoch milliseconds, the weekday mask as its bits, the default time
 * as its total seconds and the once flag as 1 or 0. fromCursor rebuilds the object from the same
 * columns. init registers three handlers: a many-to-many link to Compartments through the Interval
 * rows of CoursePersonTable, and to-many links to Doses and Reminders, whose rows carry course_id.
 * Each relation looks up its DAOs from the DatabaseManager singleton at call time.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.relation.CascadingDao;
import com.si.pillbox.relation.ManyToManyRelation;
import com.si.pillbox.relation.ManyToManyRelationHandler;
import com.si.pillbox.relation.ToManyRelation;
import com.si.pillbox.relation.ToManyRelationHandler;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Interval;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.StringPair;
import com.si.pillbox.model2.TimeOfDay;
import com.si.pillbox.model2.WeekDays;

import java.util.Date;
import java.util.List;

public class CourseTable extends CascadingDao<Treatment> {

    public CourseTable() {
        super(DatabaseManager.getInstance());
    }

    @Override
    public ContentValues toValues(Treatment entity) {
        return toContentValues(entity);
    }

    /**
     * The start date, end date, weekday mask and default time are dereferenced without checks, so
     * each must be non-null before the course is saved.
     */
    public ContentValues toContentValues(Treatment course) {
        ContentValues values = super.toValues(course);
        values.put("date_start", course.getStartDate().getTime());
        values.put("date_end", course.getEndDate().getTime());
        values.put("days", course.getWeekdayMask().getBits());
        // The "once" column holds the once flag as 1 or 0, and the "postpone" column holds the
        // postpone count. Any nonzero value reads back as once.
        values.put("once", course.isOnce() ? 1 : 0);
        values.put("time", course.getDefaultTime().getTotalSeconds());
        values.put("postpone", course.getPostponeCount());
        return values;
    }

    @Override
    public Treatment readEntity(CursorReader reader) {
        return fromCursor(reader);
    }

    /**
     * Reads back every column written by toContentValues. The column names used here, in
     * toContentValues and in columns() have to stay in step.
     */
    public Treatment fromCursor(CursorReader reader) {
        Treatment course = super.readEntity(reader);
        course.setStartDate(new Date(reader.getLong("date_start")));
        course.setEndDate(new Date(reader.getLong("date_end")));
        course.setWeekdayMask(new WeekDays(reader.getInt("days")));
        course.setOnce(reader.getLong("once") != 0);
        course.setDefaultTime(new TimeOfDay(reader.getInt("time")));
        course.setPostponeCount(reader.getInt("postpone"));
        return course;
    }

    public Treatment createCourse() {
        return new Treatment();
    }

    @Override
    public String tableName() {
        return "courses";
    }

    /**
     * Describes the course side of the course–compartment link. The course_id of each Interval
     * refers to this course and personId gives the compartment id. createMedium builds a new link
     * row from the two ids.
     */
    private static final ManyToManyRelation<Treatment, Interval, Compartment> personLinks =
            new ManyToManyRelation<Treatment, Interval, Compartment>() {

                @Override
                public String getColumnName() {
                    return "course_id";
                }

                @Override
                public long getOtherId(Interval link) {
                    return link.personId;
                }

                // Returns the course table. The link table comes from getMediumDao.
                @Override
                public BaseDao<Treatment> getMeDao() {
                    return DatabaseManager.getInstance().getCourseTable();
                }

                @Override
                public Interval createMedium(long courseId, long personId) {
                    return new Interval(courseId, personId);
                }

                @Override
                public List<Compartment> getOthers(Treatment course) {
                    return course.getCompartments();
                }

                @Override
                public void setOthers(Treatment course, List<Compartment> others) {
                    course.setCompartments(others);
                }

                @Override
                public BaseDao<Interval> getMediumDao() {
                    return DatabaseManager.getInstance().getCoursePersonTable();
                }

                // Compartments are read through getPersonTable().
                @Override
                public BaseDao<Compartment> getOtherDao() {
                    return DatabaseManager.getInstance().getPersonTable();
                }
            };

    /**
     * Doses refer to their course through their own course_id column. Loaded doses are stored on
     * the course with setDoses.
     */
    private static final ToManyRelation<Treatment, Dose> doseLinks = new ToManyRelation<Treatment, Dose>() {
        @Override
        public BaseDao<Dose> getOtherDao() {
            return DatabaseManager.getInstance().getDosesTable();
        }

        @Override
        public void setOthers(Treatment course, List<Dose> others) {
            course.setDoses(others);
        }

        @Override
        public BaseDao<Treatment> getMeDao() {
            return DatabaseManager.getInstance().getCourseTable();
        }

        @Override
        public String getColumnName() {
            return "course_id";
        }
    };

    /**
     * Same shape as doseLinks, for Reminder rows read through getReminderTable() and stored with
     * setReminders.
     */
    private static final ToManyRelation<Treatment, Reminder> reminderLinks = new ToManyRelation<Treatment, Reminder>() {

        @Override
        public BaseDao<Reminder> getOtherDao() {
            return DatabaseManager.getInstance().getReminderTable();
        }

        @Override
        public void setOthers(Treatment course, List<Reminder> others) {
            course.setReminders(others);
        }

        @Override
        public BaseDao<Treatment> getMeDao() {
            return DatabaseManager.getInstance().getCourseTable();
        }

        @Override
        public String getColumnName() {
            return "course_id";
        }
    };

    /**
     * Both to-many handlers are given DeleteMode.CASCADE, while the many-to-many handler takes no
     * delete mode. The relations fetch their DAOs from DatabaseManager only when used, so
     * registering them here does not need the other tables yet.
     */
    @Override
    public void init() {
        addHandler(new ManyToManyRelationHandler<Treatment, Interval, Compartment>(personLinks));
        addHandler(new ToManyRelationHandler<Treatment, Dose>(doseLinks, ToManyRelationHandler.DeleteMode.CASCADE));
        addHandler(new ToManyRelationHandler<Treatment, Reminder>(reminderLinks, ToManyRelationHandler.DeleteMode.CASCADE));
    }

    /**
     * Filled on the first columns() call. The null check keeps repeated calls from appending the
     * six columns again.
     */
    private List<StringPair> columns;

    @Override
    public List<StringPair> columns() {
        if (columns == null) {
            columns = super.columns();
            columns.add(new StringPair("date_start", " integer"));
            columns.add(new StringPair("date_end", " integer"));
            columns.add(new StringPair("days", " integer"));
            columns.add(new StringPair("once", " integer"));
            columns.add(new StringPair("time", " integer"));
            columns.add(new StringPair("postpone", " integer"));
        }
        return columns;
    }

    @Override
    public Treatment newEntity() {
        return createCourse();
    }
}
