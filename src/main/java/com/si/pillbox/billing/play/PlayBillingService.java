/*
 * Connects the app to Play in-app billing through IabHelper and tracks whether the single
 * "premium" item is owned. init creates the helper and starts setup. On success, setupListener
 * registers a purchase-update receiver and queries inventory, and the inventory, purchase and
 * broadcast callbacks then update premiumOwned and notify listeners. release tears everything down
 * after a delay, and an init in between cancels it. A null helper acts as the stop signal: any
 * callback that finds it null returns without touching state.
 */
package com.si.pillbox.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.si.pillbox.R;
import com.si.pillbox.billing.BillingService;
import com.si.pillbox.billing.util.IabHelper;
import com.si.pillbox.billing.util.IabResult;
import com.si.pillbox.billing.util.Inventory;
import com.si.pillbox.billing.util.Purchase;
import com.si.pillbox.billing.util.PurchasesReceiver;
import com.si.pillbox.util.Logger;
import com.si.pillbox.dialog.AlarmScheduler;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PlayBillingService implements BillingService {
    public static final String TAG = PlayBillingService.class.getSimpleName();

    private IabHelper helper;
    private PurchasesReceiver receiver;
    private Context context;
    private boolean premiumOwned = false;
    private boolean ready = false;
    /**
     * Set while a purchase flow is in flight so a second purchase call is refused. It is cleared
     * by purchaseListener, init and releaseResources.
     */
    private boolean locked = false;

    private Purchase premiumPurchase;

    private Set<Listener> listeners;
    /**
     * Set by release and cleared by init. The delayed release task tears down only if this is
     * still true when it runs.
     */
    private boolean releaseScheduled;

    {
        // The synchronized wrapper makes each add, remove and clear on the set atomic.
        listeners = Collections.synchronizedSet(new HashSet<Listener>());
    }

    /**
     * Setup outcome: success with a live helper registers the receiver, starts an inventory query
     * and marks the service ready. Failure drops the helper, so the next init builds a fresh one
     * instead of reusing a broken one.
     */
    private IabHelper.SetupListener setupListener = new IabHelper.SetupListener() {
        @Override
        public void onSetupFinished(IabResult result) {
            Logger.debug(TAG, "End initialization of Billing service! Status = " + result.isSuccess());

            if (result.isSuccess()) {
                // A null helper here means releaseResources ran while setup was still pending, so
                // nothing is registered and the service stays not ready.
                if (helper == null) {
                    Logger.debug(TAG, "Initialization has been canceled by leaving from application!");
                    ready = false;
                } else {
                    //Init receiver
                    receiver = new PurchasesReceiver(purchasesUpdatedListener);
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    context.registerReceiver(receiver, filter);
                    Logger.debug(TAG, "Init billing service performed successfully!");

                    Logger.debug(TAG, "Query inventory...");
                    queryInventory();

                    ready = true;
                }
            } else {
                helper = null;
                ready = false;
            }
        }
    };

    /**
     * Any purchase-update broadcast is treated as "state may have changed elsewhere" and simply
     * re-reads the inventory.
     */
    private PurchasesReceiver.UpdateListener purchasesUpdatedListener = new PurchasesReceiver.UpdateListener() {
        @Override
        public void onPurchasesUpdated() {
            Logger.debug(TAG, "Broadcast: Billing status has been updated. Reloading inventory is needed!");

            Logger.debug(TAG, "Broadcast: Query inventory...");
            queryInventory();
        }
    };

    /**
     * Each successful query recomputes premiumOwned from scratch, so a premium purchase missing
     * from the inventory flips it back to false. premiumPurchase is only replaced when the item is
     * owned. A failed query leaves premiumOwned untouched, but listeners are still notified.
     */
    private IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
        @Override
        public void onInventoryQueried(IabResult result, Inventory inv) {
            Logger.debug(TAG, "Query inventory: finished. Status = " + result.isSuccess());

            if (helper == null) {
                Logger.debug(TAG, "Query inventory: User left from application! Let's stop!");
            } else {
                if (result.isSuccess()) {
                    Purchase purchase = inv.getPurchase("premium");
                    premiumOwned = purchase != null && verifyPurchase(purchase);
                    if (premiumOwned) {
                        premiumPurchase = purchase;
                    }
                }

                notifyListeners();
            }
        }
    };

    /**
     * The lock is released before anything else, so a failed purchase, or one finishing after
     * release, still lets a new purchase start. Only the "premium" SKU is acted on. Listeners hear
     * about it whether or not verification marks it owned.
     */
    private IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {
        @Override
        public void onPurchaseFinished(IabResult result, Purchase info) {
            unlockBilling();

            if (helper == null) {
                Logger.debug(TAG, "User left from application! Let's stop!");
            } else {
                if (result.isSuccess()) {
                    Logger.debug(TAG, "Purchase: finished, SUCCESS");
                    if (info.getSku().equals("premium")) {
                        if (verifyPurchase(info)) {
                            premiumOwned = true;
                            premiumPurchase = info;

                            //Notify user
                            Toast.makeText(context, R.string.purchase_process, Toast.LENGTH_SHORT).show();
                        }

                        notifyListeners();
                    }
                } else {
                    Logger.error(TAG, "Purchase: finished, FAIL!");
                }
            }
        }
    };

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onStateChanged();
        }
    }

    private boolean verifyPurchase(Purchase p) {
        //TODO verify purchase
        return true;
    }

    private void lockBilling() {
        Logger.debug(TAG, "Billing was locked!");
        locked = true;
    }

    private void unlockBilling() {
        Logger.debug(TAG, "Billing was unlocked!");
        locked = false;
    }

    private boolean isLocked() {
        return locked;
    }

    /**
     * The receiver is unregistered before the helper is disposed. Nulling the helper is what makes
     * late callbacks stop, and ready and the lock are reset so purchase is refused until a new
     * init completes. premiumOwned is kept as it was.
     */
    private void releaseResources() {
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (helper != null) {
            helper.dispose();
            helper = null;
        } else {
            Logger.error(TAG, "Already released!");
        }

        ready = false;

        unlockBilling();
    }

    /**
     * Exceptions from the query are logged, not thrown, so neither the setup callback nor the
     * broadcast path fails because of them.
     */
    private void queryInventory() {
        try {
            if (helper != null) helper.queryInventory(inventoryListener);
        } catch (Exception e1) {
            Logger.logException(TAG, e1);
        }
    }

    /**
     * Requires a finished setup and no flow in progress. The lock is taken before launching, so
     * repeated calls are rejected until purchaseListener runs. The activity must route its results
     * through handleActivityResult for the flow to finish.
     */
    public void purchase(Activity activity) {
        if (isReady() && !isLocked()) {
            if (helper != null) {
                lockBilling();
                helper.launchPurchaseFlow(activity, "premium", 12345, purchaseListener);
            }
        } else {
            Logger.error(TAG, "Billing service doesn't init yet or is being locked!");
        }
    }

    /**
     * Always cancels a pending release first. With a helper already present, nothing is rebuilt
     * and listeners are just re-notified of the current state. Otherwise it stores the context,
     * which the receiver registration and toast later use, and starts asynchronous setup.
     */
    public void init(Context context) {
        releaseScheduled = false;

        if (helper == null) {
            helper = new IabHelper(context, "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER");
            Logger.debug(TAG, "IabHelper has been created!");

            this.context = context;
            helper.enableDebugLogging(true);
            Logger.debug(TAG, "Start initialization of Billing service!");
            helper.startSetup(setupListener);

            // Clears any lock left over from an earlier flow that never called back.
            unlockBilling();
        } else {
            notifyListeners();
            Logger.debug(TAG, "Already init!");
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Returns false once the helper is gone, leaving the result for the caller to handle.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return helper != null && helper.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * Listeners are cleared at once, but resources are freed only after 5000 ms. For example,
     * release at 0 s and init at 2 s sets releaseScheduled back to false, so the task at 5 s logs
     * a cancellation and keeps the helper.
     */
    public void release() {
        releaseScheduled = true;
        listeners.clear();
        Logger.debug(TAG, "Billing singleton was scheduled for releasing");
        // Releasing is deferred so that a new init() before the delay cancels it
        AlarmScheduler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (releaseScheduled) {
                    releaseResources();
                    Logger.debug(TAG, "Billing singleton released!");
                } else {
                    Logger.debug(TAG, "Billing singleton releasing cancelled!");
                }
            }
        }, 5000L);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isReady() {
        // The ready flag alone is not enough, because release and setup failure null the helper
        // without the flag always being rechecked.
        return helper != null && ready;
    }

    public boolean isPremium() {
        return premiumOwned;
    }
}
