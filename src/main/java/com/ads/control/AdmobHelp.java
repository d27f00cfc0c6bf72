package com.ads.control;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obdefen.manager.R;

/**
 * Process-wide singleton that shows one banner at a time in the adLayout container of the given
 * activity. Loading a new banner destroys the previous one.
 */
public class AdmobHelp {
    private static final String TAG = "AdmobHelp";
    private static AdmobHelp instance;

    private AdView adView;

    private AdmobHelp() {
    }

    public static synchronized AdmobHelp getInstance() {
        if (instance == null) {
            instance = new AdmobHelp();
        }
        return instance;
    }

    /**
     * The main screen's banner uses the default banner unit.
     */
    public void loadBanner(Activity activity) {
        loadBanner(activity, R.string.ads_banner_page_source);
    }

    public void loadBanner(Activity activity, int adUnitRes) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            Log.w(TAG, "Cannot load banner - activity invalid");
            return;
        }
        ViewGroup container = activity.findViewById(R.id.adLayout);
        // Screens without a banner container show no banner.
        if (container == null) {
            Log.w(TAG, "No banner container in " + activity.getClass().getSimpleName());
            return;
        }
        destroyBanner();
        AdView view = new AdView(activity);
        view.setAdSize(AdSize.BANNER);
        view.setAdUnitId(activity.getString(adUnitRes));
        container.removeAllViews();
        container.addView(view);
        view.loadAd(new AdRequest.Builder().build());
        adView = view;
        Log.d(TAG, "Banner loading");
    }

    public void destroyBanner() {
        AdView view = adView;
        if (view == null) {
            return;
        }
        adView = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        view.destroy();
    }
}
