package app.browser.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * Items of the tabs popup menu, run through the same BrowserMenuListener actions as the drawer:
 * new tab (7), incognito tab (9), clone tab (10) and close all tabs (15).
 */
public final class TabsMenuClickListener implements PopupMenu.OnMenuItemClickListener {
    public final BrowserActivity activity;

    public TabsMenuClickListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        int action;
        if (id == R.id.menu_new_tab) {
            action = 7;
        } else if (id == R.id.menu_incognito_tab) {
            action = 9;
        } else if (id == R.id.menu_clone_tab) {
            action = 10;
        } else if (id == R.id.menu_close_all_tabs) {
            action = 15;
        } else {
            return false;
        }
        new BrowserMenuListener(this.activity, action).onClick(null);
        return true;
    }
}
