/*
 * Extends a base DAO so that each write, read and delete of an entity also runs the registered
 * relation handlers, in the order they were added. BaseDao handles the entity's own row first. The
 * handlers then add columns to the ContentValues, attach related objects to the loaded entity, or
 * save and delete linked rows. Saving and deleting stop at the first handler that returns false.
 */
package com.si.pillbox.relation;

import android.content.ContentValues;

import com.si.pillbox.db.BaseDao;
import com.si.pillbox.db.CursorReader;
import com.si.pillbox.db.DatabaseManager;
import com.si.pillbox.db.Entity;

import java.util.ArrayList;
import java.util.List;

public abstract class CascadingDao<T extends Entity> extends BaseDao<T> {

    /**
     * Subclasses fill this through addHandler, and every loop below follows that registration
     * order.
     */
    private List<RelationHandler<T>> handlers = new ArrayList<>();

    public CascadingDao(DatabaseManager manager) {
        super(manager);
    }

    private void putValues(T main, ContentValues values) {
        for (RelationHandler<T> handler : handlers) {
            handler.putValues(main, values);
        }
    }

    /**
     * onLoad runs before readValues, so each handler has loaded its related entities before reading
     * the row.
     */
    private void readValues(T main, CursorReader r) {
        for (RelationHandler<T> handler : handlers) {
            handler.onLoad(main);
            handler.readValues(main, r);
        }
    }

    private boolean deleteRelations(T main) {
        for (RelationHandler<T> handler : handlers) {
            if (!handler.onDelete(main)) {
                return false;
            }
        }
        return true;
    }

    private boolean saveRelations(T main) {
        for (RelationHandler<T> handler : handlers) {
            if (!handler.onSave(main)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ContentValues toValues(T main) {
        ContentValues result = super.toValues(main);
        putValues(main, result);
        return result;
    }

    protected final void addHandler(RelationHandler<T> handler) {
        handlers.add(handler);
    }

    @Override
    public T readEntity(CursorReader r) {
        T main = super.readEntity(r);
        readValues(main, r);
        return main;
    }

    @Override
    public boolean delete(T main) {
        // The && short-circuits, so relations are removed only after the row delete succeeds.
        return super.delete(main) && deleteRelations(main);
    }

    @Override
    public boolean update(T main) {
        return super.update(main) && saveRelations(main);
    }

    @Override
    public long insert(T main) {
        // Relations are saved only after the row insert, since ManyToManyRelationHandler.onSave
        // refuses a main entity that has no id yet.
        long result = super.insert(main);
        // On both failure paths the id on main is cleared and -1 is returned, matching a failed
        // row insert.
        if (result == -1) {
            main.clearId();
            return -1;
        }

        if (!saveRelations(main)) {
            main.clearId();
            return -1;
        }

        return result;
    }
}
