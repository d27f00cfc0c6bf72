package base;

import android.app.Application;

import app.util.AppUtils;

/**
 * First step of App.onCreate: makes the application context available to the static helpers.
 */
public final class AppBootstrap {
    public static void init(Application application) {
        AppUtils.init(application);
    }
}
