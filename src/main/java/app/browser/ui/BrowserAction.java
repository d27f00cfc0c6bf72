/*
 * Runnable that carries one text value and, when run, acts on it according to the mode fixed at
 * construction. Mode 0 passes it to the browser's startDownload, and mode 1 loads it as a URL in
 * the current tab's WebView. Every other mode shows a generic installation-failure message with
 * the text as the detail. Modes 0 and 1 read the static BrowserActivity.instance when they run.
 */
package app.browser.ui;

import android.webkit.WebView;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import androidx.work.TabManager;
import app.installer.InstallerHelper;
import app.util.AppUtils;

public final class BrowserAction implements Runnable {
    public final int mode;
    public final String text;

    public BrowserAction(String url, int mode) {
        this.mode = mode;
        this.text = url;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                String url = this.text;
                BrowserActivity.instance.startDownload(url);
                return;

            case 1:
                TabManager tabManager = BrowserActivity.instance.tabManager;
                if (tabManager != null) {
                    // Each step from the tab manager to the WebView is null-checked, so the load
                    // is silently skipped when any step is missing.
                    Tab tab = (Tab) tabManager.c;
                    if (tab != null) {
                        WebView webView = tab.webView;
                        if (webView != null) {
                            webView.loadUrl(this.text);
                        }
                    }
                }
                return;

            // Mode 2 and the default branch behave identically.
            case 2:
                InstallerHelper.showInstallFailed(AppUtils.getStringSafe(R.string.error_installation_generic), this.text);
                return;

            default:
                InstallerHelper.showInstallFailed(AppUtils.getStringSafe(R.string.error_installation_generic), this.text);
                return;
        }
    }
}
