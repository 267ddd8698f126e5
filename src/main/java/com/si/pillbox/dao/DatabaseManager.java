/*
 * Holds the app-wide singleton that owns one instance of each table DAO and hands them to the base
 * database manager. open builds all seven DAOs, collects them in allTables and only then calls the
 * base open, which reaches them through tables(). The DAOs and their relation objects find one
 * another through getInstance() and the getters here, so each getter returns null until open has
 * run.
 */
package com.si.pillbox.dao;

import android.content.Context;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.util.Logger;

public class DatabaseManager extends com.si.pillbox.db.DatabaseManager {


    private static final String TAG = DatabaseManager.class.getSimpleName();

    private BaseDao[] allTables;

    private DatabaseManager() {

    }

    private DrugTable drugsTable;
    private PersonDao personTable;
    private DoseTable dosesTable;
    private CourseTable courseTable;
    private CoursePersonTable coursePersonTable;
    private TimeDao reminderTable;
    private JournalTable journalTable;
    private static DatabaseManager instance;

    /**
     * Creates the instance on the first call, without locking; later calls return the same object.
     */
    public static DatabaseManager getInstance() {
        if (instance == null) instance = new DatabaseManager();
        return instance;
    }

    @Override
    public synchronized void open(Context context) {
        dosesTable = new DoseTable();
        courseTable = new CourseTable();
        drugsTable = new DrugTable();
        personTable = new PersonDao();
        coursePersonTable = new CoursePersonTable();
        reminderTable = new TimeDao();
        journalTable = new JournalTable();
        // All seven DAOs are listed here, and tables() returns this array to the base class.
        allTables = new BaseDao[]{
                dosesTable,
                drugsTable,
                personTable,
                courseTable,
                coursePersonTable,
                reminderTable,
                journalTable
        };
        Logger.debug(TAG, "Database manager has been initialized!");
        super.open(context);
    }

    @Override
    protected String databaseName() {
        return "database.db";
    }

    @Override
    protected int databaseVersion() {
        return 2;
    }


    @Override
    protected BaseDao[] tables() {
        return allTables;
    }


    public DrugTable getDrugsTable() {
        return drugsTable;
    }

    public PersonDao getPersonTable() {
        return personTable;
    }

    public DoseTable getDosesTable() {
        return dosesTable;
    }

    public CourseTable getCourseTable() {
        return courseTable;
    }

    public CoursePersonTable getCoursePersonTable() {
        return coursePersonTable;
    }

    public TimeDao getReminderTable() {
        return reminderTable;
    }

    public JournalTable getJournalTable() {
        return journalTable;
    }
}
