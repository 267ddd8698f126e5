/*
 * Runs ListTask's query and then, on success and only when a comparator is set, sorts the result
 * list in place; without one the order is whatever the query's set gave.
 */
package com.si.pillbox.async.task;

import com.si.pillbox.db.Entity;

import java.util.Collections;
import java.util.Comparator;

public class SortedListTask<T extends Entity> extends ListTask<T> {

    private static final String TAG = SortedListTask.class.getSimpleName();

    private Comparator<T> comparator;

    @Override
    public int work(Object parameter) {
        int result = super.work(parameter);
        if (result == 10002) {
            if (comparator != null) {
                // getResults returns the stored list itself, so this sort changes what later
                // callers receive.
                Collections.sort(getResults(), comparator);
            }
        }
        return result;
    }

    public void setComparator(Comparator<T> comparator) {
        this.comparator = comparator;
    }

}
