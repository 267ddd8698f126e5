/*
 * Dialog listener whose every click sends the analytics "pressed cancel" event through
 * DialogFactory.logCancel for the activity passed to create, whichever button fired.
 */
package com.si.pillbox.dialog;

import android.app.Activity;
import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private DismissClickListener(Activity activity) {
        this.activity = activity;
    }
    public static DialogInterface.OnClickListener create(Activity activity) {
        return new DismissClickListener(activity);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogFactory.logCancel(activity);
    }
}
