package com.obdefen.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.ads.control.AppOpenAdShow;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.analytics.AnalyticsLogger;

import app.util.DownloadUtils;

import app.installer.InstallerHelper;

import lifecycle.ActivityLifecycleTracker;

import base.AppBootstrap;
import base.BaseApplication;

/**
 * Startup order matters here: locale first, then bootstrap, telemetry, lifecycle tracking,
 * Crashlytics, installer and ads. Bootstrap and telemetry failures are logged and startup
 * continues.
 */
public class App extends BaseApplication {

    private static final String TAG = "App";

    public static boolean isAppInForeground = false;

    public static AppOpenAdShow appOpenAdShow;

    @Override
    public void onCreate() {
        super.onCreate();

        // Apply the saved language
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));

        try {
            AppBootstrap.init(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Initialize telemetry and log app open
        try {
            AnalyticsLogger.init(this);
            AnalyticsLogger.logEvent("app_open", null);
        } catch (Throwable t) {
            Log.w(TAG, "Telemetry.init failed", t);
        }

        // Track activity lifecycle
        registerActivityLifecycleCallbacks(new ActivityLifecycleTracker(this));

        // Enable Crashlytics collection
        try {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        } catch (Exception ignored) {
        }

        InstallerHelper.start(this);

        // Set up app-open ads
        appOpenAdShow = new AppOpenAdShow(this);
    }

    /**
     * Returns true for a SEND or VIEW launch whose referrer is outside this package, or that comes
     * while the app is not in the foreground. Any other launch (the launcher, a return to the app),
     * a null activity or intent gives false.
     */
    public final boolean checkIfOverlay(Activity activity) {
        if (activity != null && activity.getIntent() != null) {
            final String action = activity.getIntent().getAction();
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
                // Stays null below API 22, or when no referrer is reported. Either way the
                // decision falls through to the foreground check.
                String referrer = null;
                // The referrer is available from API 22
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    Uri referrerUri = activity.getReferrer();
                    if (referrerUri != null) {
                        referrer = referrerUri.toString();
                    }
                }

                // Launched from another app
                if (referrer != null && !referrer.contains(getPackageName())) {
                    return true;
                }
                // If app is not in foreground, treat it as an overlay trigger
                return !isAppInForeground;
            }
        }
        return false;
    }

}
