/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * the app calls, and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
    }

    public void loadAd(AdRequest request) {
    }

    /**
     * Always false here; the SDK reports true once loaded.
     */
    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
