/*
 * Runs backup and restore. When it is created it shows either a backup dialog for premium users or
 * a premium upsell dialog, through a DialogManager that hides the dialog on pause and shows it
 * again on resume. A BackupManager presenter reports back to this activity as both Callback and
 * CourseListener. onStatus and onProgress drive a progress dialog, onResult shows an error toast
 * chosen by job key, and onFinished announces the restore and restarts MainActivity.
 * restoreFromIntent reads the file at the intent's data URI and hands its contents to the
 * presenter.
 */
package com.si.pillbox.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.callback.BackupManager;
import com.si.pillbox.callback.CourseListener;
import com.si.pillbox.course.base.Listener;
import com.si.pillbox.backup2.BackupFiles;
import com.si.pillbox.dialog.DialogFactory;
import com.si.pillbox.dialog.DialogManager;

import java.util.List;

public class BackupActivity extends android.support.v7.app.AppCompatActivity implements Listener.Callback<String>, CourseListener {

  private static final String TAG = BackupActivity.class.getSimpleName();

  private BackupManager presenter;
  private ProgressDialog progressDialog;

  private DialogManager lifecycleHelper;

  private void showToast(String text) {
    Toast.makeText(BackupActivity.this, text, Toast.LENGTH_SHORT).show();
  }

  /**
   * Does nothing when the launching intent has no data URI. presenter must already exist, which
   * onCreate ensures.
   */
  final void restoreFromIntent() {
    Uri intentData = getIntent().getData();
    if (intentData != null) {
      presenter.restore(BackupFiles.readFileContents(this, intentData));
    }
  }

  @Override
  public void onResult(int status, Object job) {
    Log.d(TAG, "onError: " + status);
    // The job is expected to be a String key; keys other than "full" and "drugs" show nothing.
    switch ((String) job) {
      case "full":
        showToast(getString(R.string.err_backup_full));
        break;
      case "drugs":
        showToast(getString(R.string.err_backup_drugs));
        break;
    }
  }

  @Override
  public void onItem(int status, String data, Object job) {
    Log.d(TAG, "onSuccess: " + data);
  }

  @Override
  public void onList(int status, List<String> entities, Object job) {
  }

  @Override
  public void onStatus(int total) {
    // The total becomes the dialog's maximum, and the dialog is shown on every call.
    progressDialog.setMax(total);
    progressDialog.show();
  }

  @Override
  public void onProgress(int position) {
    // The position is shown as secondary progress on the progress dialog.
    progressDialog.setSecondaryProgress(position);
  }

  /**
   * The activity finishes itself before starting MainActivity, so the app continues from the main
   * screen once the restore is done.
   */
  @Override
  public void onFinished() {
    progressDialog.dismiss();
    Toast.makeText(BackupActivity.this, R.string.toast_backup_restored, Toast.LENGTH_LONG).show();

    finish();
    startActivity(new Intent(BackupActivity.this, MainActivity.class));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_backup);

    presenter = new BackupManager();
    presenter.setListener(this);
    presenter.setCallback(this);

    progressDialog = new ProgressDialog(this);

    lifecycleHelper = new DialogManager();

    // Premium status decides which dialog is shown. Either way it is passed to the DialogManager
    // with a null second argument.
    if (BillingManager.getInstance().isPremium()) {
      lifecycleHelper.showDialogWithCancel(DialogFactory.createBackupDialog(this, lifecycleHelper, BackupListener.create(this)), null);
    } else {
      lifecycleHelper.showDialogWithCancel(DialogFactory.createPremiumDialog(this, lifecycleHelper, R.string.need_premium_for_backup), null);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    lifecycleHelper.hideCurrent();
  }

  @Override
  protected void onResume() {
    super.onResume();
    lifecycleHelper.showCurrent();
  }
}
