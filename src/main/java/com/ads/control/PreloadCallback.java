/*
 * Load callback that writes an interstitial request's result straight into an InterstitialAdShow's
 * package-private fields. On success it stores the ad, attaches the full-screen callback with the
 * AdManager for the given activity, and reports true to the owner's preload listener; on failure
 * it clears the ad and reports false. Either way the loading flag is reset, and the listener is
 * called once and then cleared.
 */
package com.ads.control;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

class PreloadCallback extends InterstitialAdLoadCallback {
    
    final InterstitialAdShow owner;
    final Activity activity;

    public PreloadCallback(InterstitialAdShow owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void onAdLoaded(InterstitialAd ad) {
        owner.isLoading = false;
        owner.interstitialAd = ad;
        Log.d("InterstitialAd", "✓ Interstitial ad preloaded");
        owner.setupFullScreenCallback(ad, AdManager.getInstance(activity));
        if (owner.preloadListener != null) {
            owner.preloadListener.onPreloaded(true);
            owner.preloadListener = null;
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        owner.isLoading = false;
        owner.interstitialAd = null;
        Log.e("InterstitialAd", "✗ Interstitial failed to preload: " + loadAdError);
        if (owner.preloadListener != null) {
            owner.preloadListener.onPreloaded(false);
            owner.preloadListener = null;
        }
    }
}
