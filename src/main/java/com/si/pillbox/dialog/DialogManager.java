/*
 * Holds at most one dialog in the shared INSTANCE, so showing a new one first dismisses and
 * forgets the previous one. dismissCurrent dismisses and clears the reference. hideCurrent only
 * dismisses, so showCurrent can show the same dialog again.
 */
package com.si.pillbox.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.si.pillbox.R;

public class DialogManager {
    private Dialog dialog;
    public static final DialogManager INSTANCE = new DialogManager();

    private static final String TAG = DialogManager.class.getSimpleName();

    private void showDialog(Dialog dlg, View anchor) {
        if (dialog != null) {
            dismissCurrent();
        }
        dialog = dlg;
        if (anchor != null) {
            // When an anchor view is given, AlarmScheduler.showKeyboard receives the dialog and
            // anchor before show.
            AlarmScheduler.showKeyboard(dialog, anchor);
        }
        dialog.show();
    }

    public void showCurrent() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void showDialogWithCancel(Dialog dialog, View anchor) {
        showDialog(dialog, anchor);
        // Set after showDialog, this replaces any cancel listener the dialog already had.
        this.dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissCurrent();
            }
        });
        // For an AlertDialog with a non-empty negative button, that button gets the cancel string
        // and a click that clears the manager's reference.
        if ((this.dialog instanceof AlertDialog) && !TextUtils.isEmpty(((AlertDialog) this.dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText())) {
            ((AlertDialog) this.dialog).setButton(DialogInterface.BUTTON_NEGATIVE, this.dialog.getContext().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismissCurrent();
                }
            });
        }
    }

    public void showCustomDialog(CustomDialog cd, View anchor) {
        showDialog(cd, anchor);
    }

    public void hideCurrent() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void dismissCurrent() {
        if(dialog != null) {
            // Exceptions from dismiss are printed, and the reference is still cleared afterwards.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            dialog = null;
        }
    }

}
