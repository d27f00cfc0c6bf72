/*
 * Serves as the browser activity's pull-to-refresh listener and scroll check, and acts on the
 * outcome of a remote blocklist check. A refresh reloads the WebView of the Tab held in
 * tabManager.c and then stops the spinner, while the scroll check lets the pull gesture start only
 * when that page is at its top. handleResult either offers a BlocklistUpdateDialog or calls
 * AdBlocker.initAsync, and falls back to initAsync when anything along the way throws.
 */
package app.browser.ui;

import android.webkit.WebView;

import app.adblock.AdBlocker;
import app.adblock.RemoteCheckResult;
import app.dialog.BlocklistUpdateDialog;
import android.view.View;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.obdefen.manager.browser.BrowserActivity;

public final class BrowserCallbacks implements SwipeRefreshLayout.OnRefreshListener, SwipeRefreshLayout.OnChildScrollUpCallback {

    public final BrowserActivity activity;

    public BrowserCallbacks(BrowserActivity activity) {
        this.activity = activity;
    }

    /**
     * Does nothing once the activity is inactive. Case table: enabled false shows the dialog;
     * enabled true with changed true and failed false shows the dialog; every other combination
     * calls initAsync, since both remaining branches do the same thing.
     */
    public void handleResult(RemoteCheckResult result) {
        final BrowserActivity activity = this.activity;
        final RemoteCheckResult fresh = result;

        try {
            if (!activity.isActive()) {
                return;
            }

            boolean localExists = fresh.failed;
            if (!fresh.enabled || fresh.changed && !localExists) {
                final String url = fresh.lastModified;
                final String etag = fresh.etag;

                try {
                    if (activity.isActive()) {
                        BlocklistUpdateDialog dialog = new BlocklistUpdateDialog(activity);
                        // lastModified and etag are copied into the dialog's downloadUrl and
                        // downloadPath fields as they stand, and the dialog gets a
                        // BrowserAdCallback with code 5.
                        dialog.downloadUrl = url;
                        dialog.downloadPath = etag;
                        dialog.host = new BrowserAdCallback(activity, 5);

                        dialog.show();
                    }
                } catch (Exception ignored) {
                    // If building or showing the dialog throws, the ad blocker is still started
                    // directly.
                    AdBlocker.initAsync(activity);
                }
            } else if (localExists) {
                AdBlocker.initAsync(activity);
            } else {
                AdBlocker.initAsync(activity);
            }
        } catch (Exception ignored) {
            try {
                AdBlocker.initAsync(activity);
            } catch (Exception ignored2) {
            }
        }
    }

    @Override
    public void onRefresh() {
        BrowserActivity activity = this.activity;

        Tab tab = (Tab) activity.tabManager.c;
        if (tab != null) {
            WebView webView = tab.webView;
            if (webView != null) {
                activity.reloadWebView(webView);
            }
        }
        // Cleared whether or not a reload happened, so the indicator does not keep spinning when
        // there is no tab or WebView.
        activity.swipeRefresh.setRefreshing(false);
    }

    @Override
    public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
        final BrowserActivity activity = this.activity;

        Tab tab = (Tab) activity.tabManager.c;
        if (tab != null) {
            WebView webView = tab.webView;
            // A positive scrollY means the page is scrolled down, so returning true lets the
            // WebView scroll up instead of starting a refresh; at scrollY 0, or with no tab or
            // WebView, false lets the pull trigger onRefresh.
            if (webView != null && webView.getScrollY() > 0) {
                return true;
            }
        }
        return false;
    }
}
