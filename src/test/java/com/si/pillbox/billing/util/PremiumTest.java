/*
 * Checks that the premium flag that BillingManager reports follows only a recorded purchase. The
 * singleton is cleared by reflection before and after each test, so state from another test's
 * application cannot carry over. The listener counts state changes. init gives one change after
 * the main looper runs, and the state is then ready but not premium. A purchase call alone changes
 * nothing, while a recorded purchase followed by the purchases-updated broadcast turns premium on
 * and gives the second change.
 */
package com.si.pillbox.billing.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.si.pillbox.billing.BillingManager;
import com.si.pillbox.billing.BillingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;


/**
 * The premium job through BillingManager and PlayBillingService, over the billing stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PremiumTest {

    /**
     * JUnit makes a new instance for each test method, so the count starts at zero every time.
     */
    private int stateChanges;

    @Before
    @After
    public void forgetBillingSingleton() throws Exception {
        Purchases.forgetBillingSingleton();
    }

    @Test
    public void premiumOnlyWithARecordedPurchase() {
        Application app = RuntimeEnvironment.getApplication();
        BillingService billing = BillingManager.getInstance();
        billing.addListener(new BillingService.Listener() {
            @Override
            public void onStateChanged() {
                stateChanges++;
            }
        });

        billing.init(app);
        // Runs the work that init posted to the main looper before its state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.isReady());
        assertFalse(billing.isPremium());
        assertEquals(1, stateChanges);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing.purchase(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(billing.isPremium());

        Purchases.recordPremium(app);
        // The broadcast makes the manager read the purchase that was just recorded.
        app.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(billing.isPremium());
        assertEquals(2, stateChanges);
    }
}
