/*
 * Reacts to the ad SDK finishing initialization on the splash screen by registering a
 * SplashAdListener built around this object and then preloading every ad.
 */
package app.action2;

import android.util.Log;

import com.ads.control.AdManager;
import com.obdefen.manager.activity.SplashActivity;

/**
 * Callback when AdMob is initialized; then registers the critical-ads listener and preloads all ads.
 */
public final class AdMobInitListener implements AdManager.OnAdMobInitializedListener {

    public final SplashActivity activity;

    public AdMobInitListener(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onInitialized() {
        Log.d("SplashActivity", "AdMob initialized, starting preload...");
        // The listener is registered before preloadAllAds is called, so it is in place when
        // preloading starts.
        AdManager.getInstance(activity)
                .setOnCriticalAdsPreloadedListener(new SplashAdListener(this));
        AdManager.getInstance(activity).preloadAllAds(activity);
    }
}
