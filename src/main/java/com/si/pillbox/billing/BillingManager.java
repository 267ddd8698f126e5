/*
 * Picks one billing service for the whole process. It uses the Play-backed implementation when
 * AppInfo reports the free version, and otherwise a stub that always reports premium. getInstance
 * creates the service lazily under a class-wide lock and returns the service itself, not a
 * BillingManager. The instance methods here only forward to that shared object, so getInstance
 * must have run before any of them is called.
 */
package com.si.pillbox.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.si.pillbox.billing.play.PlayBillingService;
import com.si.pillbox.billing.play.StubBillingService;
import com.si.pillbox.util.AppInfo;

public class BillingManager implements BillingService {
    public static final String TAG = BillingManager.class.getSimpleName();

    private static BillingService instance;

    private BillingManager() {

    }

    public static BillingService getInstance() {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    // The choice is made once, on first call, and is not revisited even if AppInfo
                    // later answers differently.
                    instance = AppInfo.isFreeVersion() ? new PlayBillingService() : new StubBillingService();
                }
            }
        }

        return instance;
    }

    public void purchase(Activity activity) {
        instance.purchase(activity);
    }

    public void init(Context context) {
        instance.init(context);
    }

    public void addListener(Listener listener) {
        instance.addListener(listener);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return instance.handleActivityResult(requestCode, resultCode, data);
    }

    public void release() {
        instance.release();
    }

    public void removeListener(Listener listener) {
        instance.removeListener(listener);
    }

    public boolean isReady() {
        return instance.isReady();
    }

    public boolean isPremium() {
        return instance.isPremium();
    }
}
