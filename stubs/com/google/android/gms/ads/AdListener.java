// Stand-in for com.google.android.gms.ads.AdListener (Play services ads, not to be had here): a
// plain ad-service stand-in; the banner's load callbacks.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
