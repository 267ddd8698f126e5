package com.si.pillbox.relation;

import android.content.ContentValues;

import com.si.pillbox.db.CursorReader;

/**
 * Hooks that CascadingDao runs for each handler when it reads or writes a Me row.
 */
public interface RelationHandler<T> {
    /**
     * Called after onLoad for the same entity and row.
     */
    void readValues(T main, CursorReader r);
    void putValues(T main, ContentValues values);

    void onLoad(T main);
    boolean onSave(T main);
    boolean onDelete(T main);
}
