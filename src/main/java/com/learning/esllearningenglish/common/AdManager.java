/*
 * Lazily builds one app-wide interstitial ad from the unit id in resources and reports whether it
 * has finished loading.
 */
package com.learning.esllearningenglish.common;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.learning.esllearningenglish.R;

/**
 * One interstitial ad for the whole app, made and loaded on first use.
 */
public class AdManager {
    private static InterstitialAd interstitialAd;

    public static InterstitialAd getInterstitialAd() {
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(AppController.getInstance().getContext());
            interstitialAd.setAdUnitId(AppController.getResourses().getString(R.string.interstitial_unit_id));
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
        return interstitialAd;
    }

    public static boolean getAvailabeInterstitial() {
        // Calling this also starts the first load, so early calls return false until that request
        // completes.
        return getInterstitialAd().isLoaded();
    }
}
