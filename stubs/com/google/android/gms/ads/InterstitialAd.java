/*
 * Stand-in for the Google Mobile Ads interstitial, which cannot be had here. No ad is ever
 * loaded, so isLoaded() stays false and show() is never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public Context context;
    public String adUnitId;
    public AdRequest lastRequest;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd(AdRequest request) {
        lastRequest = request;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
