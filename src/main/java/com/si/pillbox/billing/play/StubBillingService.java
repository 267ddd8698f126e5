/*
 * Billing service with no store behind it: it always reports premium and is ready between init and
 * release. Each lifecycle call or purchase only tells listeners that state changed.
 */
package com.si.pillbox.billing.play;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.si.pillbox.billing.BillingService;

import java.util.HashSet;
import java.util.Set;

public class StubBillingService implements BillingService {
    private Set<Listener> listeners;
    private boolean ready = false;

    {
        listeners = new HashSet<Listener>();
    }

    private void notifyListeners() {
        for (Listener listener : listeners) {
            listener.onStateChanged();
        }
    }

    @Override
    public void init(Context context) {
        ready = true;
        notifyListeners();
    }

    @Override
    public void release() {
        ready = false;
        notifyListeners();
    }

    /**
     * No purchase flow is started. Listeners re-read isPremium, which is already true.
     */
    @Override
    public void purchase(Activity activity) {
        notifyListeners();
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isPremium() {
        return true;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Never consumes an activity result, so callers always handle results themselves.
     */
    @Override
    public boolean handleActivityResult(int i, int i2, Intent intent) {
        return false;
    }
}
