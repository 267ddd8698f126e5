/*
 * Persists Dose rows in the doses table, storing the amount as a real. Two to-one relation
 * handlers link each dose to a Medicine through drug_id and to a Treatment through course_id.
 * Deleting a dose can also delete its course: after the row is removed, the course is checked for
 * remaining doses, and when none are left a DeleteTask removes the course too.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.relation.CascadingDao;
import com.si.pillbox.relation.ToOneRelation;
import com.si.pillbox.relation.ToOneRelationHandler;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.model.Treatment;
import com.si.pillbox.async.task.DeleteTask;
import com.si.pillbox.model2.StringPair;

import java.util.List;
import java.util.Set;

public class DoseTable extends CascadingDao<Dose> {

    DoseTable() {
        super(DatabaseManager.getInstance());
    }

    /**
     * Reports false when open() fails, which deleteDose then treats as "no doses left".
     */
    private boolean hasDosesForCourse(Treatment course) {
        boolean retVal = false;
        DoseTable doses = DatabaseManager.getInstance().getDosesTable();
        // The dose DAO is opened only for this lookup by the course's entity id and closed right
        // after. The size of the returned set decides the answer.
        if (doses.open()) {
            Set<Dose> members = doses.queryByColumn("course_id", course.getEntityId());
            doses.close();
            retVal = members.size() > 0;
        }
        return retVal;
    }


    @Override
    public ContentValues toValues(Dose entity) {
        return toContentValues(entity);
    }

    /**
     * Only the amount is put here. The drug_id and course_id columns are not filled by this
     * method.
     */
    public ContentValues toContentValues(Dose dose) {
        ContentValues values = super.toValues(dose);
        values.put("dose", dose.getAmount());
        return values;
    }

    @Override
    public Dose readEntity(CursorReader reader) {
        return fromCursor(reader);
    }

    /**
     * drug_id resolves to a Medicine through getDrugsTable().
     */
    private static final ToOneRelation<Dose, Medicine> drugLink = new ToOneRelation<Dose, Medicine>() {

        @Override
        public String getColumnName() {
            return "drug_id";
        }

        @Override
        public BaseDao<Medicine> getOtherDao() {
            return DatabaseManager.getInstance().getDrugsTable();
        }

        @Override
        public Medicine getOther(Dose dose) {
            return dose.getMedicine();
        }

        @Override
        public void setOther(Dose dose, Medicine other) {
            dose.setMedicine(other);
        }

        @Override
        public BaseDao<Dose> getMeDao() {
            return DatabaseManager.getInstance().getDosesTable();
        }
    };

    /**
     * course_id resolves to a Treatment through getCourseTable(). CourseTable's doseLinks uses the
     * same column from the course side.
     */
    private static final ToOneRelation<Dose, Treatment> courseLink = new ToOneRelation<Dose, Treatment>() {
        @Override
        public BaseDao<Treatment> getOtherDao() {
            return DatabaseManager.getInstance().getCourseTable();
        }

        @Override
        public Treatment getOther(Dose dose) {
            return dose.getTreatment();
        }

        @Override
        public void setOther(Dose dose, Treatment other) {
            dose.setTreatment(other);
        }

        @Override
        public BaseDao<Dose> getMeDao() {
            return DatabaseManager.getInstance().getDosesTable();
        }

        @Override
        public String getColumnName() {
            return "course_id";
        }
    };

    public Dose fromCursor(CursorReader reader) {
        Dose dose = super.readEntity(reader);
        dose.setAmount(reader.getFloat("dose"));
        return dose;
    }

    /**
     * One to-one handler is registered per foreign-key column, and neither is given a delete mode.
     */
    @Override
    public void init() {
        ToOneRelationHandler<Dose, Medicine> drugHandler = new ToOneRelationHandler<Dose, Medicine>(drugLink);
        ToOneRelationHandler<Dose, Treatment> courseHandler = new ToOneRelationHandler<Dose, Treatment>(courseLink);
        addHandler(drugHandler);
        addHandler(courseHandler);
    }

    public Dose createDose() {
        return new Dose();
    }

    @Override
    public boolean delete(Dose entity) {
        return deleteDose(entity);
    }

    // Deletes the dose; a course left without doses is deleted as well.
    public boolean deleteDose(Dose dose) {
        // The && and || chain short-circuits. If the row delete fails, the result is false and the
        // course is untouched. A dose without a course, or whose course still has doses, returns
        // true. Otherwise the course is deleted through a DeleteTask, and the result is true only
        // if work returns 10002. Example: deleting the last dose of a course runs the query, gets
        // an empty set and reaches the DeleteTask.
        return super.delete(dose) && (dose.getTreatment() == null ||
                hasDosesForCourse(dose.getTreatment()) ||
                new DeleteTask<Treatment>().work(dose.getTreatment()) == 10002);
    }

    @Override
    public String tableName() {
        return "doses";
    }

    private List<StringPair> columns;

    @Override
    public List<StringPair> columns() {
        if (columns == null) {
            columns = super.columns();
            columns.add(new StringPair("dose", " real"));
            columns.add(new StringPair("drug_id", " integer"));
            columns.add(new StringPair("course_id", " integer"));
        }
        return columns;
    }

    @Override
    public Dose newEntity() {
        return createDose();
    }
}
