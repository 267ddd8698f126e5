/*
 * Stores Reminder records in the "times" table, each holding a time of day in seconds, a
 * last-taken timestamp in milliseconds and a "course_id" column. The to-one relation handler
 * registered in init uses that column to attach a Treatment. Entity-typed overrides cast and
 * forward to the Reminder-typed methods. Insert and update normalise the time first, and delete
 * also removes the owning course once it has no reminders left.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.relation.CascadingDao;
import com.si.pillbox.relation.ToOneRelation;
import com.si.pillbox.relation.ToOneRelationHandler;
import com.si.pillbox.model.Reminder;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.model2.StringPair;
import com.si.pillbox.model2.TimeOfDay;

import java.util.Date;
import java.util.List;

public class TimeDao extends CascadingDao {

    /**
     * Tells the handler which DAO holds the course, how to get and set it on a Reminder, and which
     * column stores its id.
     */
    private ToOneRelation<Reminder, Treatment> courseLink = new ToOneRelation<Reminder, Treatment>()
    {
        @Override
        public BaseDao<Treatment> getOtherDao() {
            return DatabaseManager.getInstance().getCourseTable();
        }

        @Override
        public Treatment getOther(Reminder item)
        {
            return item.getTreatment();
        }

        @Override
        public void setOther(Reminder item, Treatment other)
        {
            item.setTreatment(other);
        }

        @Override
        public BaseDao<Reminder> getMeDao()
        {
            return DatabaseManager.getInstance().getReminderTable();
        }

        @Override
        public String getColumnName()
        {
            return "course_id";
        }
    };


	public TimeDao()
	{
		super(DatabaseManager.getInstance());
	}
	
	@Override
	public void init()
	{
		addHandler(new ToOneRelationHandler<Reminder, Treatment>(courseLink));
	}
	
	public Reminder readReminder(final CursorReader cursor)
	{
		Reminder reminder = (Reminder) super.readEntity(cursor);
		// time holds total seconds, as written by toValues; locked_date holds epoch milliseconds.
		reminder.setTime(new TimeOfDay(cursor.getInt("time")));
        reminder.setLastTaken(new Date(cursor.getLong("locked_date")));
		return reminder;
	}
	
	public Reminder createReminder()
	{
		return new Reminder();
	}
	
	@Override
	public Entity readEntity(CursorReader cursor)
	{
		return readReminder(cursor);
	}

	@Override
	public boolean delete(Entity t)
	{
		return deleteTime((Reminder) t);
	}
	
	@Override
	public long insert(Entity e)
	{
		return insertTime((Reminder) e);
	}

	@Override
	public boolean update(Entity e)
	{
		return updateTime((Reminder) e);
	}

	@Override
	public ContentValues toValues(Entity e)
	{
		return toValues((Reminder) e);
	}
	
	public ContentValues toValues(Reminder t)
	{
		ContentValues values = super.toValues(t);
		values.put("time", t.getTime().getTotalSeconds());
        // getLastTaken must be non-null here, since its millisecond value is stored directly.
        values.put("locked_date", t.getLastTaken().getTime());
		return values;
	}
	
	@Override
	public String tableName()
	{
		return "times";
	}
	
	private List<StringPair> timeColumns;
	
	@Override
	public List<StringPair> columns()
	{
		if (timeColumns == null)
		{
			timeColumns = super.columns();
			timeColumns.add(new StringPair("time", " integer"));
			timeColumns.add(new StringPair("course_id", " integer"));
            timeColumns.add(new StringPair("locked_date", " integer"));
		}
		return timeColumns;
	}
	
	public long insertTime(Reminder r)
	{
		// setSeconds(0) is applied to the Reminder's own TimeOfDay before saving, so the caller's
		// object changes too; updateTime does the same.
		r.getTime().setSeconds(0);
		return super.insert(r);
	}
	
	public boolean updateTime(Reminder r)
	{
		r.getTime().setSeconds(0);
		return super.update(r);
	}
	
	// Removes the time and also its course once the course has no times left
	public boolean deleteTime(Reminder r)
	{
		CourseTable courseTable = DatabaseManager.getInstance().getCourseTable();

		// The reminder is removed first; if that fails nothing else is touched.
		if (!super.delete(r))
			return false;

		Treatment t = r.getTreatment();
		if (t == null)
			return true;
		
		// If the course DAO cannot be opened this returns false, even though the reminder row is
		// already gone.
		if (!courseTable.open())
			return false;
		
		try
		{
			// Re-fetched by id, which may return the cached instance; a course that no longer
			// exists counts as success.
			t = courseTable.findById(t.getEntityId());
			if (t == null)
				return true;
			if (t.getReminders().size() != 0)
				return true;
			return courseTable.delete(t);
		}
		finally
		{
			// Runs on every return after a successful open, so the course DAO's open is always
			// paired with a close.
			courseTable.close();
		}
	}

    @Override
    public Entity newEntity() {
        return createReminder();
    }
}
