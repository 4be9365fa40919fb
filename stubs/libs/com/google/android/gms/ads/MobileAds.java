/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * the app calls, and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

public class MobileAds {
    /**
     * Does nothing here, unlike the SDK's initialization.
     */
    public static void initialize(Context context, String applicationId) {
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
