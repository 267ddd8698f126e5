/*
 * Broadcast receiver that ignores the intent's contents and just forwards each delivery to an
 * optional listener. PlayBillingService registers it for purchase-update broadcasts to trigger an
 * inventory re-query.
 */
package com.si.pillbox.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PurchasesReceiver extends BroadcastReceiver {
    private final UpdateListener listener;

    public interface UpdateListener {
        public void onPurchasesUpdated();
    }

    public PurchasesReceiver(UpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) listener.onPurchasesUpdated();
    }
}
