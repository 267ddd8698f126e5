/*
 * Builds the app's preset CustomDialog instances, each tied to the given DialogManager, and holds
 * the analytics call that the cancel listeners share. Each of the three dialogs closes on the ok
 * (1) or no (2) button but not on ignore (4).
 */
package com.si.pillbox.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.si.pillbox.AdUtils.AdvertisedApp;
import com.si.pillbox.R;
import com.si.pillbox.util.AnalyticsHelper;

public class DialogFactory {
    public static interface ConfirmCallback {
        void onConfirm();
    }
    public static CustomDialog createPremiumDialog(Activity activity, DialogManager manager, int stringId) {
        // No logs a cancel, ok starts a purchase, and a back-press cancel also logs a cancel
        // through the cancel listener.
        return new CustomDialog(activity, manager)
                .setDismissFlags(1 | 2)
                .setTitleText(R.string.title_need_premium)
                .setMessage(stringId)
                .setButton(2, R.string.dismiss, CreateClickListener.create(activity))
                .setButton(1, R.string.purchase, PurchaseClickListener.create(activity))
                .setCancelListener(DismissClickListener.create(activity));
    }
    public static CustomDialog createAdDialog(Activity activity, DialogManager manager, AdvertisedApp adApp) {
        View v = View.inflate(activity, R.layout.dialog_advertising, null);
        ((ImageView)v.findViewById(R.id.icon)).setImageResource(adApp.getIconRes());
        ((TextView)v.findViewById(R.id.txt_title)).setText(adApp.getTitleRes());
        // Title id 0 hides the title view. No buttons are set here, so unless some are added it
        // closes only by cancel or through the manager.
        return new CustomDialog(activity, manager).setTitleText(0)
                .setDismissFlags(1 | 2)
                .setCustomMessageView(v);
    }
    public static CustomDialog createBackupDialog(Activity activity, DialogManager manager, ConfirmCallback callback) {
        // Ok runs the callback. Cancel has a null listener, but flag 2 still makes it close the
        // dialog.
        return new CustomDialog(activity, manager)
                .setDismissFlags(1 | 2)
                .setTitleText(R.string.title_backup_type)
                .setMessage(R.string.message_restore_Data)
                .setButton(1, R.string.ok, BackupClickListener.create(callback))
                .setButton(2, R.string.cancel, null);
    }
    static void logCancel(Activity activity) {
        AnalyticsHelper.sendEvent(activity, "purchasing", "pressed cancel", "nothing");
    }


}
