/*
 * Handles long presses for two kinds of rows, chosen by mode. For a site, it checks whether the
 * site's URL is pinned in the browser's bookmarkStore. It then shows a three-item menu titled with
 * the site's display title and hands the choice and the pinned state to BrowserDialogListener. For
 * a story, it builds a removal confirmation whose delete button is wired to an o_2 listener
 * holding the activity and the story. Both paths return true, so the press never falls through to
 * a normal click.
 */
package app.browser.ui;

import android.view.View;

import androidx.media3.ui.o_2;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import androidx.appcompat.app.AlertDialog;
import app.util.BrowserDialogListener;

import java.util.ArrayList;

/**
 * Mode 0 expects a TabInfo target and shows the site menu. Other modes expect a Story and ask
 * to remove it. A target of the wrong type throws ClassCastException.
 */
public final class ItemLongClickListener implements View.OnLongClickListener {
    public final BrowserActivity browser;
    public final int mode;
    public final Object target;

    public ItemLongClickListener(BrowserActivity browserActivity, Object obj, int i) {
        this.mode = i;
        this.browser = browserActivity;
        this.target = obj;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.mode) {
            case 0:
                TabInfo historyItem = (TabInfo) this.target;
                // The dialog theme follows the activity's dark-theme flag.
                int themeResId = this.browser.isDarkTheme() ? R.style.DialogBlack : R.style.DialogLight;
                HistoryManager history = this.browser.bookmarkStore;
                String url = historyItem.url;
                ArrayList<TabInfo> pinned = history.pinnedSites;
                boolean isPinned = false;
                int i = 0;
                int size = pinned.size();
                // Linear scan of the pinned list: a site counts as pinned only if an entry with an
                // equal URL has parentTabId of zero or more. For example, an equal-URL entry with
                // parentTabId -1 is passed over, and the scan continues to the end.
                while (true) {
                    if (i >= size) {
                        break;
                    }
                    int i2 = i + 1;
                    TabInfo item = (TabInfo) pinned.get(i);
                    if (item.url.equals(url) && item.parentTabId >= 0) {
                        isPinned = true;
                        break;
                    }
                    i = i2;
                }
                // Only the middle label differs, so index 1 is the pin toggle in both cases.
                // isPinned is passed to the listener to tell which action that index means.
                String[] menuOptions = isPinned ? new String[]{this.browser.getString(R.string.browser_edit_site), this.browser.getString(R.string.browser_unpin_site), this.browser.getString(R.string.browser_delete_site)} : new String[]{this.browser.getString(R.string.browser_edit_site), this.browser.getString(R.string.browser_pin_site), this.browser.getString(R.string.browser_delete_site)};
                new AlertDialog.Builder(this.browser, themeResId).setTitle(historyItem.getDisplayTitle()).setItems(menuOptions, new BrowserDialogListener(this.browser, historyItem, isPinned)).show();
                return true;
            default:
                Story story = (Story) this.target;
                // The removal dialog appears only when the activity is active. The long press is
                // consumed either way.
                if (this.browser.isActive()) {
                    // Errors while building or showing the dialog are printed and swallowed, and
                    // the long press still returns true.
                    try {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.browser, R.style.StoryDialogTheme);
                        builder.setTitle(R.string.story_remove_title);
                        builder.setMessage(R.string.story_remove_message);
                        // The created dialog is handed to the activity's showDialog rather than
                        // shown directly. Cancelling has no listener, so it removes nothing.
                        this.browser.showDialog(builder.setPositiveButton(R.string.delete, new o_2(6, this.browser, story)).setOnCancelListener(null).create());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return true;
        }
    }
}
