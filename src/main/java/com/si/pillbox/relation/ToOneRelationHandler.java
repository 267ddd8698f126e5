/*
 * Stores a to-one link as a foreign-key column in the owner's own row. On write it puts the
 * referenced entity's id into the ContentValues. On read it takes the id from that column, looks
 * the Other up through its DAO and sets it on the owner. Changes reported by the Other DAO clear
 * the caches of both DAOs.
 */
package com.si.pillbox.relation;

import android.content.ContentValues;
import android.util.Log;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;

public class ToOneRelationHandler<Me extends Entity, Other extends Entity> implements RelationHandler {
    private static final String TAG = ToOneRelationHandler.class.getSimpleName();

    private ToOneRelation<Me, Other> relation;

    private BaseDao.ChangeListener<Other> listener = new BaseDao.ChangeListener<Other>() {
        @Override
        public void onChange(BaseDao.Action action, Other entity) {
            relation.getMeDao().clearCache();
            relation.getOtherDao().clearCache();
        }
    };

    public ToOneRelationHandler(ToOneRelation<Me, Other> relation) {
        this.relation = relation;
        this.relation.getOtherDao().addListener(listener);
    }

    public void onLoad(Me main) { }

    public void putValues(Me main, ContentValues values) {
        // A null Other leaves the column out of values; an Other without an id is only logged, so
        // its column is left out too.
        Other other = relation.getOther(main);
        if (other != null && other.hasId()) {
            values.put(relation.getColumnName(), other.getEntityId());
        }

        if (other != null && !other.hasId()) {
            Log.e(TAG, "No id! Save the referenced entity before!");
        }
    }

    public void readValues(Me main, CursorReader r) {
        BaseDao<Other> otherDao = relation.getOtherDao();
        if (otherDao.open()) {
            // Whatever findById returns is set as is, even when no row matches the id; if open()
            // fails, Other is not set at all.
            Other other = otherDao.findById(r.getLong(relation.getColumnName()));
            relation.setOther(main, other);
            otherDao.close();
        }
    }

    @Override
    public void putValues(Object main, ContentValues values) {
        putValues((Me) main, values);
    }

    @Override
    public void readValues(Object main, CursorReader r) {
        readValues((Me) main, r);
    }

    /**
     * Both onSave and onDelete end in methods that always return true, so this handler never
     * blocks a save or delete.
     */
    @Override
    public boolean onSave(Object main) {
        return onSave((Me) main);
    }

    public boolean onSave(Me main) {
        return true;
    }

    @Override
    public boolean onDelete(Object main) {
        return onDelete((Me) main);
    }

    public boolean onDelete(Me main) {
        return true;
    }

    /**
     * The load step does nothing here, because readValues sets Other right after.
     */
    @Override
    public void onLoad(Object main) {
        onLoad((Me) main);
    }

}
