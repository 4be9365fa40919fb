/*
 * Stand-in for the Google Mobile Ads SDK, an ad service that is not rebuilt here: only the members
 * the app calls, and no ad ever loads.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A banner's place in a layout; it stays empty.
 */
public class AdView extends FrameLayout {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Does nothing here, whereas the SDK loads a banner.
     */
    public void loadAd(AdRequest request) {
    }
}
