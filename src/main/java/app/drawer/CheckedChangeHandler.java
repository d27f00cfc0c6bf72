/*
 * Applies each drawer switch toggle to the matching SettingsPref static field and persists it, so
 * the in-memory setting and the stored value change together. The smart-download switch writes a
 * string to the default preferences through AppUtils.appContext, and picks one of three keys from
 * SettingsPref.useProfiles and the current network type. Every other recognised switch writes a
 * boolean to the activity's package-named preferences file. A toggle from an unrecognised view id
 * changes nothing.
 */
package app.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CompoundButton;

import com.google.android.material.chip.Chip;
import com.obdefen.manager.R;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import app.util.AppUtils;

/**
 * Type 0 handles drawer switches for a DrawerMenu owner; any other type does nothing.
 * The owner must match the type, or the cast throws ClassCastException.
 */
public final class CheckedChangeHandler implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    /**
     * Cast to DrawerMenu when type is 0, and its activity supplies the preferences file.
     */
    public final Object owner;

    public CheckedChangeHandler(Object owner, int type) {
        this.type = type;
        this.owner = owner;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (this.type) {
            case 0:
                DrawerMenu dm = (DrawerMenu) this.owner;
                Context c = dm.activity;
                // This editor is opened before the id is checked. Only the boolean-switch branches
                // apply it; the smart-download branch uses a separate editor on the default
                // preferences.
                SharedPreferences pref = c.getSharedPreferences(c.getPackageName() + "_preferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                int id = buttonView.getId();
                if (id == R.id.switch_smart_download) {
                    // The value is inverted: a checked switch stores 0 and an unchecked one stores
                    // 1. It is saved as a string such as "0", not as an int.
                    int val = (isChecked ? 0 : 1);
                    String key;
                    // With profiles on, the value goes to the mobile or the Wi-Fi slot, depending
                    // on the network at the moment of the toggle. Toggling while on Wi-Fi leaves
                    // the 3G value untouched.
                    if (SettingsPref.useProfiles) {
                        if (AppUtils.isMobileNetwork()) {
                            SettingsPref.algorithm3G = val;
                            key = "DOWN_ALGORITM_3G";
                        } else {
                            SettingsPref.algorithmWf = val;
                            key = "DOWN_ALGORITM_WF";
                        }
                    } else {
                        SettingsPref.algorithm3GWf = val;
                        key = "DOWN_ALGORITM_3GWF";
                    }
                    android.preference.PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putString(key, String.valueOf(val)).apply();
                } else if (id == R.id.switch_auto_resume) {
                    SettingsPref.autoResume = isChecked;
                    edit.putBoolean("DOWN_RESTART", isChecked);
                    edit.apply();
                } else if (id == R.id.switch_popup_messages) {
                    SettingsPref.notifyPopups = isChecked;
                    edit.putBoolean("NOTE_MESS", isChecked);
                    edit.apply();
                } else if (id == R.id.switch_icons_downloads) {
                    SettingsPref.notifyIconsEnabled = isChecked;
                    edit.putBoolean("NOTE_FLAG", isChecked);
                    edit.apply();
                } else if (id == R.id.switch_top_window) {
                    // The overlay-added flag is reset on both on and off toggles, before the new
                    // setting is stored.
                    DownloadService.overlayAdded = false;
                    SettingsPref.topWindowEnabled = isChecked;
                    edit.putBoolean("TOPW_FLAG", isChecked);
                    edit.apply();
                } else if (id == R.id.switch_only_wifi) {
                    SettingsPref.wifiOnly = isChecked;
                    edit.putBoolean("WIFI_FLAG", isChecked);
                    edit.apply();
                } else if (id == R.id.switch_scheduler) {
                    SettingsPref.scheduleEnabled = isChecked;
                    edit.putBoolean("SCHD_FLAG", isChecked);
                    edit.apply();
                } else if (id == R.id.switch_cataloging) {
                    SettingsPref.catalogingEnabled = isChecked;
                    edit.putBoolean("CATS_FLAG", isChecked);
                    edit.apply();
                }
                break;
            default:
                break;
        }
    }
}
