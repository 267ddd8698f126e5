/*
 * Loads the Other rows whose column holds the owner's id and can delete them together with the
 * owner. On load those rows become the owner's list. Saving does nothing, since the link lives on
 * Other's side. On delete, DeleteMode decides whether the dependents are removed. Changes reported
 * by the Other DAO clear the caches of both DAOs.
 */
package com.si.pillbox.relation;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ToManyRelationHandler<Me extends Entity, Other extends Entity> implements RelationHandler {
    /**
     * With NONE, dependents are left in place when the owner is deleted; with CASCADE, they are
     * deleted through the Other DAO.
     */
    public static enum DeleteMode {
        NONE,
        CASCADE
    }

    private static final String TAG = ToManyRelationHandler.class.getSimpleName();

    private ToManyRelation<Me, Other> relation;
    private DeleteMode deleteMode;

    private BaseDao.ChangeListener<Other> listener = new BaseDao.ChangeListener<Other>() {
        @Override
        public void onChange(BaseDao.Action action, Other entity) {
            relation.getMeDao().clearCache();
            relation.getOtherDao().clearCache();
        }
    };

    public ToManyRelationHandler(ToManyRelation<Me, Other> relation, DeleteMode deleteMode) {
        init(relation, deleteMode);
    }

    private void init(ToManyRelation<Me, Other> relation, DeleteMode deleteMode) {
        this.relation = relation;
        this.deleteMode = deleteMode;
        this.relation.getOtherDao().addListener(listener);
    }


    private boolean deleteDependents(Me main) {
        BaseDao<Other> otherDao = relation.getOtherDao();
        try {
            if (otherDao.open()) {
                Set<Other> others = otherDao.queryByColumn(relation.getColumnName(), main.getEntityId());

                // A null query result counts as failure, while an empty set succeeds with nothing
                // deleted.
                if (others == null) {
                    return false;
                }

                for (Other e : others) {
                    // Stops at the first failed delete, and rows already removed stay removed.
                    if (!otherDao.delete(e)) {
                        return false;
                    }
                }

                return true;
            }
        } finally {
            otherDao.close();
        }
        return false;
    }

    public void loadDependents(Me main) {
        BaseDao<Other> otherDao = relation.getOtherDao();
        if (otherDao.open()) {
            Set<Other> others = otherDao.queryByColumn(relation.getColumnName(), main.getEntityId());

            // The DAO is closed right after the query, before the list is handed to the relation.
            otherDao.close();

            // On a null result setOthers is not called, so main keeps its previous list.
            if (others != null) {
                List l = new ArrayList<>(others);
                relation.setOthers(main, l);
            }
        }
    }

    /**
     * These are empty because the link column is in Other's table, not in Me's row.
     */
    public void putValues(Me main, ContentValues values) { }

    public void readValues(Me main, CursorReader r) { }

    @Override
    public void putValues(Object main, ContentValues values) {
        putValues((Me) main, values);
    }

    @Override
    public void readValues(Object main, CursorReader r) {
        readValues((Me) main, r);
    }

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
        // Since && binds tighter than ||, NONE returns true without any query, CASCADE returns the
        // result of deleteDependents, and a null mode returns false.
        return deleteMode == DeleteMode.NONE || deleteMode == DeleteMode.CASCADE && deleteDependents(main);
    }

    @Override
    public void onLoad(Object main) {
        loadDependents((Me) main);
    }
}
