/*
 * Runs one of several browser actions when a dialog button is pressed, choosing by the action code
 * fixed at construction. Code 0 wipes history, pinned sites, saved bookmarks, web storage, cookies
 * and per-tab WebView data, then opens a blank tab and refreshes the UI. Code 1 resets text zoom
 * to 100 percent. Code 2 and any other code end with exitBrowser after a tab-manager call that
 * differs by code. The dialog's button index is ignored, so every button the listener is attached
 * to behaves the same.
 */
package app.browser.ui;

import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.widget.Toast;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.Iterator;

/**
 * BrowserDialogClickListener - Handles clicks for Browser Dialogs
 * Action 0: Clear all browsing data
 * Action 1: Reset text zoom
 * Action 2 and others: Leave the browser
 */
public final class BrowserDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Selects the switch branch in onClick; any value other than 0, 1 or 2, negatives included,
     * takes the default exit path.
     */
    public final int action;
    public final BrowserActivity activity;

    public BrowserDialogClickListener(BrowserActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    /**
     * Handles the click event of the dialog based on the action type.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (action) {
            case 0:
                // Action 0: Clear history, pinned sites, bookmarks, web storage, cookies and tab data
                if (activity.bookmarkStore != null) {
                    // Each list is cleared in memory before its persist call, so the stored copy
                    // is written empty.
                    activity.bookmarkStore.historyItems.clear();
                    activity.bookmarkStore.persistHistory();

                    activity.bookmarkStore.pinnedSites.clear();
                    activity.bookmarkStore.persistPinnedSites();
                }

                // Bookmarks are removed from the browser_bookmarks preferences directly, so this
                // runs even when bookmarkStore is null; apply writes asynchronously.
                activity.getSharedPreferences("browser_bookmarks", 0)
                    .edit()
                    .remove("bookmarks")
                    .apply();

                // Clear WebView storage and cookies
                WebStorage.getInstance().deleteAllData();
                // A null callback skips completion notice; flush then pushes the removal to
                // persistent storage.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();

                // Clear cache for all tabs
                Iterator tabIterator = activity.tabManager.i().iterator();
                while (tabIterator.hasNext()) {
                    // Tabs without a WebView are skipped; clearCache(true) also deletes on-disk
                    // cache files, not just memory.
                    Tab tab = (Tab) tabIterator.next();
                    if (tab.webView != null) {
                        tab.webView.clearCache(true);
                        tab.webView.clearFormData();
                        tab.webView.clearHistory();
                    }
                }

                activity.tabManager.f();
                androidx.work.TabManager.e(activity);

                // The home page is shown only when the about:blank call returns a non-null result;
                // the UI refresh below runs either way.
                if (activity.tabManager.a("about:blank", false) != null) {
                    activity.showHomePage();
                }

                activity.updateTabUi();
                activity.clearCachedTabs();
                activity.renderMostVisited(true);
                Toast.makeText(activity, R.string.browser_data_cleared, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Action 1: Reset Zoom
                activity.textSizePercent = 100;
                activity.saveSettings();
                activity.updateZoomLabel();
                // With no current tab or WebView, only the saved setting and the label change.
                Tab currentTab = (Tab) activity.tabManager.c;
                if (currentTab != null && currentTab.webView != null) {
                    currentTab.webView.getSettings().setTextZoom(activity.textSizePercent);
                }
                break;
            case 2:
                activity.tabManager.n(activity);
                activity.exitBrowser();
                break;
            default:
                activity.tabManager.f();
                androidx.work.TabManager.e(activity);
                activity.exitBrowser();
                break;
        }
    }
}
