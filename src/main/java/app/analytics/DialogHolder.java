package app.analytics;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.UUID;

/**
 * The app's default preferences, the install id that ties telemetry events to one install, and
 * the item dialog that DialogFine closes when it pauses.
 */
public final class DialogHolder {

    public static Dialog dialog;

    /**
     * The default "&lt;package&gt;_preferences" file that the settings screen writes.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * A random id made on first use and kept in its own preferences file, so exporting, importing
     * or resetting the settings leaves it unchanged.
     */
    public static synchronized String getInstallId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("tdm_telemetry", Context.MODE_PRIVATE);
        String id = prefs.getString("install_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("install_id", id).apply();
        }
        return id;
    }
}
