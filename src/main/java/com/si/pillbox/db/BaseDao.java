/*
 * Generic data access for one table. Subclasses name the table, its columns and how a row becomes
 * an entity, and this class runs SQLite queries, inserts, updates and deletes against the database
 * handed out by the manager. Each DAO keeps an identity map so that a row id maps to one shared
 * instance. It also records entities inserted inside an open transaction so the manager can clear
 * their ids on rollback. Every successful write bumps the manager's version counter and notifies
 * listeners, and callers must open() before use and close() afterwards.
 */
package com.si.pillbox.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.si.pillbox.model2.StringPair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base implementation of DAO pattern for Pillbox app. Every Entity of model that
 * used in the app have a corresponded DAO class descendant of this class.
 *
 * Member field 'manager' is used by this class to get the SQLiteDatabase
 * object and to synchronize access to it.
 */
public abstract class BaseDao<T extends Entity> implements Table

{
	private static final String TAG = BaseDao.class.getSimpleName();
	
	/**
	 * Kind of change passed to listeners after a successful write.
	 */
	public enum Action
	{
		UPDATE, INSERT, REMOVE;

	}
	public interface ChangeListener<T>
	{
		public void onChange(Action action, T entity);
	}
	
	/**
	 * Source of the database handle, the lock every operation here holds, the version counter and
	 * the transaction flag.
	 */
	private DatabaseManager manager;

    // map of entities 
	private EntityCache<T> identityMap = new EntityCache<T>();
    /**
     * Entities inserted in the open transaction, so a rollback can clear their ids.
     */
    private EntityCache<T> pendingInserts = new EntityCache<T>();

    // SQLiteDatabase db
    private SQLiteDatabase db;

    // change listeners
	private List<ChangeListener<T>> listeners;

	/**
	 * Projection cached from columns() on first use; later changes to the column list are not
	 * reflected.
	 */
	private String[] columnNames;
	private List<StringPair> columnList;
	
	protected BaseDao(DatabaseManager manager)
	{
		this.manager = manager;
		listeners = new ArrayList<BaseDao.ChangeListener<T>>();
	}
	
	/**
	 * Id-keyed store used for both the identity map and the pending inserts; entities without an
	 * id are logged and ignored on put and remove.
	 */
	private static class EntityCache<T extends Entity>
	{
		public Map<Long, T> entries = new HashMap<Long, T>();
		
		public T get(long id)
		{
			return entries.get(id);
		}
		
		public Collection<T> values()
		{
			return entries.values();
		}
		
		public void put(T entity)
		{
			if (!entity.hasId())
			{
				Log.e(TAG, "Entity hasn't an ID field!");
				return;
			}
			entries.put(entity.getEntityId(), entity);
		}
		
		public void clear()
		{
			entries.clear();
		}
		
		public void remove(T entity)
		{
			if (!entity.hasId())
			{
				Log.e(TAG, "Entity hasn't an ID field!");
				return;
			}
			entries.remove(entity.getEntityId());
		}
	}
	
	public abstract void init();

	private void notifyListeners(Action action, T entity)
	{
		for (ChangeListener<T> lsn : listeners)
			lsn.onChange(action, entity);
	}
	
	public void addListener(ChangeListener<T> listener)
	{
		listeners.add(listener);
	}
	
	public abstract T newEntity();

	@Override
	public abstract String tableName();
	
	/**
	 * Covers a null handle as well, which open() leaves when the manager has not been initialised.
	 */
	private boolean isOpen()
	{
		synchronized (manager.getLock())
		{
			return db != null && db.isOpen();
		}
	}

	private String[] projection()
	{
		if (columnNames == null)
		{
			List<StringPair> lst = columns();
			columnNames = new String[lst.size()];
			for (int i = 0; i < lst.size(); i++)
			{
				columnNames[i] = lst.get(i).first;
			}
		}
		return columnNames;
	}

	public ContentValues toValues(T entity)
	{
		ContentValues values = new ContentValues();
		if (entity.hasId())
			values.put(Table._ID, entity.getEntityId());
		return values;
	}
	
	/**
	 * Returns the cached instance when present, even while closed; otherwise it reads one row,
	 * which readEntity adds to the cache. Returns null when closed, on a query error or when no
	 * row has this id.
	 */
	public T findById(long id)
	{
		synchronized (manager.getLock())
		{
		    T entity = identityMap.get(id);
		    if (entity != null)
		    	return entity;
				
		    if (!isOpen())
		    {
		        Log.e(TAG, "Service is not opened!");
		        return null;
		    }
	
		    Cursor cursor = null;
		    try {
		        cursor = db.query(tableName(), projection(), _ID + " = " + id, null, null, null, null);
		    } catch (Exception e) {
		        e.printStackTrace();
		    }
            if (cursor == null || cursor.getCount() == 0) {
				if (cursor != null) cursor.close();
				return null;
			}

			cursor.moveToFirst();

			entity = readEntity(new CursorReader(cursor));
			cursor.close();
			return entity;
		}
	}

	public Set<T> query(String where) {
		return query(where, null);
	}

	/**
	 * where is a raw SQL selection whose ? marks take args in order, and null selects all rows.
	 * Rows already cached come back as the cached instances, not re-read. Returns null when not
	 * open or on a query error, and an empty set when nothing matches.
	 */
	public Set<T> query(String where, String[] args) {
		synchronized (manager.getLock()) {
			if (!isOpen()) {
				Log.e(TAG, "QUERY: Service is not opened!");
				new Exception().printStackTrace();
				return null;
            }

            Cursor cursor = null;
            try {
                cursor = db.query(tableName(), projection(), where, args, null, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
			if (cursor == null)
				return null;

			// Entity equality is by class and id, so each row appears once.
			Set<T> entities = new HashSet<T>();
			final CursorReader reader = new CursorReader();
			// A row already cached keeps its in-memory state; its stored columns are not re-read.
			while (cursor.moveToNext()) {
				reader.setCursor(cursor);
				T e = identityMap.get(reader.getId());
				if (e == null) {
					e = readEntity(reader);
				}
				entities.add(e);
			}

			cursor.close();
			return entities;
		}
	}
	
	/**
	 * name is inserted as raw SQL, so it must be a column name; value is appended as a number.
	 */
	public final Set<T> queryByColumn(String name, long value)
	{
		return query(name + " = " + value);
	}

	public Set<T> queryAll()
	{
		return query(null);
	}
	
	/**
	 * Subclasses call this first and then fill in their fields on the same instance, which is
	 * already in the cache.
	 */
	public T readEntity(final CursorReader cursor)
	{
		T entity = newEntity();
		entity.setEntityId(cursor.getLong(_ID));
		identityMap.put(entity);
		return entity;
	}
	
	public boolean delete(T entity)
	{
		synchronized (manager.getLock())
		{
			if (!entity.hasId())
			{
				Log.e(TAG, "Entity hasn't stored to DB for removing from there!");
				return false;
			}
			if (!isOpen())
			{
				Log.e(TAG, "Service is not opened!");
				return false;
			}

            try {
                // Counts as success once db.delete returns without an exception, whatever row
                // count it reports.
                db.delete(tableName(), _ID + " = " + entity.getEntityId(), null);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

			// Only after the row is gone does the entity leave the cache, raise the version and
			// reach listeners.
			identityMap.remove(entity);
			manager.version().increment();
			notifyListeners(Action.REMOVE, entity);
			return true;
		}
	}
	
	public boolean update(T entity)
	{
		int rows = 0;
		synchronized (manager.getLock())
		{
			if (!entity.hasId())
			{
				Log.e(TAG, "Passed entity can't be updated, because it is not presented in DB. Probably you may " +
						"to use insert() method instead!");
				return false;
			}
			if (!isOpen())
			{
				Log.e(TAG, "Service is not opened!");
				return false;
			}

            try {
                rows = db.update(tableName(), this.toValues(entity), _ID + " = " + entity.getEntityId(), null);
            } catch (Exception e) {
                e.printStackTrace();
            }
			// Zero rows covers both a missing row and an exception. Either way the instance is
			// dropped from the cache so a later findById goes back to the database.
			if (rows == 0)
			{
				identityMap.remove(entity);
				return false;
			}
			else
				identityMap.put(entity);
			
			manager.version().increment();

			notifyListeners(Action.UPDATE, entity);
			return true;
		}
	}
	
	/**
	 * Each call takes one reference on the manager's shared database, so pair it with close().
	 * Returns true even when the manager hands back null, after which operations report not open.
	 */
	public final boolean open()
	{
		synchronized (manager.getLock())
		{
            try {
                db = manager.openDatabase();
            } catch (Exception e) {
                e.printStackTrace();
				return false;
			}

			return true;
        }
	}

	/**
	 * Releases one reference, and the manager closes the database when the last one is released.
	 * The db field keeps the closed handle, which isOpen then reports as not open.
	 */
	public final void close()
	{
		synchronized (manager.getLock())
		{
			if (db == null || !db.isOpen())
				return;
			
			try
			{
				manager.release(db);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Later reads build fresh instances, so objects returned earlier are no longer shared.
	 */
	public void clearCache()
	{
		identityMap.clear();
	}

    // Drops the ids given to entities inserted in a rolled back transaction
    void resetPending()
    {
        for (T entity : pendingInserts.values())
            entity.clearId();
        pendingInserts.clear();
    }

    /**
     * Called after a commit: the inserted rows stay, only the rollback record is dropped.
     */
    void clearPending()
    {
        pendingInserts.clear();
    }

	/**
	 * Any existing id is cleared so SQLite assigns a new one. On success the entity is cached,
	 * recorded for rollback when a transaction is open, the version is bumped and listeners are
	 * notified. Returns -1 on failure, e.g. a unique constraint.
	 */
	public long insert(T entity)
	{
		long id = -1;
		synchronized (manager.getLock())
        {
            if (!isOpen())
            {
                Log.e(TAG, "Service is not opened!");
                return -1;
            }
            if (entity.hasId())
                entity.clearId();

            try
            {
                id = db.insert(tableName(), null, toValues(entity));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return -1;
            }

            if (id != -1)
            {
                entity.setEntityId(id);
                identityMap.put(entity);
                if (manager.isInTransaction())
                    pendingInserts.put(entity);
                manager.version().increment();
                notifyListeners(Action.INSERT, entity);
            }
            return id;
        }
	}
	
	/**
	 * Subclasses append their columns to this list, so _id comes first in the projection and in
	 * CREATE TABLE.
	 */
	@Override
	public List<StringPair> columns()
	{
		if (columnList == null)
		{
			columnList = new ArrayList<StringPair>();
			columnList.add(new StringPair(_ID, " integer primary key autoincrement"));
		}
 
		return columnList;
	}
}
