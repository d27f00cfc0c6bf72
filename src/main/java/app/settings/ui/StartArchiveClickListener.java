/*
 * Click handler that starts a new ArchiveTask thread on each click: mode 0 imports links, and mode
 * 1 exports the link database.
 */
package app.settings.ui;

import android.view.View;

import com.obdefen.manager.setting.SettingsPref;

public final class StartArchiveClickListener
implements View.OnClickListener
{
    public final int mode;
    public final SettingsPref settings;

    public StartArchiveClickListener(SettingsPref settingsPref, int i) {
        this.mode = i;
        this.settings = settingsPref;
    }

    @Override
    public final void onClick(View view) {
        int n = this.mode;
        SettingsPref settingsPref = this.settings;
        switch (n) {
            default: break;
            case 0: {
                ArchiveTask archiveTask = new ArchiveTask(settingsPref, 0);
                archiveTask.start();
                return;
            }
            case 1: {
                ArchiveTask archiveTask = new ArchiveTask(settingsPref, 1);
                archiveTask.start();
                return;
            }
        }
        // Any mode other than 0 or 1 maps to ArchiveTask mode 2, which exports the preferences to
        // Downloads/TDM.
        ArchiveTask archiveTask = new ArchiveTask(settingsPref, 2);
        archiveTask.start();
    }
}
