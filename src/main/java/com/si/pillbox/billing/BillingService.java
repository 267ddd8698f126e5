/*
 * Contract shared by the Play-backed and stub billing services: init and release for the
 * lifecycle, purchase to start a purchase, state queries, and listeners told of changes via
 * onStateChanged.
 */
package com.si.pillbox.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface BillingService {

    void init(Context context);

    void release();

    void purchase(Activity activity);

    boolean isReady();

    boolean isPremium();

    void addListener(Listener listener);

    void removeListener(Listener listener);

    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

    interface Listener {
        void onStateChanged();
    }
}
