/*
 * Cancel handler that closes the settings activity when it was opened for a specific target.
 */
package app.settings.ui;

import android.content.DialogInterface;

import com.obdefen.manager.setting.SettingsPref;

public final class FinishOnCancelListener
implements DialogInterface.OnCancelListener
{
    public final SettingsPref settings;

    public FinishOnCancelListener(SettingsPref settingsPref) {
        this.settings = settingsPref;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        SettingsPref settingsPref = this.settings;
        int n = settingsPref.getIntent().getIntExtra("GO", 0);
        boolean bl = settingsPref.getIntent().getBooleanExtra("BK", true);
        // Finishes only when GO is nonzero and not 5 and BK is true; for example, GO=3 with no BK
        // extra finishes, while GO=5 stays open.
        if (n != 0 && n != 5 && bl) {
            settingsPref.finish();
        }
    }
}
