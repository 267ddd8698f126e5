// Stand-in for de.mrapp.android.preference.ListPreference (AndroidMaterialPreferences, not to be
// had here): the framework ListPreference, whose dialog is prepared through onPrepareDialog and
// whose chosen index (selectedIndex) is stored when the dialog closes with a positive result.
package de.mrapp.android.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import de.mrapp.android.dialog.MaterialDialog;

public class ListPreference extends android.preference.ListPreference {

    protected int selectedIndex = -1;

    public ListPreference(Context context) {
        super(context);
    }

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        selectedIndex = findIndexOfValue(getValue());
        onPrepareDialog(new MaterialDialog.Builder(builder));
    }

    /**
     * By default a tap on an item chooses it and closes the dialog.
     */
    protected void onPrepareDialog(MaterialDialog.Builder builder) {
        builder.setSingleChoiceItems(getEntries(), selectedIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedIndex = which;
                ListPreference.this.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                dialog.dismiss();
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] values = getEntryValues();
        if (positiveResult && selectedIndex >= 0 && values != null && selectedIndex < values.length) {
            String value = values[selectedIndex].toString();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
}
