/*
 * Dispatches one click by mode: 0 toggles the current page's host on the ad-blocker whitelist,
 * refreshes the toggle views, shows a toast and reloads the page; 1 adds a popup's domain to the
 * popup blocker's blocked set and removes it from the allowed set; any other value closes both
 * dialogs and opens the chosen file in the in-app video or audio player, chosen by extension. The
 * three loosely typed fields are cast differently per mode, so a caller must pass exactly the
 * types that mode expects or onClick throws ClassCastException.
 */
package app.browser.ui;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.adblock.AdBlocker;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.browser.BrowserActivity;
import androidx.appcompat.app.AlertDialog;
import app.dialog.FileActionSheet;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public final class ActionClickListener implements View.OnClickListener {

  /**
   * Holds the activity for modes 0 and 1 and the file action sheet for any other mode; second and
   * third are likewise reinterpreted per mode.
   */
  public final Object first;
  public final android.view.KeyEvent.Callback second;
  public final Object third;
  public final int mode;

  public ActionClickListener(Object first, android.view.KeyEvent.Callback second, Object third, int mode) {
    this.mode = mode;
    this.first = first;
    this.second = second;
    this.third = third;
  }

  @Override
  public void onClick(View v) {
    switch(mode) {
      case 0: {
        BrowserActivity activity = (BrowserActivity)first;
        TextView adBlockLabel = (TextView)second;
        CheckBox adBlockCheckbox = (CheckBox)third;
        // Toggle whitelist for current site
        try {
          Tab ct = activity.tabManager != null ? (Tab) activity.tabManager.c : null;
          // break leaves the switch, so with no tab or WebView nothing is changed, no toast
          // appears and nothing reloads.
          if (ct == null || ct.webView == null) break;
          String cu = ct.webView.getUrl();
          // Internal pages with about:, file: or data: URLs have no site to whitelist, so they are
          // skipped.
          if (cu == null || cu.isEmpty() || cu.startsWith("about:") || cu.startsWith("file:") || cu.startsWith("data:")) break;
          // This is read before the change and decides both the direction of the toggle and the
          // toast: a site that was whitelisted is removed, which means blocking is enabled for it
          // again.
          boolean whitelisted = AdBlocker.isWhitelisted(activity, cu);
          if (whitelisted) {
            try {
              String host = AdBlocker.extractHost(cu);
              if (host != null && !host.isEmpty()) {
                // The whole set is loaded, changed and saved back; removing a host that is not
                // present changes nothing, but the set is still saved.
                java.util.HashSet<String> wl = AdBlocker.loadWhitelist(activity);
                wl.remove(host);
                AdBlocker.saveWhitelist(activity, wl);
              }
            } catch (Exception e) { Log.e("AdBlocker", "Error removing site from whitelist", e); }
          } else {
            try {
              String host = AdBlocker.extractHost(cu);
              if (host != null && !host.isEmpty()) {
                java.util.HashSet<String> wl = AdBlocker.loadWhitelist(activity);
                // Adding a host that is already present leaves the set unchanged.
                wl.add(host);
                AdBlocker.saveWhitelist(activity, wl);
              }
            } catch (Exception e) { Log.e("AdBlocker", "Error adding site to whitelist", e); }
          }
          // Runs after the save, so the label and checkbox read the new state.
          activity.updateAdBlockToggle(adBlockLabel, adBlockCheckbox);
          // Show toast with site domain
          String toastHost; try { toastHost = android.net.Uri.parse(cu).getHost(); if (toastHost != null && toastHost.startsWith("www.")) toastHost = toastHost.substring(4); } catch (Exception e) { toastHost = null; }
          if (toastHost != null) { android.widget.Toast.makeText(activity, activity.getString(whitelisted ? R.string.ad_blocker_enabled_for_site : R.string.ad_blocker_disabled_for_site, toastHost), android.widget.Toast.LENGTH_SHORT).show(); }
          // Reload page to apply change
          ct.webView.reload();
        } catch (Exception e) { Log.e("BrowserActivity", "Error toggling site whitelist", e); }
        break;
      }
      case 1: {
        BrowserActivity activity = (BrowserActivity)first;
        BottomSheetDialog overlayDialog = (BottomSheetDialog)second;
        String blockedUrl = (String)third;
        // Always block this popup domain
        overlayDialog.dismiss();
        PopupBlocker adController = activity.adController;
        String domain = PopupBlocker.extractDomain(blockedUrl);
        if (domain != null && !domain.isEmpty()) {
          // Both sets are created on demand so add and remove below cannot hit null.
          if (adController.blockedDomains == null) adController.blockedDomains = new java.util.HashSet<>();
          if (adController.allowedDomains == null) adController.allowedDomains = new java.util.HashSet<>();
          adController.blockedDomains.add(domain);
          // Removing from the allowed set keeps a domain from being in both sets at once.
          adController.allowedDomains.remove(domain);
          adController.save();
        }
        // The toast is shown even when the domain was null or empty and nothing was saved.
        android.widget.Toast.makeText(activity, R.string.popup_always_blocked_toast, android.widget.Toast.LENGTH_SHORT).show();
        break;
      }
      default: {
        FileActionSheet sheet = (FileActionSheet)first;
        AlertDialog dialog = (AlertDialog)second;
        String ext = (String)third;
        // Try internal player first
        dialog.dismiss();
        sheet.dismiss();
        if (sheet.getContext() == null || sheet.file == null || sheet.file.filePath == null) break;
        android.content.Intent intent;
        // Matching is exact and case-sensitive, so "MP4", or any extension not listed, goes to the
        // audio player.
        switch(ext) {
          case "mp4": case "mkv": case "avi": case "mov": case "webm":
          case "3gp": case "flv": case "m4v":
            intent = new android.content.Intent(sheet.getContext(), VideoPlayerActivity.class);
            intent.putExtra("video_path", sheet.file.filePath);
            intent.putExtra("video_title", sheet.file.fileName);
            break;
          default:
            intent = new android.content.Intent(sheet.getContext(), AudioPlayerActivity.class);
            intent.putExtra("audio_path", sheet.file.filePath);
            intent.putExtra("audio_title", sheet.file.fileName);
            break;
        }
        sheet.startActivity(intent);
        break;
      }
    }
  }
}
