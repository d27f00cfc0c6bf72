/*
 * Singleton holder for interstitial ads whose public preload and show calls answer right away:
 * preload reports no ad and show reports the ad closed. The remaining state and
 * setupFullScreenCallback serve an ad delivered by a load callback in the same package, such as
 * PreloadCallback, which stores the ad and attaches the full-screen callback. When a show ends,
 * that callback clears state, tells AdManager, fires and drops the close listener, and calls
 * preloadAd again if the activity is still alive.
 */
package com.ads.control;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.lang.ref.WeakReference;

public class InterstitialAdShow {

    private static final String TAG = "InterstitialAd";
    private static InterstitialAdShow instance;

    public static final boolean ENABLE_INTERSTITIAL_ADS = false;

    /**
     * Package-private so PreloadCallback can write the loaded ad and the loading flag directly.
     */
    InterstitialAd interstitialAd;
    boolean isLoading = false;
    private boolean isShowing = false;
    private WeakReference<Activity> activityRef;
    private AdCloseListener adCloseListener;
    OnPreloadListener preloadListener;

    public interface AdCloseListener {
        void onAdClosed();
    }

    public interface OnPreloadListener {
        void onPreloaded(boolean loaded);
    }

    private InterstitialAdShow() {
    }

    /**
     * Synchronized so concurrent first calls still create a single instance.
     */
    public static synchronized InterstitialAdShow getInstance() {
        if (instance == null) {
            instance = new InterstitialAdShow();
        }
        return instance;
    }

    /**
     * Always answers false before returning, so the caller's continuation runs synchronously
     * inside this call.
     */
    public void preloadAd(Activity activity, OnPreloadListener listener) {
        Log.d(TAG, "Interstitial ads disabled - skipping preload");
        if (listener != null) {
            listener.onPreloaded(false);
        }
    }

    /**
     * Calls onAdClosed at once, so the caller's flow continues as if an ad had been closed.
     */
    public void showAd(Activity activity, AdCloseListener listener) {
        Log.d(TAG, "Interstitial ads disabled - skipping show");
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    /**
     * With loaded false the listener is closed directly; with true it goes through showAd.
     */
    private void showAdAfterPreload(Activity activity, AdCloseListener listener, boolean loaded) {
        if (loaded) {
            showAd(activity, listener);
        } else {
            if (listener != null) {
                listener.onAdClosed();
            }
        }
    }

    final void setupFullScreenCallback(InterstitialAd ad, AdManager adManager) {
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d(TAG, "Interstitial ad dismissed");
                isShowing = false;
                interstitialAd = null;
                if (adManager != null) {
                    adManager.onFullScreenAdEnded();
                }
                // The listener is copied and the field cleared before the call, so it fires only
                // once even if onAdClosed starts another show.
                if (adCloseListener != null) {
                    AdCloseListener listener = adCloseListener;
                    adCloseListener = null;
                    listener.onAdClosed();
                }
                Activity activity = activityRef != null ? activityRef.get() : null;
                // A new preload is skipped when the activity is gone, finishing or destroyed.
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    preloadAd(activity, null);
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.e(TAG, "Interstitial failed to show: " + adError);
                isShowing = false;
                interstitialAd = null;
                if (adManager != null) {
                    adManager.onFullScreenAdEnded();
                }
                if (adCloseListener != null) {
                    AdCloseListener listener = adCloseListener;
                    adCloseListener = null;
                    listener.onAdClosed();
                }
                Activity activity = activityRef != null ? activityRef.get() : null;
                if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                    preloadAd(activity, null);
                }
            }

            @Override
            public void onAdShowedFullScreenContent() {
                Log.d(TAG, "Interstitial ad showed");
                isShowing = true;
                if (adManager != null) {
                    adManager.onFullScreenAdStarted();
                    // Besides the generic full-screen start, AdManager is told an interstitial was
                    // shown.
                    adManager.onInterstitialShown();
                }
            }
        });
    }
}
