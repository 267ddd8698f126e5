// Stand-in for the in-app billing helper (the Play Store's in-app billing service client), which
// the tree lacks and which can't be had here. It answers unpaid: setup succeeds, the inventory
// holds no purchase, and a purchase flow ends without one. Only a test's own call to
// recordPurchase puts a purchase in the store's record. Results arrive on the main thread, as the
// service's do, and none arrive after dispose().
package com.si.pillbox.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final String TAG = "IabHelper";

    /**
     * The store's record of purchases, per application.
     */
    private static final Map<Context, Set<String>> recordedPurchases = new WeakHashMap<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLog;
    private boolean setupDone;
    private boolean disposed;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
    }

    /**
     * For tests only: records that the user of this application bought the SKU.
     */
    static synchronized void recordPurchase(Context context, String sku) {
        Context app = context.getApplicationContext();
        if (!recordedPurchases.containsKey(app)) {
            recordedPurchases.put(app, new HashSet<String>());
        }
        recordedPurchases.get(app).add(sku);
    }

    private static synchronized Inventory inventoryOf(Context app) {
        Inventory inventory = new Inventory();
        if (recordedPurchases.containsKey(app)) {
            for (String sku : recordedPurchases.get(app)) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        return inventory;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public void startSetup(final SetupListener listener) {
        if (setupDone || disposed) {
            throw new IllegalStateException("startSetup may be called once, before dispose");
        }
        post(new Runnable() {
            @Override
            public void run() {
                setupDone = true;
                logDebug("Set up.");
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Ready"));
            }
        });
    }

    public void queryInventory(final InventoryListener listener) {
        checkSetupDone("queryInventory");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryQueried(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory read"), inventoryOf(context));
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final PurchaseListener listener) {
        checkSetupDone("launchPurchaseFlow");
        logDebug("Purchase of " + sku + ": no billing service to buy from.");
        post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service to buy from"), null);
            }
        });
    }

    /**
     * No purchase activity is ever started, so no result is ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        logDebug("Disposed.");
        setupDone = false;
        disposed = true;
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException(operation + " before setup finished");
        }
    }

    private void post(final Runnable runnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed) {
                    runnable.run();
                }
            }
        });
    }

    private void logDebug(String msg) {
        if (debugLog) {
            Log.d(TAG, msg);
        }
    }

    public interface SetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onInventoryQueried(IabResult result, Inventory inv);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(IabResult result, Purchase info);
    }
}
