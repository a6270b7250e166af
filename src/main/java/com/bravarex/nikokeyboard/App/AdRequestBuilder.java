/*
 * Loads a banner into the given AdView. It starts Mobile Ads initialization, sets a fixed list of
 * test device IDs as the request configuration, then builds a default request and loads it.
 */
package com.bravarex.nikokeyboard.App;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.Arrays;
import java.util.List;

public class AdRequestBuilder {
    private Context context;

    public AdRequestBuilder(Context context) {
        this.context = context;
    }

    public void createAdRequest(AdView mAdView) {
        // The completion callback is empty, so the load below does not wait for initialization to
        // finish.
        MobileAds.initialize(context, AdRequestBuilder::onAdsInitialized);
        // Runs before the request is built so the test-device setting applies to this load.
        prepareRequestConfiguration();
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void prepareRequestConfiguration() {
        // testing ads
        List<String> testDeviceIds = Arrays.asList(
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "26ED2AFE0B79081D6304490A81905577",
                "E2738330E15F5853B4C88E5FF841130F",
                "1EA00CA296CBA661B8C21818EE3A32A5");
        RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
        // This static setting applies to every later ad request in the process, not just this
        // AdView.
        MobileAds.setRequestConfiguration(configuration);
    }

    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }
}
