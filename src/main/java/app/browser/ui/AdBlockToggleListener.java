/*
 * Click handler that inverts the ad-blocking setting read from and written through AdBlocker, then
 * brings the activity's switch, the optional panel, a toast and the current page in line with the
 * new state. Enabling also refreshes the panel's status views, runs the activity's update check
 * and its blocking setup; disabling hides the panel. Any exception is logged and ends the handler,
 * so the later steps are skipped.
 */
package app.browser.ui;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import app.adblock.AdBlocker;

import com.obdefen.manager.browser.BrowserActivity;

public final class AdBlockToggleListener implements View.OnClickListener {
   public final BrowserActivity activity;
   public final View adBlockPanel;
   public final TextView statusText;
   public final CheckBox checkBox;

   public AdBlockToggleListener(BrowserActivity activity, View adBlockPanel, TextView statusText, CheckBox checkBox) {
      this.activity = activity;
      this.adBlockPanel = adBlockPanel;
      this.statusText = statusText;
      this.checkBox = checkBox;
   }

   @Override
   public final void onClick(View v) {
      try {
         // The new state comes from the stored value, not from checkBox, so each click inverts
         // whatever AdBlocker reports.
         boolean wasEnabled = AdBlocker.isBlockingEnabled(this.activity);
         boolean newState = !wasEnabled;
         AdBlocker.setBlockingEnabled(this.activity, newState);
         if (this.activity.adBlockerSwitch != null) {
            this.activity.adBlockerSwitch.setChecked(newState);
         }

         if (this.adBlockPanel != null) {
            // 8 is View.GONE and 0 is View.VISIBLE, so the panel shows only when blocking was just
            // turned on.
            this.adBlockPanel.setVisibility(wasEnabled ? 8 : 0);
            if (!wasEnabled) {
               this.activity.updateAdBlockToggle(this.statusText, this.checkBox);
            }
         }

         String message = wasEnabled ? "Ad Blocker disabled" : "Ad Blocker enabled";
         Toast.makeText(this.activity, message, 0).show();
         if (!wasEnabled) {
            this.activity.checkForUpdates(true);
            this.activity.initAdBlocking();
         }

         Tab tab = (Tab)this.activity.tabManager.c;
         if (tab != null && tab.webView != null) {
            tab.webView.reload();
         }
      } catch (Exception toggleError) {
         Log.e("BrowserActivity", "Error toggling ad blocker", toggleError);
      }

   }
}
