// Stand-in for Google Mobile Ads (AdMob, play-services-ads): a plain interstitial ad, loaded on the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.MobileAds;

/**
 * Ignores every load argument but the callback. Show reports shown then dismissed at once, and any
 * repeat show fails.
 */
public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    InterstitialAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        MobileAds.answerLoad(() -> loadCallback.onAdLoaded(new InterstitialAd()), loadCallback::onAdFailedToLoad);
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        MobileAds.answerShow(callback, shown);
        shown = true;
    }
}
