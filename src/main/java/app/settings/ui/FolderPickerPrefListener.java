/*
 * Preference click handler chosen by mode. Mode 0 shows a PermissionDialog whose callback is a
 * FadeAnimator. Any other mode launches the system folder picker, and the chosen tree comes back
 * to the settings activity's result handler.
 */
package app.settings.ui;

import app.action.FadeAnimator;
import app.dialog.PermissionDialog;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.provider.DocumentsContract;

import com.obdefen.manager.setting.SettingsPref;

public final class FolderPickerPrefListener
implements Preference.OnPreferenceClickListener
{
    public final int mode;
    public final SettingsPref settings;

    public FolderPickerPrefListener(SettingsPref settingsPref, int i) {
        this.mode = i;
        this.settings = settingsPref;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        int n = this.mode;
        SettingsPref settingsPref = this.settings;
        switch (n) {
            default: break;
            case 0: {
                PermissionDialog permissionDialog = new PermissionDialog(settingsPref);
                permissionDialog.callback = new FadeAnimator(settingsPref, 22);
                permissionDialog.show();
                return true;
            }
        }
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // Flags 1, 2 and 64 are the read, write and persistable URI grant flags, so the picked
        // folder can be kept across restarts.
        intent.addFlags(1);
        intent.addFlags(2);
        intent.addFlags(64);
        
        // The initial-URI extra exists only from API 26 on, so older versions open the picker at
        // its default location. Here it points at the primary storage Download folder.
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                Uri initialUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:Download");
                intent.putExtra("android.provider.extra.INITIAL_URI", initialUri);
            } catch (Exception e) {
                app.log.AppLog.logError(e,
                        new StringBuilder("Failed to set initial URI: "), "LegacyFolderAccess");
            }
        }
        
        try {
            // Request code 2001 must match the code the settings activity checks in
            // onActivityResult. A launch failure is only logged, and the click still returns true.
            settingsPref.startActivityForResult(intent, 2001);
        } catch (Exception e) {
            app.log.AppLog.logError(e,
                    new StringBuilder("Failed to launch folder picker: "), "LegacyFolderAccess");
        }
        return true;
    }
}
