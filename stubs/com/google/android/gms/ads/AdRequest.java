// Stand-in for com.google.android.gms.ads.AdRequest (Play services ads, not to be had here): a
// plain ad-service stand-in; a request carries nothing.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
