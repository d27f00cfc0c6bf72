package lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ads.control.AdManager;
import com.obdefen.manager.App;
import com.obdefen.manager.activity.BlockedActivity;

import app.installer.InstallerHelper;

/**
 * Keeps App.isAppInForeground true while at least one of the app's activities is started, and tells
 * AdManager whether each started activity overlays another app (App.checkIfOverlay). Each activity
 * created runs the installer check.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public final Application application;
    public int startedCount;

    public ActivityLifecycleTracker(Application application) {
        this.application = application;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Decided before the count changes, so checkIfOverlay sees whether the app was in the foreground.
        AdManager.getInstance(application).setAppOverlay(((App) application).checkIfOverlay(activity));
        startedCount++;
        App.isAppInForeground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) startedCount--;
        App.isAppInForeground = startedCount > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // While the installer check fails, every screen but the blocked one gives way to it, even when the
        // process's first start of it (App.onCreate) was dropped.
        if (!(activity instanceof BlockedActivity) && InstallerHelper.start(activity)) {
            activity.finish();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
