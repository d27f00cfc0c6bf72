/*
 * A dialog button listener that passes a tab's tabId to tabManager.h. Action 0 requires a non-null
 * tab, skips the call when tabManager or tabId is null, and calls showHomePage in every case; any
 * other action skips only a null tab, passes tabId even if null, and shows no home page.
 */
package app.browser.ui;

import android.content.DialogInterface;

import com.obdefen.manager.browser.BrowserActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final BrowserActivity activity;
    public final Tab tab;

    public ConfirmClickListener(BrowserActivity activity, Tab tab, int action) {
        this.action = action;
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        final BrowserActivity activity = this.activity;
        final Tab tab = this.tab;

        switch (this.action) {
            case 0: {
                if (activity.tabManager != null) {
                    String tabId = tab.tabId;
                    if (tabId != null) {
                        activity.tabManager.h(tabId);
                    }
                }
                activity.showHomePage();
                break;
            }
            default: {
                if (tab != null) {
                    activity.tabManager.h(tab.tabId);
                }
                break;
            }
        }
    }
}
