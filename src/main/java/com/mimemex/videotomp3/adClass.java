/*
 * Holds process-wide ad state. setAdd replaces the interstitial and loads an ad for it, and on its
 * first call it also fills the more-apps list from resources.
 */
package com.mimemex.videotomp3;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;

/**
 * Shared ad state: the interstitial that every screen requests and may show, and the maker's apps
 * that MoreApps lists.
 */
public class adClass {

    public static InterstitialAd mInterstitialAd;
    /**
     * Each entry is {app name, store package id}, read from the more_app_names and more_app_ids
     * arrays.
     */
    public static ArrayList<String[]> arrayListMoreApps = new ArrayList<String[]>();

    /**
     * Replaces the interstitial with a new one and requests an ad for it.
     */
    public static void setAdd(Context context) {
        // Each call drops the previous interstitial for a new one, so an ad loaded earlier is not
        // kept.
        mInterstitialAd = new InterstitialAd(context);
        mInterstitialAd.setAdUnitId(context.getString(R.string.interstitial_id));
        mInterstitialAd.loadAd(new AdRequest.Builder().build());

        // Filled only while empty, so later calls add no duplicates; names and ids are paired by
        // index, and the names array sets the count.
        if (arrayListMoreApps.isEmpty()) {
            String[] names = context.getResources().getStringArray(R.array.more_app_names);
            String[] ids = context.getResources().getStringArray(R.array.more_app_ids);
            for (int i = 0; i < names.length; i++) {
                arrayListMoreApps.add(new String[]{names[i], ids[i]});
            }
        }
    }
}
