/*
 * Dialog confirmation callback: confirming calls restoreFromIntent on the BackupActivity passed to
 * create, which is the only way to build one.
 */
package com.si.pillbox.activities;

import com.si.pillbox.dialog.DialogFactory;

final class BackupListener
  implements DialogFactory.ConfirmCallback
{
  private final BackupActivity activity;
  
  private BackupListener(BackupActivity activity)
  {
    this.activity = activity;
  }
  
  public static DialogFactory.ConfirmCallback create(BackupActivity activity)
  {
    return new BackupListener(activity);
  }
  
  @Override
  public void onConfirm()
  {
    this.activity.restoreFromIntent();
  }
}
