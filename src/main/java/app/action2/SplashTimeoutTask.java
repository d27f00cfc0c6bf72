/*
 * Runnable with two modes set at construction. Mode 0 leaves the splash screen for the main screen
 * through SplashActivity.navigateToMain, and any other mode finishes the splash activity.
 */
package app.action2;

import android.app.Activity;
import android.util.Log;

import com.obdefen.manager.activity.SplashActivity;

public final class SplashTimeoutTask implements Runnable {

    public final int mode;
    public final SplashActivity activity;

    public SplashTimeoutTask(SplashActivity splashActivity, int i) {
        this.mode = i;
        this.activity = splashActivity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                Log.d("SplashActivity", "Timeout reached, navigating to MainActivity");
                SplashActivity.navigateToMain(this.activity);
                return;
            default:
                Activity activity = this.activity;
                try {
                    // Finishing is skipped when the activity is already finishing or destroyed,
                    // and any exception is swallowed so a late timeout cannot crash.
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        activity.finish();
                    }
                } catch (Exception e) {
                }
                return;
        }
    }
}
