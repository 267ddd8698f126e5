/*
 * Dialog button listener that starts a purchase when clicked. Billing readiness is checked on
 * every click: a tap before billing is ready shows a short failure toast and sends no analytics
 * event.
 */
package com.si.pillbox.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.util.AnalyticsHelper;

final class PurchaseClickListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private PurchaseClickListener(Activity activity) {
        this.activity = activity;
    }
    public static DialogInterface.OnClickListener create(Activity activity) {
        return new PurchaseClickListener(activity);
    }
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (BillingManager.getInstance().isReady()) {
            BillingManager.getInstance().purchase(activity);
            // The event is sent only after the purchase has been started.
            AnalyticsHelper.sendEvent(activity, "purchasing", "pressed purchase", "nothing");
        } else {
            Toast.makeText(activity, R.string.purchase_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
