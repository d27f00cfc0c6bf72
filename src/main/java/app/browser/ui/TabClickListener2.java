/*
 * Handles the two buttons of a tab row: mode 0 passes the tab's id to the tab manager and locks
 * the drawer closed, and any other mode tears the tab down. Both read the activity through the
 * holder's owner at click time and do nothing when it is null.
 */
package app.browser.ui;

import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

public final class TabClickListener2 implements View.OnClickListener {

  public final int mode;
  public final TabViewHolder holder;
  public final Tab tab;

  public TabClickListener2(TabViewHolder holder, Tab tab, int mode) {
    this.mode = mode;
    this.holder = holder;
    this.tab = tab;
  }

  @Override
  public void onClick(View v) {
    switch(mode) {
      case 0: {
        BrowserActivity activity = holder.owner.activity;
        if (activity != null) {
          activity.tabManager.o(tab.tabId);
          activity.drawerLayout.setDrawerLockMode(androidx.drawerlayout.widget.DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        break;
      }
      default: {
        BrowserActivity activity = holder.owner.activity;
        if (activity != null) {
          // Entries keyed by the tab id are removed first, and tab.destroy() runs last, after the
          // tab manager call.
          activity.cancelCallback(tab.tabId);
          activity.tabExtras.remove(tab.tabId);
          activity.tabManager.h(tab.tabId);
          tab.destroy();
        }
        break;
      }
    }
  }
}
