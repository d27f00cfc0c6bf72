/*
 * Handles a click in one of several dialogs, choosing the action by the kind code fixed at
 * construction and casting the stored target to the type that action expects. Depending on the
 * kind, it saves a pending download folder, wipes stored bookmarks or history and refreshes that
 * screen, fills a host name field from a chosen list item, or refreshes favorite controls.
 */
package app.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.browser.BookmarksActivity;
import com.obdefen.manager.browser.HistoryActivity;
import com.obdefen.manager.dialog.DialogSite;
import com.obdefen.manager.setting.SettingsPref;

import app.action2.LocaleChangeCallback;
import app.analytics.AnalyticsLogger;
import app.browser.ui.HistoryManager;
import app.dialog.FileActionSheet;
import app.drawer.DrawerMenu;
import app.util.AppUtils;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    // Selects which dialog action this listener performs.
    public final int kind;
    /**
     * Object the action works on; its runtime type must match the kind, such as an Activity for
     * kind 0 or the String array of choices for kind 4, or onClick throws ClassCastException.
     */
    public final Object target;

    public DialogClickListener(Object object, int i) {
        this.kind = i;
        this.target = object;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int i = this.kind;
        Object obj = this.target;
        switch (i) {
            case 0:
                Activity activity = (Activity) obj;
                // With a null or empty pending path the click does nothing and no status message
                // is shown.
                String str = PathPreference.pendingPath;
                if (str != null && !str.isEmpty()) {
                    SettingsPref.downloadDirs = str;
                    // Stored both in the in-memory setting and under DOWN_DIRS in the default
                    // preferences, so the choice outlasts the process.
                    PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("DOWN_DIRS", str).apply();
                    LocaleChangeCallback localeChangeCallback = PathPreference.settingsHost;
                    if (localeChangeCallback != null) {
                        DrawerMenu drawerMenu = localeChangeCallback.activity.drawerMenu;
                        if (drawerMenu != null) {
                            drawerMenu.updateDownloadFolder();
                        }
                    }
                    AppUtils.showStatusRes(R.string.saved);
                }
                return;
            case 2:
                BookmarksActivity bookmarksActivity = (BookmarksActivity) obj;
                ((SharedPreferences) bookmarksActivity.bookmarkStore.target).edit().remove("bookmarks").apply();
                bookmarksActivity.refreshBookmarks();
                return;
            case 3:
                HistoryActivity historyActivity = (HistoryActivity) obj;
                HistoryManager historyStore = historyActivity.historyStore;
                // Clearing the in-memory list before persisting makes the stored copy empty too;
                // the screen reloads last.
                historyStore.historyItems.clear();
                historyStore.persistHistory();
                historyActivity.reloadHistory();
                return;
            case 4:
                String[] strArr = (String[]) obj;
                Dialog dialog2 = AnalyticsLogger.activeDialog;
                if (dialog2 != null) {
                    // Any failure while dismissing is ignored so the static reference below is
                    // still cleared.
                    try {
                        dialog2.dismiss();
                    } catch (Throwable unused) {
                    }
                }
                AnalyticsLogger.activeDialog = null;
                // Negative values such as dialog button codes, and out-of-range indexes, leave the
                // field unchanged; index 2 of three choices copies the third string.
                if (which >= 0 && which < strArr.length) {
                    DialogSite.hostNameEdit.setText(strArr[which]);
                }
                return;
            default:
                // Every kind other than 0, 2, 3 and 4 lands here, so the target must be a
                // FileActionSheet.
                FileActionSheet fileActionSheet = (FileActionSheet) obj;
                MainActivity mainActivity = MainActivity.instance;
                if (mainActivity != null && mainActivity.favoritesBar != null) {
                    mainActivity.favoritesBar.rebuildChips();
                }
                // When the sheet has no view, only the favorites bar is rebuilt.
                View view = fileActionSheet.getView();
                if (view != null) {
                    fileActionSheet.updateFavoriteButton((ImageView) view.findViewById(R.id.btn_favorite_icon), (TextView) view.findViewById(R.id.btn_favorite_text));
                    return;
                }
                return;
        }
    }
}
