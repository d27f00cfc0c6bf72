/*
 * Click handler that starts a background worker chosen by its mode. Mode 0 starts an
 * ArchiveUriThread, and any other mode starts a SortOptionClickListener; both get this listener
 * and the settings screen.
 */
package app.settings.ui;

import app.preference.PathPreference;

import android.view.View;

import com.obdefen.manager.setting.SettingsPref;

public final class ArchiveUriClickListener
implements View.OnClickListener
{
    public final int mode;
    public final SettingsPref settings;
    public final PathPreference helper;

    public ArchiveUriClickListener(SettingsPref settingsPref, PathPreference pathPreference, int i) {
        this.mode = i;
        this.settings = settingsPref;
        this.helper = pathPreference;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        SettingsPref settingsPref = this.settings;
        switch (n) {
            default: break;
            case 0: {
                new ArchiveUriThread(0, this, settingsPref).start();
                return;
            }
        }
        // Reached for every mode except 0, because the default case only breaks out of the switch.
        new SortOptionClickListener(this, settingsPref, settingsPref).start();
    }
}
