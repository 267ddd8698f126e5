/*
 * Turns a click on its view into a call to startBackupExport on the BackupFragment it was created
 * with.
 */
package com.si.pillbox.backup;

import android.view.View;

final class BackupClickListener implements View.OnClickListener {

    private final BackupFragment fragment;

    private BackupClickListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each call returns a new listener; the constructor stays private.
     */
    public static View.OnClickListener create(BackupFragment fragment) {
        return new BackupClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        fragment.startBackupExport();
    }

}
