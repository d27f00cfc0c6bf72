/*
 * Handles a change to any of the three notification-sound preferences.
 */
package app.settings.ui;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;

import com.obdefen.manager.R;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

public final class SoundPrefChangeListener
implements Preference.OnPreferenceChangeListener
{
    public final SettingsPref settings;

    public SoundPrefChangeListener(SettingsPref settingsPref) {
        this.settings = settingsPref;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object object) {
        // The new value goes into the static field that matches the key. An unknown key stores
        // nothing, but the summary and channels are still updated.
        String value = (String)object;
        String key = preference.getKey();
        if ("SOND_ADD".equals(key)) {
            SettingsPref.soundAddPath = value;
        } else if ("SOND_FUL".equals(key)) {
            SettingsPref.soundSuccessPath = value;
        } else if ("SOND_ERR".equals(key)) {
            SettingsPref.soundErrorPath = value;
        }
        SettingsPref settingsPref = this.settings;

        // An empty or null value means no sound, and the summary shows "disabled".
        if (value != null && value.length() > 0) {
            if (value.contains("android.resource")) {
                // Bundled sounds are recognised when the URI text contains the raw resource id. A
                // resource URI that matches none of the three leaves the summary unchanged.
                if (value.contains(String.valueOf(R.raw.start))) {
                    preference.setSummary(settingsPref.getString(R.string.sound_intercept));
                } else if (value.contains(String.valueOf(R.raw.success))) {
                    preference.setSummary(settingsPref.getString(R.string.sound_success));
                } else if (value.contains(String.valueOf(R.raw.error_new))) {
                    preference.setSummary(settingsPref.getString(R.string.sound_errors));
                }
            } else {
                try {
                    Uri uri = Uri.parse(value);
                    // Other URIs show the ringtone's title. A null ringtone leaves the summary as
                    // it was, and any exception falls back to showing the raw URI.
                    Ringtone ringtone = RingtoneManager.getRingtone(settingsPref, uri);
                    if (ringtone != null) {
                        String title = ringtone.getTitle(settingsPref);
                        ringtone.stop();
                        preference.setSummary(title);
                    }
                }
                catch (Exception exception) {
                    preference.setSummary(value);
                }
            }
        } else {
            preference.setSummary(settingsPref.getString(R.string.disabled));
        }
        // Channels are rebuilt after every change, whether or not the key was recognised.
        DownloadService.createNotificationChannels(settingsPref);
        // Returning true accepts the new value so the preference stores it.
        return true;
    }
}
