/*
 * Holds at most one Listener callback and forwards result, item and list notices to it. Each
 * notify method does nothing while no callback is set, so a presenter can report after its view
 * has detached.
 */
package com.si.pillbox.course.base;

import java.util.List;

public abstract class AbstractPresenter<T> implements Listener<T> {

    private Listener.Callback<T> callback;

    public final void notifyResult(int status, Object data) {
        if (callback != null) {
            callback.onResult(status, data);
        }
    }

    public final void notifyItem(int status, T object, Object data) {
        if (callback != null) {
            callback.onItem(status, object, data);
        }
    }

    protected final void notifyList(int status, List<T> objects, Object data) {
        if (callback != null) {
            callback.onList(status, objects, data);
        }
    }

    public void setCallback(Listener.Callback<T> callback) {
        this.callback = callback;
    }

    /**
     * After clear, later task results are dropped silently.
     */
    public void clear() {
        this.callback = null;
    }

    protected final Listener.Callback<T> getCallback() {
        return callback;
    }
}
