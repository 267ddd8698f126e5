/*
 * Persists Intake journal entries in the journal table, each with an amount, a date in epoch
 * milliseconds, and to-one links to a Medicine through drug_id and to a Compartment through
 * person_id. Every call to query first prunes entries dated before early today. It then runs the
 * base query and drops entries whose medicine or compartment did not resolve. Pruning joins a
 * transaction that is already open and otherwise runs in its own.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.relation.CascadingDao;
import com.si.pillbox.relation.ToOneRelation;
import com.si.pillbox.relation.ToOneRelationHandler;
import com.si.pillbox.model.Compartment;
import com.si.pillbox.model.Intake;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model2.StringPair;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class JournalTable extends CascadingDao<Intake> {

    JournalTable() {
        super(DatabaseManager.getInstance());
    }

    // Removes journal rows dated before 00:01 of the current day.
    private void pruneOldEntries() {
        // The transaction state is read once, so begin, setSuccessful and end are called only when
        // this method started the transaction itself.
        boolean alreadyInTransaction = DatabaseManager.getInstance().isInTransaction();
        try {
            if (!alreadyInTransaction) DatabaseManager.getInstance().beginTransaction();
            Calendar calendar = Calendar.getInstance();
            // Only the hour and minute are set, so the seconds and milliseconds keep their current
            // values. Example: at 14:25:37.250 the cutoff is 00:01:37.250 today, so an entry at
            // 00:00:50 is removed and one at 00:02:00 is kept.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 1);
            // super.query is used here, because this class's query calls pruneOldEntries and would
            // recurse.
            for (Intake intake : super.query("date < " + calendar.getTimeInMillis())) {
                delete(intake);
            }
            if (!alreadyInTransaction) DatabaseManager.getInstance().setSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!alreadyInTransaction) DatabaseManager.getInstance().endTransaction();
        }
    }


    @Override
    public ContentValues toValues(Intake entity) {
        return toContentValues(entity);
    }

    public ContentValues toContentValues(Intake row) {
        ContentValues values = super.toValues(row);
        values.put("count", row.getAmount());
        values.put("date", row.getDate().getTime());
        return values;
    }

    @Override
    public Intake readEntity(CursorReader reader) {
        return fromCursor(reader);
    }

    public Intake fromCursor(CursorReader reader) {
        Intake row = super.readEntity(reader);
        row.setAmount(reader.getFloat("count"));
        row.setDate(new Date(reader.getLong("date")));
        return row;
    }

    @Override
    public Set<Intake> query(String sql) {
        // Pruning runs before every query, so old entries are removed before any results are read.
        pruneOldEntries();
        Set<Intake> result = super.query(sql);
        if (result != null) {
            Iterator<Intake> iter = result.iterator();
            Intake member;
            // Entries whose medicine or compartment is null after loading are removed through the
            // iterator, so the set is not changed outside the iterator while looping. A null
            // result is returned as it is.
            while (iter.hasNext()) {
                member = iter.next();
                if (member.getMedicine() == null || member.getCompartment() == null)
                    iter.remove();
            }
        }
        return result;
    }

    private static final ToOneRelation<Intake, Medicine> drugLink = new ToOneRelation<Intake, Medicine>() {
        @Override
        public BaseDao<Medicine> getOtherDao() {
            return DatabaseManager.getInstance().getDrugsTable();
        }

        @Override
        public Medicine getOther(Intake intake) {
            return intake.getMedicine();
        }

        @Override
        public void setOther(Intake intake, Medicine other) {
            intake.setMedicine(other);
        }

        @Override
        public BaseDao<Intake> getMeDao() {
            return DatabaseManager.getInstance().getJournalTable();
        }

        @Override
        public String getColumnName() {
            return "drug_id";
        }
    };

    /**
     * person_id resolves to a Compartment through getPersonTable().
     */
    private static final ToOneRelation<Intake, Compartment> personLink = new ToOneRelation<Intake, Compartment>() {


        @Override
        public BaseDao<Compartment> getOtherDao() {
            return DatabaseManager.getInstance().getPersonTable();
        }

        @Override
        public Compartment getOther(Intake intake) {
            return intake.getCompartment();
        }

        @Override
        public void setOther(Intake intake, Compartment other) {
            intake.setCompartment(other);
        }

        @Override
        public BaseDao<Intake> getMeDao() {
            return DatabaseManager.getInstance().getJournalTable();
        }

        @Override
        public String getColumnName() {
            return "person_id";
        }
    };

    @Override
    public void init() {
        // query keeps only the entries for which these two handlers set both a medicine and a
        // compartment.
        ToOneRelationHandler<Intake, Medicine> drugHandler = new ToOneRelationHandler<Intake, Medicine>(drugLink);
        ToOneRelationHandler<Intake, Compartment> personHandler = new ToOneRelationHandler<Intake, Compartment>(personLink);
        addHandler(drugHandler);
        addHandler(personHandler);
    }


    public Intake createIntake() {
        return new Intake();
    }

    @Override
    public String tableName() {
        return "journal";
    }

    private List<StringPair> columns;

    @Override
    public List<StringPair> columns() {
        // Built once, on the first call. count and date match the values written by
        // toContentValues, while person_id and drug_id are the columns named by the two relations.
        if (columns == null) {
            columns = super.columns();
            columns.add(new StringPair("count", " real"));
            columns.add(new StringPair("date", " integer"));
            columns.add(new StringPair("person_id", " integer"));
            columns.add(new StringPair("drug_id", " integer"));
        }
        return columns;
    }

    @Override
    public Intake newEntity() {
        return createIntake();
    }
}
