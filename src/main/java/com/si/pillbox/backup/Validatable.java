/*
 * Reports validity, is told when validation is done, and defines a change callback.
 */
package com.si.pillbox.backup;

public interface Validatable {
    public boolean isValid();

    public void onValidated();

    public static interface OnChangeListener {
        void onEventsChanged();
    }
}
