// Stand-in for de.mrapp.android.dialog.MaterialDialog (AndroidMaterialDialog, not to be had
// here): only its Builder, which hands on to the framework AlertDialog.Builder it wraps.
package de.mrapp.android.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class MaterialDialog {

    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(AlertDialog.Builder builder) {
            this.builder = builder;
        }

        public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem, DialogInterface.OnClickListener listener) {
            builder.setSingleChoiceItems(items, checkedItem, listener);
            return this;
        }
    }
}
