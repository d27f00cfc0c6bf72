package base;

import android.app.Application;

import app.util.AppUtils;

/**
 * First step of App.onCreate: makes the application context available to the static helpers and
 * loads the saved lists.
 */
public final class AppBootstrap {
    public static void init(Application application) {
        AppUtils.init(application);
        // The settings come first: each restored download takes its category from the extension lists.
        com.obdefen.manager.setting.SettingsPref.loadPreferences(
                android.preference.PreferenceManager.getDefaultSharedPreferences(application));
        // The saved lists come back once per process: downloads, per-host rules and books.
        app.download2.AppHelpers.loadLinks();
        app.insets.HostDatabase.loadHosts();
        app.download2.AppUtils.loadBooks();
    }
}
