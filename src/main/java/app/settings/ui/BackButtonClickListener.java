/*
 * Back-button handler for the settings screen. If a nested preference screen is open as a dialog,
 * it cancels that dialog; otherwise it forwards to the activity's onBackPressed.
 */
package app.settings.ui;

import android.preference.PreferenceScreen;
import android.view.View;

import com.obdefen.manager.setting.SettingsPref;

public final class BackButtonClickListener
implements View.OnClickListener
{
    public final int mode;
    public final SettingsPref settings;
    public final PreferenceScreen screen;

    public BackButtonClickListener(SettingsPref settingsPref, PreferenceScreen preferenceScreen, int i) {
        this.mode = i;
        this.settings = settingsPref;
        this.screen = preferenceScreen;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        PreferenceScreen preferenceScreen = this.screen;
        switch (n) {
            default: break;
            case 0: {
                // Cancelling the open dialog closes only that nested level and keeps the activity
                // open.
                if (preferenceScreen != null && preferenceScreen.getDialog() != null) {
                    preferenceScreen.getDialog().cancel();
                    return;
                }
                this.settings.onBackPressed();
                return;
            }
        }
        // Modes other than 0 run the same steps as mode 0, so the mode value does not change what
        // a click does.
        if (preferenceScreen != null && preferenceScreen.getDialog() != null) {
            preferenceScreen.getDialog().cancel();
            return;
        }
        this.settings.onBackPressed();
    }
}
