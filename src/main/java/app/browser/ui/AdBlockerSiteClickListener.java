package app.browser.ui;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.adblock.AdBlocker;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.HashSet;

/**
 * The "disable for this site" menu row: adds the current page's host to the ad-block whitelist or
 * removes it, updates the row and reloads the page so the change applies.
 */
public final class AdBlockerSiteClickListener implements View.OnClickListener {
    public final int mode;
    public final BrowserActivity activity;
    public final TextView label;
    public final CheckBox checkBox;

    public AdBlockerSiteClickListener(BrowserActivity activity, TextView label, CheckBox checkBox, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.label = label;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(View v) {
        try {
            Tab tab = (Tab) this.activity.tabManager.c;
            if (tab == null || tab.webView == null) return;
            String host = AdBlocker.extractHost(tab.webView.getUrl());
            if (host == null || host.isEmpty()) return;
            HashSet whitelist = AdBlocker.loadWhitelist(this.activity);
            if (!whitelist.remove(host)) {
                whitelist.add(host);
            }
            AdBlocker.saveWhitelist(this.activity, whitelist);
            this.activity.updateAdBlockToggle(this.label, this.checkBox);
            tab.webView.reload();
        } catch (Exception e) {
            Log.e("BrowserActivity", "Error toggling site whitelist", e);
        }
    }
}
