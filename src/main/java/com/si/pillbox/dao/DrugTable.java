/*
 * Persists Medicine rows in the drugs table, where name is unique and photo_name holds the value
 * of getNotes(). insert is routed to insertOrMerge and update to updateDrug, so both capitalize
 * the name with TextFormatter first. A new drug whose name is already stored is merged into the
 * stored row by adding its stock. delete is routed to deleteWithPhoto, which also removes a
 * picture file named by the notes. A to-many relation with DeleteMode.CASCADE ties drugs to doses
 * by drug_id.
 */
package com.si.pillbox.dao;

import android.content.ContentValues;
import android.text.TextUtils;

import com.si.pillbox.PillBoxApp;
import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;
import com.si.pillbox.relation.CascadingDao;
import com.si.pillbox.relation.ToManyRelation;
import com.si.pillbox.relation.ToManyRelationHandler;
import com.si.pillbox.model.Dose;
import com.si.pillbox.model.Medicine;
import com.si.pillbox.util.AppInfo;
import com.si.pillbox.model2.DosageForm;
import com.si.pillbox.model2.StringPair;
import com.si.pillbox.functional.TextFormatter;

import java.io.File;
import java.util.List;
import java.util.Set;

public class DrugTable extends CascadingDao<Medicine> {

    DrugTable() {
        super(DatabaseManager.getInstance());
    }

    /**
     * Returns null for a null or empty name. \, % and _ inside the name are escaped, so LIKE
     * matches the name as a whole; it still ignores ASCII letter case. When several rows match,
     * whichever the set yields first is returned.
     */
    private Medicine findByName(String name) {
        Medicine drug = null;
        if (!TextUtils.isEmpty(name)) {
            // The backslash is escaped first, so the backslashes added for % and _ are not doubled
            // again. Example: 50%_off becomes 50\%\_off.
            String pattern = name.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
            // Binding a single backslash to ESCAPE makes it the escape character for the pattern
            // built above.
            Set<Medicine> drugs = query("name LIKE ? ESCAPE ?", new String[]{pattern, "\\"});
            if (drugs != null && drugs.size() != 0) drug = drugs.iterator().next();
        }
        return drug;
    }

    @Override
    public ContentValues toValues(Medicine entity) {
        return toContentValues(entity);
    }

    public ContentValues toContentValues(Medicine drug) {
        ContentValues values = super.toValues(drug);
        values.put("name", drug.getName());
        values.put("count", drug.getStock());
        values.put("unit", drug.getType().getCode());
        values.put("photo_name", drug.getNotes());
        return values;
    }

    @Override
    public Medicine readEntity(CursorReader reader) {
        return fromCursor(reader);
    }

    public Medicine fromCursor(CursorReader reader) {
        Medicine drug = super.readEntity(reader);
        drug.setStock(reader.getFloat("count"));
        drug.setName(reader.getString("name"));
        drug.setType(DosageForm.fromCode(reader.getInt("unit")));
        drug.setNotes(reader.getString("photo_name"));
        return drug;
    }

    private static final ToManyRelation<Medicine, Dose> dosesLink = new ToManyRelation<Medicine, Dose>() {
        @Override
        public BaseDao<Dose> getOtherDao() {
            return DatabaseManager.getInstance().getDosesTable();
        }

        @Override
        public void setOthers(Medicine drug, List<Dose> others) {
            drug.setDoses(others);
        }

        @Override
        public BaseDao<Medicine> getMeDao() {
            return DatabaseManager.getInstance().getDrugsTable();
        }

        @Override
        public String getColumnName() {
            return "drug_id";
        }
    };

    @Override
    public void init() {
        addHandler(new ToManyRelationHandler<Medicine, Dose>(dosesLink, ToManyRelationHandler.DeleteMode.CASCADE));
    }

    // A drug with an already stored name adds its stock to the stored one.
    public long insertOrMerge(Medicine medicine) {
        // The name is capitalized before the lookup, so the search uses the same form that is
        // stored.
        medicine.setName(TextFormatter.capitalize(medicine.getName()));
        Medicine existing = findByName(medicine.getName());
        long id;
        if (existing == null) {
            // super.insert is called because insert in this class routes back to this method.
            id = super.insert(medicine);
        } else {
            // Example: with a stored stock of 10 and an incoming stock of 5, the stored row is
            // updated to 15. On success the incoming object takes the stored id and the stock 15.
            // If the update fails, -1 is returned and existing holds 15 only in memory.
            existing.setStock(existing.getStock() + medicine.getStock());
            if (updateDrug(existing)) {
                medicine.setEntityId(existing.getEntityId());
                medicine.setStock(existing.getStock());
                id = existing.getEntityId();
            } else
                id = -1;
        }
        return id;
    }

    public Medicine createDrug() {
        return new Medicine();
    }

    @Override
    public boolean delete(Medicine entity) {
        return deleteWithPhoto(entity);
    }

    @Override
    public String tableName() {
        return "drugs";
    }

    @Override
    public boolean update(Medicine entity) {
        return updateDrug(entity);
    }

    public boolean updateDrug(Medicine medicine) {
        medicine.setName(TextFormatter.capitalize(medicine.getName()));
        return super.update(medicine);
    }

    @Override
    public long insert(Medicine entity) {
        return insertOrMerge(entity);
    }

    private List<StringPair> columns;

    @Override
    public List<StringPair> columns() {
        // Built once, on the first call. The text unique type on name makes the database reject a
        // second row with an equal name.
        if (columns == null) {
            columns = super.columns();
            columns.add(new StringPair("name", " text unique"));
            columns.add(new StringPair("count", " real"));
            columns.add(new StringPair("unit", " integer"));
            columns.add(new StringPair("photo_name", " text"));
        }
        return columns;
    }

    public boolean deleteWithPhoto(Medicine drug) {
        // The file path is built before the row is deleted, from the pictures directory with the
        // notes value as the file name.
        File photoFile = null;
        if (!TextUtils.isEmpty(drug.getNotes()))
            photoFile = new File(AppInfo.getPicturesDir(PillBoxApp.getAppContext()), drug.getNotes());
        boolean retVal = false;
        if (super.delete(drug)) {
            // The file is removed only after the row delete succeeds. The file delete's own result
            // does not change the return value.
            if (photoFile != null && photoFile.exists()) photoFile.delete();
            retVal = true;
        }
        return retVal;
    }


    @Override
    public Medicine newEntity() {
        return createDrug();
    }
}
