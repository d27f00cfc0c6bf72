/*
 * Shows an app-open full-screen ad when the app returns to the foreground, using activity
 * lifecycle callbacks to decide when and on which activity. The callbacks keep a count of started
 * activities and a weak reference to the latest non-excluded activity. A start from a count of
 * zero posts a delayed show attempt: showAdIfAvailable runs the canShowAd gate, then either shows
 * the cached ad or starts a load. Loading, showing and failures all feed a one-time completion
 * signal for the listener registered through setAppOpenAdListener. All of this state is plain
 * fields with no locking.
 */
package com.ads.control;

import app.action.AdCompletedNotifier;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.AppLog;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.lang.ref.WeakReference;
import java.util.Date;

public class AppOpenAdShow implements Application.ActivityLifecycleCallbacks {

    /**
     * Global switch read by the constructor, canShowAd, loadAd and preloadAd; because it is static
     * and mutable, a change affects every instance, but appOpenAdCompleted is derived from it only
     * in the constructor.
     */
    public static boolean SHOW_APP_OPEN_AD = true;
    /**
     * Minimum gap in milliseconds (60 s) after a dismissed ad before canShowAd allows another;
     * only dismissal sets lastShowTime, so a failed show does not start it.
     */
    private static final long SHOW_COOLDOWN = 60000;
    /**
     * Cached ads older than this many milliseconds (4 hours) are treated as unavailable by
     * isAdAvailable.
     */
    private static final long AD_TIMEOUT = 14400000;
    private static final String TAG = "AppOpenAd";
    private static final String PREFS_NAME = "AppOpenAdPrefs";
    private static final String KEY_FIRST_INSTALL = "isFirstInstall";
    /**
     * Matched against the activity's simple class name, so a class with the same simple name in
     * any package is excluded too.
     */
    private static final String[] EXCLUDED_ACTIVITIES = {
        "SplashActivity", "DownloadEditor"
    };

    private final Application application;
    private AppOpenAd appOpenAd = null;
    private boolean isShowingAd = false;
    private OnPreloadListener preloadListener;
    private AppOpenAdListener listener;
    private Handler mainHandler;
    /**
     * Weak so a stopped activity can be collected; cleared when the tracked activity is destroyed
     * and replaced whenever a non-excluded activity starts or resumes.
     */
    private WeakReference<Activity> currentActivityRef;
    /**
     * Read once from preferences in the constructor; when true, loading and showing stay disabled
     * for the whole life of this instance.
     */
    private boolean isFirstInstall;
    private boolean isLoadingAd = false;
    private long loadTime = 0;
    private long lastShowTime = 0;
    /**
     * Number of started-but-not-stopped activities; zero at onActivityStarted means the app is
     * coming back from the background.
     */
    private int activityCount = 0;
    /**
     * Suppresses the foreground ad between SplashActivity starting and MainActivity resuming, so a
     * cold launch through the splash does not show one.
     */
    private boolean isFirstLaunch = true;
    /**
     * Set to true once and never reset; it guards markAdCompleted so the completion listener is
     * signalled at most once per instance.
     */
    private boolean appOpenAdCompleted = false;

    public interface OnPreloadListener {
        void onPreloaded(boolean loaded);
    }

    public interface AppOpenAdListener {
        void onAppOpenAdCompleted();
    }

    /**
     * Registration here means tracking starts immediately, so the instance must exist before the
     * activities it should see are started.
     */
    public AppOpenAdShow(Application application) {
        this.application = application;
        this.mainHandler = new Handler(Looper.getMainLooper());
        application.registerActivityLifecycleCallbacks(this);
        SharedPreferences prefs = application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isFirstInstall = prefs.getBoolean(KEY_FIRST_INSTALL, true);
        // The first construction writes false, so only the very first run after install, or after
        // the preferences are cleared, skips ads.
        if (isFirstInstall) {
            prefs.edit().putBoolean(KEY_FIRST_INSTALL, false).apply();
            appOpenAdCompleted = true;
            Log.d(TAG, "First install - skipping app open ad");
        }
        // When ads are switched off, the flow is treated as already finished, so
        // setAppOpenAdListener notifies a listener at once.
        if (!SHOW_APP_OPEN_AD || isFirstInstall) {
            appOpenAdCompleted = true;
        }
    }

    /**
     * Checks run in this order and the first failure returns false: switch and first install, an
     * ad already on screen, a live current activity, the 60 s cooldown, then AdManager overlay,
     * full-screen and cooldown state. Example: an ad dismissed at T and checked at T+45000 logs
     * 15000 ms remaining and returns false.
     */
    private boolean canShowAd() {
        if (!SHOW_APP_OPEN_AD || isFirstInstall) return false;
        if (isShowingAd) {
            Log.d(TAG, "Cannot show - already showing");
            return false;
        }
        Activity activity = currentActivityRef != null ? currentActivityRef.get() : null;
        if (activity == null || activity.isFinishing()) {
            Log.d(TAG, "Cannot show - activity invalid");
            return false;
        }
        if (activity.isDestroyed()) {
            Log.d(TAG, "Cannot show - activity destroyed");
            return false;
        }
        long currentTime = System.currentTimeMillis();
        long timeSinceLastShow = currentTime - lastShowTime;
        // A lastShowTime of zero means no ad has been dismissed yet, so the cooldown is skipped.
        if (lastShowTime > 0 && timeSinceLastShow < SHOW_COOLDOWN) {
            long remainingCooldown = SHOW_COOLDOWN - timeSinceLastShow;
            Log.d(TAG, "Cannot show - cooldown active (" + remainingCooldown + "ms remaining)");
            return false;
        }
        AdManager adManager = AdManager.getInstance(application);
        if (adManager.isAppOverlay()) {
            Log.d(TAG, "Cannot show - app is overlay");
            return false;
        }
        if (adManager.isShowingFullScreenAd()) {
            Log.d(TAG, "Cannot show - another fullscreen ad is showing");
            return false;
        }
        // The catch lets the check go on when BrowserActivity cannot be loaded or its flag read
        // throws; the flag is then simply ignored.
        try {
            if (BrowserActivity.active) {
                Log.d(TAG, "Cannot show - browser is in deep link fullscreen mode");
                return false;
            }
        } catch (Exception|NoClassDefFoundError e) {
        }
        if (!adManager.canShowFullScreenAd()) {
            Log.d(TAG, "Cannot show - AdManager cooldown active");
            return false;
        }
        return true;
    }

    private boolean isAdAvailable() {
        if (appOpenAd == null) return false;
        // Example: an ad loaded at time L and checked at L+14400000 gives a difference equal to
        // the timeout, so it already counts as expired.
        long dateDiff = new Date().getTime() - loadTime;
        return dateDiff < AD_TIMEOUT;
    }

    /**
     * True only for a live activity whose simple class name is BrowserActivity and whose intent
     * carries from_browser_shortcut set to true.
     */
    private boolean isBrowserFromShortcut(Activity activity) {
        if (activity == null) return false;
        try {
            if (activity.isFinishing()) return false;
            if (activity.isDestroyed()) return false;
            String activityName = activity.getClass().getSimpleName();
            if ("BrowserActivity".equals(activityName)) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    boolean fromShortcut = intent.getBooleanExtra("from_browser_shortcut", false);
                    return fromShortcut;
                }
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error checking browser shortcut: "), TAG);
        }
        return false;
    }

    private boolean isExcludedActivity(String activityName) {
        if (activityName == null || activityName.isEmpty()) return false;
        for (String excluded : EXCLUDED_ACTIVITIES) {
            if (excluded != null && excluded.equals(activityName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for a live VideoPlayerActivity opened either with from_deep_link set to true or with a
     * data URI whose scheme is tdmvideo; either alone is enough.
     */
    private boolean isPlayerFromDeepLink(Activity activity) {
        if (activity == null) return false;
        try {
            if (activity.isFinishing()) return false;
            if (activity.isDestroyed()) return false;
            String activityName = activity.getClass().getSimpleName();
            if ("VideoPlayerActivity".equals(activityName)) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    boolean fromDeepLink = intent.getBooleanExtra("from_deep_link", false);
                    if (fromDeepLink) {
                        return true;
                    }
                    Uri data = intent.getData();
                    if (data != null && "tdmvideo".equals(data.getScheme())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error checking player deep link: "), TAG);
        }
        return false;
    }

    private void invokeListenerCompleted() {
        listener.onAppOpenAdCompleted();
    }

    /**
     * Completion is signalled by a task posted to the main handler, not by calling the listener
     * inline; with no listener yet, the flag still flips and setAppOpenAdListener reports it
     * later.
     */
    private void markAdCompleted() {
        if (!appOpenAdCompleted) {
            appOpenAdCompleted = true;
            if (listener != null) {
                mainHandler.post(new AppOpenAdTask(this, 1));
            }
        }
    }

    /**
     * Finishing or destroyed activities count as not excluded here; canShowAd still rejects them
     * before any show.
     */
    private boolean shouldExcludeActivity(Activity activity) {
        if (activity == null) return false;
        try {
            if (activity.isFinishing()) return false;
            if (activity.isDestroyed()) return false;
            String activityName = activity.getClass().getSimpleName();
            if (isExcludedActivity(activityName)) return true;
            if (isBrowserFromShortcut(activity)) return true;
            if (isPlayerFromDeepLink(activity)) return true;
            return false;
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in shouldExcludeActivity: "), TAG);
            return false;
        }
    }

    /**
     * With no fresh ad cached, this starts a load and returns; the load callback never shows the
     * ad, so it waits for the next show attempt.
     */
    private void showAdIfAvailable() {
        if (!canShowAd()) {
            return;
        }
        Activity activity = currentActivityRef != null ? currentActivityRef.get() : null;
        if (!isAdAvailable() || activity == null) {
            if (!isAdAvailable() && !isLoadingAd) {
                loadAd();
            }
            return;
        }
        Log.d(TAG, "Showing app open ad...");
        // The callback is attached before show so both end paths reset state; dismissal records
        // lastShowTime for the cooldown and starts a reload, while a failed show does neither.
        appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                isShowingAd = false;
                appOpenAd = null;
                lastShowTime = System.currentTimeMillis();
                AdManager.getInstance(application).onFullScreenAdEnded();
                Log.d(TAG, "App open ad dismissed");
                markAdCompleted();
                loadAd();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull final AdError adError) {
                isShowingAd = false;
                appOpenAd = null;
                AdManager.getInstance(application).onFullScreenAdEnded();
                Log.e(TAG, "App open ad failed to show: " + adError.getMessage());
                markAdCompleted();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // isShowingAd becomes true only when the SDK reports the ad on screen; both end
                // callbacks clear it, pairing each onFullScreenAdStarted with an
                // onFullScreenAdEnded.
                isShowingAd = true;
                AdManager.getInstance(application).onFullScreenAdStarted();
                Log.d(TAG, "App open ad showed");
            }
        });
        // An exception from show is handled like a failed show: state reset, AdManager told the ad
        // ended, and completion marked so the listener is not left waiting.
        try {
            appOpenAd.show(activity);
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Exception while showing app open ad: "), TAG);
            isShowingAd = false;
            appOpenAd = null;
            AdManager.getInstance(application).onFullScreenAdEnded();
            markAdCompleted();
        }
    }

    public boolean isAdLoaded() {
        return isAdAvailable();
    }

    /**
     * Returns without loading when ads are off, on first install, when a fresh ad is cached or
     * when a load is running, so repeated calls start at most one request.
     */
    public void loadAd() {
        if (!SHOW_APP_OPEN_AD || isFirstInstall) return;
        if (isAdAvailable()) return;
        if (isLoadingAd) return;
        Log.d(TAG, "Loading app open ad...");
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
            application,
            application.getString(R.string.ads_app_open),
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    isLoadingAd = false;
                    appOpenAd = ad;
                    loadTime = (new Date()).getTime();
                    Log.d(TAG, "✓ App open ad loaded");
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    isLoadingAd = false;
                    appOpenAd = null;
                    Log.e(TAG, "✗ App open ad load failed: " + loadAdError.getMessage());
                    // A failed load also counts as completion, so a listener waiting on the
                    // app-open flow can go on.
                    markAdCompleted();
                }
            }
        );
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedState) {
    }

    /**
     * Only clears the reference when the destroyed activity is the tracked one; destroying any
     * other activity leaves it unchanged.
     */
    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        try {
            if (currentActivityRef != null) {
                Activity currentActivity = currentActivityRef.get();
                if (currentActivity != null && currentActivity == activity) {
                    currentActivityRef = null;
                }
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in onActivityDestroyed: "), TAG);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    /**
     * Resume refreshes the tracked activity and ends the cold-launch suppression: the first
     * MainActivity resume clears isFirstLaunch, so later foreground returns can show ads.
     */
    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        if (activity == null) return;
        try {
            String activityName;
            try {
                activityName = activity.getClass().getSimpleName();
            } catch (Exception e) {
                Log.e(TAG, "Error getting activity name in onResume: " + e.getMessage());
                return;
            }
            if (!shouldExcludeActivity(activity)) {
                currentActivityRef = new WeakReference<>(activity);
            }
            if (isFirstLaunch && "MainActivity".equals(activityName)) {
                isFirstLaunch = false;
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in onActivityResumed: "), TAG);
        }
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    /**
     * activityCount is read before it is incremented, so only the first start after every activity
     * stopped qualifies; going from 0 to 1 posts a show attempt, going from 1 to 2 inside the app
     * does not.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Null and error paths still increment the count so it stays balanced with
        // onActivityStopped.
        if (activity == null) {
            activityCount++;
            return;
        }
        try {
            String activityName;
            try {
                activityName = activity.getClass().getSimpleName();
            } catch (Exception e) {
                Log.e(TAG, "Error getting activity name: " + e.getMessage());
                activityCount++;
                return;
            }
            if ("SplashActivity".equals(activityName)) {
                isFirstLaunch = true;
            }
            boolean shouldExclude = shouldExcludeActivity(activity);
            if (shouldExclude) {
                Log.d(TAG, activityName + " excluded from app open ad");
            }
            if (!shouldExclude) {
                // The reference is set before the task is posted so the delayed attempt targets
                // this activity.
                currentActivityRef = new WeakReference<>(activity);
            }
            if (activityCount == 0 && !shouldExclude && !isFirstLaunch) {
                Log.d(TAG, "App came to foreground, checking for ad...");
                if (mainHandler != null) {
                    // The attempt is posted with a 500 ms delay, so the activity's state is
                    // checked when it runs rather than now.
                    mainHandler.postDelayed(new AppOpenAdTask(this, 0), 500);
                }
            }
            activityCount++;
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in onActivityStarted: "), TAG);
            activityCount++;
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        try {
            activityCount--;
            // Clamping at zero keeps stops without matching starts, such as activities started
            // before registration, from pushing the count negative and blocking the next zero
            // check.
            if (activityCount < 0) {
                activityCount = 0;
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in onActivityStopped: "), TAG);
        }
    }

    /**
     * Reports true at once when ads are off, on first install or when a fresh ad is cached, so the
     * caller can continue; if a load is already running it stores the listener and returns without
     * calling it.
     */
    public void preloadAd(final OnPreloadListener listener) {
        this.preloadListener = listener;
        if (!SHOW_APP_OPEN_AD || isFirstInstall) {
            Log.d(TAG, "App open ads disabled or first install");
            if (listener != null) listener.onPreloaded(true);
            return;
        }
        if (isAdAvailable()) {
            Log.d(TAG, "Ad already available");
            if (listener != null) listener.onPreloaded(true);
            return;
        }
        if (isLoadingAd) {
            Log.d(TAG, "Ad already loading");
            return;
        }
        Log.d(TAG, "Preloading app open ad...");
        isLoadingAd = true;
        AdRequest request = new AdRequest.Builder().build();
        AppOpenAd.load(
            application,
            application.getString(R.string.ads_app_open),
            request,
            AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT,
            new AppOpenAd.AppOpenAdLoadCallback() {
                @Override
                public void onAdLoaded(@NonNull AppOpenAd ad) {
                    isLoadingAd = false;
                    appOpenAd = ad;
                    loadTime = (new Date()).getTime();
                    Log.d(TAG, "✓ App open ad preloaded");
                    // The listener is cleared after one call so a later load does not fire it
                    // again.
                    if (preloadListener != null) {
                        preloadListener.onPreloaded(true);
                        preloadListener = null;
                    }
                }

                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    isLoadingAd = false;
                    appOpenAd = null;
                    Log.e(TAG, "✗ App open ad preload failed: " + loadAdError.getMessage());
                    markAdCompleted();
                    if (preloadListener != null) {
                        preloadListener.onPreloaded(false);
                        preloadListener = null;
                    }
                }
            }
        );
    }

    /**
     * If completion already happened, for example on first install, the new listener is notified
     * through a task posted to the main handler instead of being missed.
     */
    public void setAppOpenAdListener(AppOpenAdListener listener) {
        this.listener = listener;
        if (appOpenAdCompleted && listener != null) {
            mainHandler.post(new AdCompletedNotifier(listener, 11));
        }
    }

    public void tryShowAd() {
        // Posts the same kind of task, built with this instance and code 0, that onActivityStarted
        // posts on foreground, but after 300 ms.
        mainHandler.postDelayed(new AppOpenAdTask(this, 0), 300);
    }

    // Entry points used by the posted tasks
    public static void triggerShowAd(AppOpenAdShow instance) {
        instance.showAdIfAvailable();
    }

    /**
     * Calls the given listener directly on the current thread, with no posting and no flag check.
     */
    public static void notifyAdCompleted(AppOpenAdListener listener) {
        listener.onAppOpenAdCompleted();
    }

    /**
     * Calls the stored listener directly without reading or setting appOpenAdCompleted.
     */
    public static void markAdCompletedFor(AppOpenAdShow instance) {
        instance.invokeListenerCompleted();
    }
}
