package com.bravarex.nikokeyboard.App;

import android.content.Context;

import com.google.android.gms.ads.AdView;

/**
 * Keeps one banner ad, loaded ahead of time so the scanner can show it at once.
 */
public class AdManager {
    private static AdView adView;

    public static AdView getAdView() {
        return adView;
    }

    /** Replaces the kept banner with a newly loaded one. */
    public static void preloadAd(Context context) {
        AdView view = new AdView(context.getApplicationContext());
        new AdRequestBuilder(context).createAdRequest(view);
        adView = view;
    }
}
