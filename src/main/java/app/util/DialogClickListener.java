/*
 * Handles clicks for several dialogs, choosing the action by a fixed mode; `which` is the index of
 * the clicked item or button. Most branches act on static state held elsewhere
 * (DownloadUtils.pendingCallback, MainActivity's flags, filter and selection, pending dialogs,
 * DownloadTask.pendingInstallPath), so that state has to be set before the dialog can be clicked.
 * Modes 3 to 6 first dismiss the dialog through AppHelpers and then act on downloads.
 */
package app.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DialogSite;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import app.analytics.AnalyticsLogger;
import app.browser.ui.Tab;
import app.browser.ui.MediaUrlUtils;
import app.download2.AppHelpers;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;

public final class DialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the branch in onClick; values from 0 to 10 have their own cases and anything else
     * only clears the pending install path.
     */
    public final int mode;

    public DialogClickListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                // Modes 0 to 2 behave the same: they notify the waiting callback once and clear
                // it, so a second click or dialog cannot cancel it again.
                if (DownloadUtils.pendingCallback != null) {
                    DownloadUtils.pendingCallback.onCancelled();
                    DownloadUtils.pendingCallback = null;
                }
                return;
            case 1:
                if (DownloadUtils.pendingCallback != null) {
                    DownloadUtils.pendingCallback.onCancelled();
                    DownloadUtils.pendingCallback = null;
                }
                return;
            case 2:
                if (DownloadUtils.pendingCallback != null) {
                    DownloadUtils.pendingCallback.onCancelled();
                    DownloadUtils.pendingCallback = null;
                }
                return;
            case 3:
                AppHelpers.dismissDialog();
                // A fullFlag of 0 selects one item set: 0 starts DownloadService with pos -1 and
                // the current type filter, 1 resets paused items, 2 opens dialog 5. Any other
                // fullFlag gives 0 for dialog 5, and 1 or 2 for stopMatching with 4 or 2.
                if (MainActivity.fullFlag == 0) {
                    switch (which) {
                        case 0:
                            Intent startIntent = new Intent(AppUtils.appContext, DownloadService.class);
                            startIntent.putExtra("pos", -1);
                            startIntent.putExtra("stat", MainActivity.typeFilter);
                            AppUtils.appContext.startService(startIntent);
                            break;
                        case 1:
                            DownloadQuery.resetPaused(MainActivity.typeFilter);
                            break;
                        case 2:
                            AppHelpers.showDialog(5);
                            break;
                    }
                } else {
                    switch (which) {
                        case 0:
                            AppHelpers.showDialog(5);
                            break;
                        case 1:
                            DownloadQuery.stopMatching(MainActivity.fullFlag, MainActivity.typeFilter, 4);
                            break;
                        case 2:
                            DownloadQuery.stopMatching(MainActivity.fullFlag, MainActivity.typeFilter, 2);
                            break;
                    }
                }
                // Adapters are refreshed after every choice, including indexes outside 0 to 2 that
                // match no case.
                MainActivity.refreshAdapters();
                return;
            case 4:
                AppHelpers.dismissDialog();
                if (MainActivity.currentTask != null) {
                    // The current task's status is reset to 0 only when a task is set.
                    MainActivity.currentTask.status = 0;
                }
                return;
            case 5:
                AppHelpers.dismissDialog();
                return;
            case 6:
                AppHelpers.dismissDialog();
                // Items are deleted before the selection is cleared, because the deletion reads
                // MainActivity.selectedItems.
                DownloadQuery.deleteItems(MainActivity.selectedItems);
                MainActivity.clearSelection();
                MainActivity.refreshAdapters();
                return;
            case 7:
                if (MediaUrlUtils.authDialog != null) {
                    // Errors from dismissing are ignored, and the reference is cleared either way
                    // so the dialog is not dismissed twice.
                    try { MediaUrlUtils.authDialog.dismiss(); } catch (Throwable ignored) {}
                    MediaUrlUtils.authDialog = null;
                }
                BrowserActivity br = BrowserActivity.instance;
                if (br != null) {
                    // The value held in the tab manager is cast to Tab; its WebView stops loading
                    // only when both are present.
                    Tab tab = (Tab) br.tabManager.c;
                    if (tab != null && tab.webView != null) {
                        tab.webView.stopLoading();
                    }
                }
                return;
            case 8:
                if (AnalyticsLogger.pendingDialog != null) {
                    try { AnalyticsLogger.pendingDialog.dismiss(); } catch (Throwable ignored) {}
                    AnalyticsLogger.pendingDialog = null;
                }
                // Index 0 uses the cached user agent, 6 the custom one from settings, and any
                // other index reads getUserAgents() directly, so an index past that array's end
                // throws.
                if (which == 0) {
                    DialogSite.userAgentEdit.setText(AppUtils.cachedUserAgent);
                } else if (which == 6) {
                    DialogSite.userAgentEdit.setText(SettingsPref.customUserAgent);
                } else {
                    String[] userAgents = AppUtils.getUserAgents();
                    DialogSite.userAgentEdit.setText(userAgents[which]);
                }
                return;
            case 9:
                dialog.dismiss();
                return;
            case 10:
                try {
                    // Opens this package's unknown-sources settings page; FLAG_ACTIVITY_NEW_TASK
                    // is needed because the activity is started from the application context.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    intent.setData(Uri.parse("package:" + AppUtils.appContext.getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    AppUtils.appContext.startActivity(intent);
                } catch (Exception ignored) {
                    // If the settings page cannot be opened, the pending install path is dropped,
                    // as the default branch does.
                    DownloadTask.pendingInstallPath = null;
                }
                return;
            default:
                DownloadTask.pendingInstallPath = null;
                return;
        }
    }
}
