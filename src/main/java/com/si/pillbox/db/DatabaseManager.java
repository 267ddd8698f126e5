/*
 * Owns the single SQLite database behind all DAOs. Subclasses supply the DAO list, file name and
 * schema version, and open(Context) builds the helper and a map from entity class name to DAO. The
 * helper creates or migrates tables on first access. The database handle is reference-counted:
 * openDatabase opens it on first use, and matching release calls close it when the count returns
 * to zero. A transaction spans all DAOs, and ending it either commits or rolls back their caches.
 */
package com.si.pillbox.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.si.pillbox.util.Logger;
import com.si.pillbox.model2.StringPair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DatabaseManager
{
    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * lock is handed to DAOs to serialise their work; dbLock guards only the handle and its open
     * count.
     */
    private final Object lock = new Object();
    private final Object dbLock = new Object();
	private OpenHelper helper;
	private SQLiteDatabase database;
	private Map<String, BaseDao> tableMap;
	private VersionCounter version = new VersionCounter(1L);
	
	boolean transactionOk;
	private boolean inTransaction = false;
	
	private int openCount = 0;

	protected DatabaseManager()
	{
	}
	
	public class OpenHelper extends SQLiteOpenHelper
	{
		private OpenHelper(Context context, String name, int version)
		{
			super(context, name, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			upgrade(db, oldVersion, newVersion);
		}
	}

    private void buildTableMap()
    {
        tableMap = new HashMap<String, BaseDao>();
        for (BaseDao d : tables())
        {
            Entity e = d.newEntity();
            tableMap.put(e.getClass().getName(), d);
            // Each DAO's init runs here, so relation handlers exist only after open(Context).
            d.init();
            Logger.debug(TAG, "TABLE MAP: " + e.getClass().getName());
        }
        Logger.debug(TAG, "Tables ok!");
    }

	public final synchronized <T extends Entity> BaseDao<T> getTable(T e)
	{
		String className = e.getClass().getName();
		// Lookup is by exact runtime class, so a subclass of a registered entity type returns
		// null.
		return tableMap.get(className);
	}
	
	/**
	 * Cached instances may hold rolled-back state, so every cache is emptied and entities inserted
	 * in the transaction lose their ids.
	 */
	private void rollbackCaches()
	{
		for (BaseDao<?> d : tables())
		{
			d.clearCache();
            d.resetPending();
		}
	}

    private void commitCaches()
    {
        for (BaseDao<?> d : tables())
        {
            d.clearPending();
        }
    }

	protected abstract BaseDao[] tables();
	
	public final String createSql(Table table)
	{
		StringBuilder builder = new StringBuilder();
		List<StringPair> cols = table.columns();
		builder.append("CREATE TABLE IF NOT EXISTS ").append(table.tableName()).append(" (");
		// Example: columns (_id, " integer primary key autoincrement") and (time, " integer") on
		// table times give CREATE TABLE IF NOT EXISTS times (_id  integer primary key
		// autoincrement, time  integer); the doubled space comes from values that start with a
		// space.
		for (int i = 0; i < cols.size(); i++)
		{
			final String key = cols.get(i).first;
			final String val = cols.get(i).second;
			builder.append(key).append(" ").append(val);
			if (i != cols.size() - 1)
				builder.append(", ");
		}
		return builder.append(")").toString();
	}
	
	protected void createTables(SQLiteDatabase db)
	{
		for (BaseDao<?> d : tables())
		{
			db.execSQL(createSql(d));
		}
	}
	
	protected void upgrade(SQLiteDatabase db, int from, int to)
	{
		// Runs each step from the old version up to one below the new one: from 1 to 3 runs the
		// case for 1, then finds no case for 2.
		for (int v = from; v < to; v++)
		{
			switch (v)
			{
				case 1:
					migrateToV2(db);
					break;

			}
		}
	}
	
	protected void migrateToV2(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE drugs ADD photo_name TEXT");
	}

	protected abstract String databaseName();
	protected abstract int databaseVersion();
	
	public synchronized void open(Context context)
	{
		if (helper == null)
		{
			helper = new OpenHelper(context, databaseName(), databaseVersion());
			// Built only with the first helper, so each DAO's init runs once until close() resets
			// the helper.
			buildTableMap();
		}
		Logger.debug(TAG, "AbstractDatabase manager has been initialized!");
	}

	public final synchronized void close()
	{
		if (database != null && database.isOpen())
			database.close();
		if (helper != null)
		{
			helper.close();
			helper = null;
		}
	}
	
	public final synchronized void beginTransaction()
	{	
		// Takes a reference on the handle that endTransaction releases, keeping the database open
		// for the whole transaction.
		this.openDatabase();
		this.database.beginTransaction();
		transactionOk = false;
		inTransaction = true;
	}

	public final synchronized void setSuccessful()
	{
		this.database.setTransactionSuccessful();
		transactionOk = true;
	}

	public final synchronized void endTransaction()
	{
		database.endTransaction();
		// Without setSuccessful the transaction is rolled back, so the caches must match the
		// restored rows.
		if (!transactionOk)
			rollbackCaches();
        else
            commitCaches();
		inTransaction = false;
		this.release(this.database);
	}
	
	public final synchronized boolean isInTransaction()
	{
		return inTransaction;
	}

	public VersionCounter version()
	{
		return version;
	}
	
	SQLiteDatabase openDatabase()
    {
        synchronized (dbLock)
        {
    		if (helper == null)
    		{
    			Logger.debug(TAG, "Database manager has not been initialized! Run init() before!");
    			return null;
    		}
    		// The count grows on every call, including when the open handle is reused, so each
    		// call needs one release.
    		if (database == null || !database.isOpen())
    			database = helper.getWritableDatabase();
    		openCount++;
    		return database;
        }
    }
	
	final synchronized Object getLock()
	{
		return lock;
	}
	
	// Closes the database once every openDatabase() call has been released
	void release(SQLiteDatabase database)
    {
        synchronized (dbLock)
        {
            if (openCount == 0)
            {
                Logger.debug(TAG, "Already closed!");
                return;
            }
            // A handle from elsewhere, or one replaced after closing, is ignored without changing
            // the count.
            if (database != this.database)
            {
                Log.e(TAG, "Passed DB object has not been created by this Manager!");
                return;
            }
            openCount--;
            if (openCount == 0 && this.database != null && database.isOpen())
            {
                database.close();
                this.database = null;
            }
        }
    }

    public final void clearCaches()
    {
        for (BaseDao<?> d : tables())
        {
            d.clearCache();
        }
    }
}
