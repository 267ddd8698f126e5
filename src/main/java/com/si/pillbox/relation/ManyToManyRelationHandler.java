/*
 * Keeps a many-to-many link in step with its owner by reading, diffing and rewriting the join rows
 * whose relation column holds the owner's id. On load it queries the join rows, resolves each one
 * to an Other by id and sets the list on Me. On save it compares those rows with the current list
 * and inserts or deletes only the difference. On delete it removes the owner's join rows. Any
 * change reported by the Other DAO clears the caches of all three DAOs.
 */
package com.si.pillbox.relation;

import android.content.ContentValues;
import android.util.Log;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.Entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ManyToManyRelationHandler<Me extends Entity, Medium extends Entity, Other extends Entity> implements RelationHandler {
    private static final String TAG = ManyToManyRelationHandler.class.getSimpleName();

    private ManyToManyRelation<Me, Medium, Other> relation;

    /**
     * Cached Me entities carry Other lists built at load time, so any Other change, whatever its
     * action, drops the caches of all three DAOs.
     */
    private BaseDao.ChangeListener<Other> listener = new BaseDao.ChangeListener<Other>() {
        @Override
        public void onChange(BaseDao.Action action, Other entity) {
            relation.getMeDao().clearCache();
            relation.getMediumDao().clearCache();
            relation.getOtherDao().clearCache();
        }
    };

    public ManyToManyRelationHandler(ManyToManyRelation<Me, Medium, Other> relation) {
        this.relation = relation;
        this.relation.getOtherDao().addListener(listener);
    }

    private Set<Long> otherIds(List<Other> others) {
        Set<Long> ids = new HashSet<>();
        if (others != null) {
            for (Other e : others) {
                ids.add(e.getEntityId());
            }
        }
        return ids;
    }

    private Set<Long> linkedOtherIds(Set<Medium> mediums) {
        Set<Long> ids = new HashSet<>();
        for (Medium m : mediums) {
            ids.add(relation.getOtherId(m));
        }
        return ids;
    }

    private boolean allOthersSaved(List<Other> others) {
        if (others != null) {
            for (Other e : others) {
                if (!e.hasId()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * No column in Me's own row stores this link, so nothing is written or read here; onLoad fills
     * the list instead.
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

    public boolean onDelete(Me main) {
        BaseDao<Medium> mediumDao = relation.getMediumDao();
        boolean result = false;
        if (mediumDao.open()) {
            // A null query result returns false; otherwise each matching join row is deleted and
            // the result is true, regardless of the individual delete results.
            Set<Medium> mediums = mediumDao.queryByColumn(relation.getColumnName(), main.getEntityId());

            if (mediums == null) {
                mediumDao.close();
            } else {
                for (Medium m : mediums) {
                    mediumDao.delete(m);
                }
                mediumDao.close();
                result = true;
            }
        }
        return result;
    }

    @Override
    public boolean onSave(Object main) {
        return onSave((Me) main);
    }

    public boolean onSave(Me main) {
        BaseDao<Medium> mediumDao = relation.getMediumDao();
        BaseDao<Other> otherDao = relation.getOtherDao();

        // A null list counts as empty, so saving with no others removes every existing link.
        List<Other> others = relation.getOthers(main);
        if (others == null) {
            others = new ArrayList<>();
        }

        // Both checks run before any DAO is opened, because new join rows need the entity ids of
        // main and of every Other.
        if (!allOthersSaved(others)) {
            Log.e(TAG, "Some OtherEntities hasn't been added to DB! Do it before saving a course!");
            return false;
        }

        if (!main.hasId()) {
            Log.e(TAG, "MeEntity must be saved to DB before!");
            return false;
        }

        try {
            if (mediumDao.open() && otherDao.open()) {
                Set<Medium> mediums = mediumDao.queryByColumn(relation.getColumnName(), main.getEntityId());
                Map<Long, Medium> otherIdToMedium = new HashMap<>();
                // One Medium is kept per other id; if two join rows name the same other, the one
                // iterated last wins.
                for (Medium e : mediums) {
                    otherIdToMedium.put(relation.getOtherId(e), e);
                }

                Set<Long> linkedOtherIds = linkedOtherIds(mediums);
                Set<Long> otherIds = otherIds(others);

                // Example: list ids {1,2,3} and linked ids {2,3,4} give toCreate {1} and toDelete
                // {4}, while the rows for 2 and 3 are left untouched.
                Set<Long> toCreate = new HashSet<>(otherIds);
                Set<Long> toDelete = new HashSet<>(linkedOtherIds);
                toCreate.removeAll(linkedOtherIds); // R = A \ B
                toDelete.removeAll(otherIds); // R = A \ B

                // Returns at the first failing insert or delete, and links changed before that
                // stay changed.
                for (Long otherId : toCreate) {
                    if (mediumDao.insert(relation.createMedium(main.getEntityId(), otherId)) == -1) {
                        return false;
                    }
                }

                for (Long otherId : toDelete) {
                    if (!mediumDao.delete(otherIdToMedium.get(otherId))) {
                        return false;
                    }
                }
                return true;
            }
        } finally {
            mediumDao.close();
            otherDao.close();
        }
        return false;
    }

    @Override
    public boolean onDelete(Object main) {
        return onDelete((Me) main);
    }

    public void onLoad(Me main) {
        BaseDao<Medium> mediumDao = relation.getMediumDao();
        BaseDao<Other> otherDao = relation.getOtherDao();

        try {
            if (mediumDao.open() && otherDao.open()) {
                Set<Medium> mediums = mediumDao.queryByColumn(relation.getColumnName(), main.getEntityId());
                List<Other> others = new ArrayList<>();

                // A join row whose Other is not found by id is skipped, so the list can be shorter
                // than the number of links.
                for (Medium m : mediums) {
                    Other e = otherDao.findById(relation.getOtherId(m));
                    if (e != null) {
                        others.add(e);
                    }
                }

                // This is reached only when both DAOs opened; otherwise main's list is left as it
                // was.
                relation.setOthers(main, others);
            }
        } finally {
            mediumDao.close();
            otherDao.close();
        }
    }

    @Override
    public void onLoad(Object main) {
        onLoad((Me) main);
    }
}
