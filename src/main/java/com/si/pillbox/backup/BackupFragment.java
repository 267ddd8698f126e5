package com.si.pillbox.backup;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.backup2.BackupFiles;
import com.si.pillbox.callback.BackupManager;
import com.si.pillbox.callback.CourseListener;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.util.PermissionHelper;

import java.util.List;

/**
 * Restores and backups PillBox data, such as medicines contained in compartments.
 */
public class BackupFragment extends Fragment implements Validatable, Labeled, Listener.Callback<String>, CourseListener {

    public static final String TAG = BackupFragment.class.getSimpleName();
    private View rootView;
    private BackupManager backupManager;
    private RadioGroup typeGroup;
    private ProgressDialog progressDialog;
    private String pendingBackup;
    private Object pendingCookie;

    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    /**
     * An empty or null path from writeBackupFile is reported through onResult with code 34 and the
     * cookie. The pending backup and cookie are cleared either way.
     */
    private void processFile(String backup, Object cookie) {
        String bkPath = BackupFiles.writeBackupFile(backup, getActivity());
        if (TextUtils.isEmpty(bkPath))
            onResult(34, cookie);
        else
            BackupFiles.showBackupSavedSnackbar(getActivity(), rootView, bkPath);
        pendingBackup = null;
        pendingCookie = null;
    }

    /**
     * Executed when the backup button is clicked. Starts a full or a medicines-only backup
     * depending on the chosen type.
     */
    final void startBackupExport() {
        // With no selection a toast is shown and nothing starts.
        switch (typeGroup.getCheckedRadioButtonId()) {
            case R.id.btn_full:
                backupManager.setFullBackup(true);
                break;
            case R.id.btn_medicines:
                backupManager.setFullBackup(false);
                break;
            default:
                showToast(getString(R.string.err_choose_type));
                break;
        }
    }

    @Override
    public void onResult(int statusCode, Object cookie) {
        Log.d(TAG, "onError: " + statusCode);
        // cookie must be a non-null String: switching on null throws NullPointerException, and
        // other types throw ClassCastException. Unknown cookies show nothing, and statusCode is
        // only logged.
        switch ((String) cookie) {
            case "full":
                showToast(getString(R.string.err_backup_full));
                break;
            case "drugs":
                showToast(getString(R.string.err_backup_drugs));
                break;
            case "restore":
                showToast(getString(R.string.err_on_backup_load));
                break;
            case "restore_ok":
                showToast(getString(R.string.toast_backup_restored));
                break;
        }
    }

    @Override
    public void onItem(int statusCode, String item, Object cookie) {
        Log.d(TAG, "onSuccess: " + item);
            // A true result writes the file at once. Otherwise the backup and cookie wait for
            // onRequestPermissionsResult.
            if (PermissionHelper.requestFragmentPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 35))
                processFile(item, cookie);
            else {
                pendingBackup = item;
                pendingCookie = cookie;
            }
    }

    @Override
    public void onList(int statusCode, List<String> list, Object cookie) {

    }

    @Override
    public String getTitle() {
        return TAG;
    }

    @Override
    public void onValidated() {

    }

    @Override
    public void onStatus(int total) {
        progressDialog.setMax(total);
        progressDialog.show();
    }

    @Override
    public void onProgress(int progress) {
        progressDialog.setSecondaryProgress(progress);
    }

    @Override
    public boolean isValid() {
        // Always reports invalid.
        return false;
    }

    @Override
    public void onFinished() {
        progressDialog.dismiss();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent result) {
        super.onActivityResult(reqCode, resCode, result);
        switch (reqCode) {
            // Only a successful pick is read, and a cancelled one changes nothing. The file
            // contents go to restore as a string.
            case 15:
                if (resCode == Activity.RESULT_OK) {
                    Uri uri = result.getData();
                    String json = BackupFiles.readFileContents(getActivity(), uri);
                    backupManager.restore(json);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_backup, container, false);
        // A new manager is made for each created view. Its callback and listener are set before
        // the buttons can trigger it.
        backupManager = new BackupManager();
        backupManager.setCallback(this);
        backupManager.setListener(this);
        /*
        Bind with the views
         */
        rootView.findViewById(R.id.button_backup).setOnClickListener(BackupClickListener.create(this));
        rootView.findViewById(R.id.buttonn_restore_backup).setOnClickListener(RestoreClickListener.create(this));
        typeGroup = (RadioGroup) rootView.findViewById(R.id.radio_group);
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage(getString(R.string.label_loading));
        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int results[]) {
        Log.e(TAG, "ReqCode:" + reqCode + "_permissions:" + permissions + "_results:" + results);
        // On denial the failure goes through onResult with the pending cookie before both pending
        // fields are cleared.
        if (PermissionHelper.allGranted(results))
            processFile(pendingBackup, pendingCookie);
        else {
            onResult(34, pendingCookie);
            pendingBackup = null;
            pendingCookie = null;
        }
    }

}
