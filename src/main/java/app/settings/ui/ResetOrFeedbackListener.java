package app.settings.ui;

import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.obdefen.manager.R;
import com.obdefen.manager.setting.SettingsPref;

import app.util.AppUtils;
import app.util.DownloadUtils;

/**
 * Settings rows without a value: 0 asks whether to reset all settings, 1 writes a feedback
 * e-mail, 2 opens the app's store page for a rating.
 */
public final class ResetOrFeedbackListener implements Preference.OnPreferenceClickListener {
    public final int mode;

    public ResetOrFeedbackListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        switch (mode) {
            case 0:
                app.download2.AppUtils.showWarning(4);
                break;
            case 1: {
                Intent mail = new Intent(Intent.ACTION_SENDTO);
                mail.setData(Uri.fromParts("mailto", AppUtils.getStringSafe(R.string.email_address), null));
                // The subject is the app name, a space and the version name, as in the main menu.
                mail.putExtra(Intent.EXTRA_SUBJECT, AppUtils.getStringSafe(R.string.app_name) + " " + AppUtils.getAppVersion());
                AppUtils.startIntentThread(mail);
                break;
            }
            default: {
                SettingsPref settings = SettingsPref.instance;
                if (settings != null) {
                    DownloadUtils.openInPlayStore(settings, settings.getPackageName());
                }
                break;
            }
        }
        return true;
    }
}
