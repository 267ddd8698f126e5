/*
 * Adapts a DialogFactory.ConfirmCallback into a dialog button listener: create wraps the callback,
 * and each click calls onConfirm, whichever dialog or button fired it.
 */
package com.si.pillbox.dialog;

import android.content.DialogInterface;

final class BackupClickListener implements DialogInterface.OnClickListener {
    private final DialogFactory.ConfirmCallback callback;
    private BackupClickListener(DialogFactory.ConfirmCallback callback) {
        this.callback = callback;
    }
    public static DialogInterface.OnClickListener create(DialogFactory.ConfirmCallback callback) {
        return new BackupClickListener(callback);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.onConfirm();
    }

}
