package app.settings.ui;

import android.content.DialogInterface;
import android.preference.PreferenceManager;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.dialog.DialogFine;
import com.obdefen.manager.setting.SettingsPref;

import app.download2.AppHelpers;
import app.download2.DownloadQuery;
import app.download2.TaskRegistry;
import app.util.AppUtils;

/**
 * Buttons of the app's alert dialogs, chosen by code: 0-5 the warnings of
 * app.download2.AppUtils (3 resets the settings), 6-16 the dialogs of AppHelpers.showDialog,
 * 17-18 clearing WebActivity's list, 20 the user agent list of DialogFine, 21-22 clearing
 * DialogPath's recent folders. Cancel codes only let the dialog close.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {

    public final int mode;

    public DialogButtonListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
            case 1:
            case 2:
            case 4:
            case 5:
                app.download2.AppUtils.dismissDialog();
                return;
            case 3:
                app.download2.AppUtils.dismissDialog();
                // Every stored setting is dropped and the static values are read again, so each
                // falls back to its default; the settings screen is rebuilt to show them.
                PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().clear().apply();
                SettingsPref.refreshAll();
                if (SettingsPref.instance != null) {
                    SettingsPref.restartActivity(SettingsPref.instance);
                }
                return;
            case 6:
            case 8:
            case 10:
            case 12:
            case 14:
            case 15:
                AppHelpers.dismissDialog();
                return;
            case 7:
                // Exit: clearing the flag ends the service ticker, which stops the service.
                AppHelpers.dismissDialog();
                exitMain();
                return;
            case 9:
                // Remove with file: the worker deletes each file and then the entry and its row.
                AppHelpers.dismissDialog();
                DownloadQuery.startWorker(MainActivity.selectedItems, false);
                MainActivity.clearSelection();
                MainActivity.refreshAdapters();
                return;
            case 11:
                // Restart: the worker deletes each file and keeps the entry to download again.
                AppHelpers.dismissDialog();
                DownloadQuery.startWorker(MainActivity.selectedItems, true);
                MainActivity.clearSelection();
                MainActivity.refreshAdapters();
                return;
            case 13:
                // Clear list: every entry of the shown list, whatever its status.
                AppHelpers.dismissDialog();
                DownloadQuery.stopMatching(MainActivity.fullFlag, MainActivity.typeFilter, -1);
                MainActivity.refreshAdapters();
                return;
            case 16:
                AppHelpers.dismissDialog();
                DownloadQuery.resetPaused(7);
                exitMain();
                return;
            case 17:
                TaskRegistry.removeItems(TaskRegistry.filterByKind(WebActivity.currentTab));
                WebActivity.refreshList();
                return;
            case 20:
                // Index 0 uses the default agent and index 6 the custom one, as in DialogSite.
                if (which == 0) {
                    DialogFine.userAgentEdit.setText(AppUtils.cachedUserAgent);
                } else if (which == 6) {
                    DialogFine.userAgentEdit.setText(SettingsPref.customUserAgent);
                } else {
                    DialogFine.userAgentEdit.setText(AppUtils.getUserAgents()[which]);
                }
                return;
            case 21:
                TaskRegistry.removeItems(TaskRegistry.filterByKind(2));
                return;
            default:
                return;
        }
    }

    private static void exitMain() {
        MainActivity.isSelectionActive = false;
        MainActivity activity = MainActivity.instance;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
