package com.evrolio.cl.batteryturbocharger;

import android.content.Context;

/**
 * Cross-promotion of the maker's other apps. MainActivity creates it; the house banners themselves
 * are chosen in MainActivity.bannerAd.
 */
public class CrossPromotion {

    private Context mContext;

    public CrossPromotion(Context mContext) {
        this.mContext = mContext;
    }
}
