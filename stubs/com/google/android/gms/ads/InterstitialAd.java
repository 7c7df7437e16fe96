/*
 * Stand-in for the Google Mobile Ads interstitial, which cannot be had here. No ad is ever
 * loaded, so isLoaded() stays false and show() is never reached.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        // Always false, since loadAd here never loads an ad.
        return false;
    }

    public void show() {
    }
}
