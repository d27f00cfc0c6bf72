package app.action2;

import android.util.Log;

import com.ads.control.AdManager;
import com.obdefen.manager.activity.SplashActivity;

/**
 * Callback when critical ads (Banner + Native) are preloaded.
 * Navigates to MainActivity once ads are ready.
 */
public final class SplashAdListener implements AdManager.OnCriticalAdsPreloadedListener {

    public final AdMobInitListener host;

    public SplashAdListener(AdMobInitListener host) {
        this.host = host;
    }

    @Override
    public final void onCriticalAdsPreloaded() {
        Log.d("SplashActivity", "Critical ads ready (Banner+Native), navigating to MainActivity");
        // Runs once Banner and Native ads are preloaded; it navigates using the activity of the
        // init listener that registered this callback.
        SplashActivity.navigateToMain(host.activity);
    }
}
