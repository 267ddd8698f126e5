/*
 * Dialog button listener that sends the analytics "pressed cancel" event for the activity given to
 * create on every click, whichever button or dialog fired it.
 */
package com.si.pillbox.dialog;

import android.app.Activity;
import android.content.DialogInterface;

final class CreateClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private CreateClickListener(Activity activity) {
        this.activity = activity;
    }
    public static DialogInterface.OnClickListener create(Activity activity) {
        return new CreateClickListener(activity);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogFactory.logCancel(activity);
    }
}
