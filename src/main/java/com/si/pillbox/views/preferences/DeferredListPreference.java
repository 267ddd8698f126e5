/*
 * Extends a list preference so that tapping an item takes effect at once: the item's index becomes
 * the selection, and the preference handles it as a positive-button click. An optional external
 * listener is told the tapped index, and a selection listener is called each time the dialog
 * closes.
 */
package com.si.pillbox.views.preferences;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import com.si.pillbox.R;

import de.mrapp.android.dialog.MaterialDialog;
import de.mrapp.android.preference.ListPreference;

public class DeferredListPreference extends ListPreference {
    private DialogInterface.OnClickListener externalClickListener;
    private SelectionListener changeListener;

    public DeferredListPreference(Context context) {
        super(context);
        initButtons();
    }

    public DeferredListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        initButtons();
    }

    private void initButtons() {
        setPositiveButtonText(R.string.ok);
    }

    private DialogInterface.OnClickListener createClickListener() {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // selectedIndex is the inherited selection field; setting it before the positive
                // click makes that click act on the tapped item.
                selectedIndex = which;
                DeferredListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                // The external listener gets null as its dialog argument, so it can rely only on
                // the index.
                if (externalClickListener != null) {
                    externalClickListener.onClick(null, which);
                }
            }
        };
    }

    public void setExternalClickListener(DialogInterface.OnClickListener externalClickListener) {
        this.externalClickListener = externalClickListener;
    }

    public void setChangeListener(SelectionListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    protected void onPrepareDialog(MaterialDialog.Builder builder) {
        super.onPrepareDialog(builder);
        // Runs after super, so the items, preselected at selectedIndex, carry this class's click
        // listener.
        builder.setSingleChoiceItems(getEntries(), selectedIndex, createClickListener());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (changeListener != null) {
            // Fires on every call, whatever positiveResult is.
            changeListener.onSelectionChanged();
        }
    }

    public interface SelectionListener {
        public void onSelectionChanged();
    }
}
