package com.si.pillbox.billing.util;

import android.content.Context;

import com.si.pillbox.billing.BillingManager;

import java.lang.reflect.Field;

/**
 * The tests' own way to premium: a purchase recorded in the billing stand-in, which the app then
 * reads through BillingManager as it always does.
 */
public final class Purchases {

    private Purchases() {
    }

    public static void recordPremium(Context context) {
        IabHelper.recordPurchase(context, "premium");
    }

    /** BillingManager keeps the premium state of an earlier test's application. */
    public static void forgetBillingSingleton() throws Exception {
        Field instance = BillingManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
