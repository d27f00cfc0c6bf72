/*
 * Shows a progress spinner while AdMob initializes, then opens MainActivity with this activity's
 * extras. Two paths reach navigateToMain: the AdMobInitListener callback and a SplashTimeoutTask
 * posted with a 3000 ms delay. navigateToMain locks on the activity and sets navigated, so only
 * the first arrival starts MainActivity, and it also cancels the pending timeout.
 */
package com.obdefen.manager.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import com.ads.control.AdManager;
import com.obdefen.manager.R;

import app.action2.SplashTimeoutTask;
import app.action2.AdMobInitListener;


import app.util.DownloadUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

public class SplashActivity extends AppCompatActivity {

    public Handler handler;
    public ProgressBar progressBar;
    public SplashTimeoutTask timeoutRunnable;
    public boolean navigated = false;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Apply the theme preference before super.onCreate
        try {
            android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
            // The theme is stored as a string under COLR_THEM. A missing value defaults to "2",
            // and a value that is not an integer keeps themeSetting at 2; both mean follow the
            // system.
            String prefTheme = prefs.getString("COLR_THEM", "2");
            int themeSetting = 2; // Default to follow system
            try {
                themeSetting = Integer.parseInt(prefTheme);
            } catch (NumberFormatException e) {
                // If preference is not an integer, keep the default
            }

            // 1, 2 and -1 are AppCompat's MODE_NIGHT_NO, MODE_NIGHT_YES and
            // MODE_NIGHT_FOLLOW_SYSTEM, set before super.onCreate so this first screen already
            // uses them.
            if (themeSetting == 0) { // LIGHT
                AppCompatDelegate.setDefaultNightMode(1);
            } else if (themeSetting == 1) { // BLACK
                AppCompatDelegate.setDefaultNightMode(2);
            } else { // follow system
                AppCompatDelegate.setDefaultNightMode(-1);
            }
            Log.d("SplashActivity", "Theme preference applied: " + themeSetting);
        } catch (Exception e) {
            Log.e("SplashActivity", "Error applying theme preference: " + e.getMessage());
            // Fallback to default if anything goes wrong
            AppCompatDelegate.setDefaultNightMode(-1);
        }
        
        super.onCreate(savedInstanceState);
        // Ensure persisted language applied
        DownloadUtils.applyLocale(this, DownloadUtils.getSelectedLanguage(this));

        // Hides the status bar while the splash is shown.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        progressBar = findViewById(R.id.splash_progress);
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        handler = new Handler(Looper.getMainLooper());

        Log.d("SplashActivity", "Starting ad preloading...");

        // Navigate once AdMob is initialized; the timeout below covers a slow init
        AdManager.getInstance(this).initializeAdMob(new AdMobInitListener(this));

        // Safety timeout in case network/init is slow
        timeoutRunnable = new SplashTimeoutTask(this, 0);
        // Posted on the main looper; navigateToMain removes it, so it only runs if nothing has
        // navigated within 3 seconds.
        handler.postDelayed(timeoutRunnable, 3000);
    }

    public static void navigateToMain(SplashActivity activity) {
        synchronized (activity) {
            // A finishing or destroyed activity does not navigate. isDestroyed exists only from
            // API 17, so older devices rely on isFinishing alone.
            if (activity.navigated || activity.isFinishing()) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed()) return;
            // Set under the lock before any other work, so a second caller returns at the check
            // above; since it is set before startActivity, a failure below is not retried.
            activity.navigated = true;

            // remove pending callbacks to avoid duplicates
            if (activity.handler != null && activity.timeoutRunnable != null) {
                activity.handler.removeCallbacks(activity.timeoutRunnable);
            }

            if (activity.progressBar != null) activity.progressBar.setVisibility(View.GONE);

            try {
                Intent mainIntent = new Intent(activity, MainActivity.class);

                // Copy extras; skip them if they can't be read
                try {
                    Intent originalIntent = activity.getIntent();
                    if (originalIntent != null && originalIntent.getExtras() != null) {
                        // Every extra is passed on as it is, so whatever launched the splash
                        // reaches MainActivity.
                        mainIntent.putExtras(originalIntent.getExtras());
                    }
                } catch (Exception ex) {
                    Log.e("SplashActivity", "Error passing extras to MainActivity", ex);
                }

                activity.startActivity(mainIntent);
                // Fade transition
                activity.overridePendingTransition(R.anim.amin_fade_in, R.anim.anim_fade_out);
                if (activity.handler != null) {
                    // A SplashTimeoutTask with index 1 runs 100 ms later, after the fade starts;
                    // without a handler the splash finishes at once.
                    activity.handler.postDelayed(new SplashTimeoutTask(activity, 1), 100);
                } else {
                    activity.finish();
                }
            } catch (Exception e) {
                Log.e("SplashActivity", "Error starting MainActivity: " + e.getMessage(), e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // Removes the timeout so it cannot fire after the activity is destroyed.
        if (handler != null && timeoutRunnable != null) handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }
}
