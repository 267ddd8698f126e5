/*
 * Callback contract: a status code plus free data, one entity, or a list.
 */
package com.si.pillbox.course.base;

import java.util.List;

public interface Listener<T> {

    interface Callback<T> {
        void onResult(int status, Object data);
        void onItem(int status, T entity, Object data);
        void onList(int status, List<T> entities, Object data);
    }
}
