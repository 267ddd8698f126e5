/*
 * Turns a click on its view into BackupFiles.openFilePicker, passing along the BackupFragment this
 * listener was created with.
 */
package com.si.pillbox.backup;

import android.view.View;

import com.si.pillbox.backup2.BackupFiles;

final class RestoreClickListener implements View.OnClickListener {

    private final BackupFragment fragment;

    private RestoreClickListener(BackupFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Each call returns a new listener bound to the given fragment.
     */
    public static View.OnClickListener create(BackupFragment fragment) {
        return new RestoreClickListener(fragment);
    }

    @Override
    public void onClick(View view) {
        BackupFiles.openFilePicker(fragment);
    }

}
