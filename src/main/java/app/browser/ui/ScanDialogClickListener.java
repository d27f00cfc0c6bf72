/*
 * Handles button clicks in the download scanner dialog by action code: 0 dismisses it, 1 gathers
 * selected media and hands them on, and any other code starts a deep scan of the current tab's
 * page through RemoteExtractor. Gathering merges selected history entries with pending
 * loadedEntries, skipping URLs already collected, then posts the list after 1.5 seconds. The deep
 * scan checks WebView, URL, loaded config and a matching site entry in that order, reporting the
 * first failure to a BrowserAdCallback; a matched site is either shortener-decoded or has its
 * script run, both posted on the extractor's main handler.
 */
package app.browser.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import app.ads.DeferredTask;
import app.core.Holder;
import app.extractor.ExtractorConfig;
import app.extractor.PlayerProbeTask;
import app.extractor.RemoteExtractor;
import app.log.AppLog;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * ScanDialogClickListener
 * Handles click actions within DownloadScannerDialog
 * Action 0: Dismiss dialog
 * Action 1: Collect selected and pending media and hand them on after a short delay
 * Other: Deep scan of the current page
 */
public final class ScanDialogClickListener implements View.OnClickListener {

    /**
     * 0 closes, 1 gathers media, any other value runs the deep scan.
     */
    public final int action;
    public final DownloadScannerDialog dialog;

    public ScanDialogClickListener(DownloadScannerDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    /**
     * Handle click event based on action type
     */
    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                // Action 0: Close dialog
                dialog.dismiss();
                break;

            case 1:
                // Gathering needs dialog.analyticsListener; its fields are cast to the
                // BrowserActivity and the DownloadScannerDialog to update.
                if (dialog.analyticsListener != null) {
                    dialog.showLoading(false);
                    androidx.media3.exoplayer.analytics.b_2 holder = dialog.analyticsListener;
                    BrowserActivity activity = (BrowserActivity) holder.b;
                    DownloadScannerDialog targetDialog = (DownloadScannerDialog) holder.c;
                    Tab tab = (Tab) activity.tabManager.c;
                    // When the current tab or its WebView is missing nothing is collected or
                    // posted, though loading has already been set on this dialog.
                    if (tab != null && tab.webView != null) {
                        targetDialog.showLoading(false);
                        ArrayList<DetectedMedia> found = new ArrayList<>();
                        // Selected history entries go first, in list order.
                        for (DetectedMedia item : (List<DetectedMedia>) activity.history) {
                            if (item != null && item.selected) {
                                found.add(item);
                            }
                        }
                        // Holding the loadedEntries lock keeps other code that synchronizes on it
                        // from changing the list mid-loop.
                        synchronized (activity.loadedEntries) {
                            // Add pending media whose URL is not listed yet
                            pending:
                            for (DetectedMedia item : (List<DetectedMedia>) activity.loadedEntries) {
                                // Pending entries with a null URL are skipped; others are matched
                                // by exact URL; e.g. selected history a, b plus pending b, c
                                // yields a, b, c.
                                if (item != null && item.url != null) {
                                    // Size is re-read per pending item, so pending entries added
                                    // earlier in this loop are also compared.
                                    int size = found.size();
                                    int index = 0;
                                    while (index < size) {
                                        DetectedMedia existing = found.get(index);
                                        index++;
                                        if (existing != null && item.url.equals(existing.url)) {
                                            continue pending;
                                        }
                                    }
                                    found.add(item);
                                }
                            }
                        }
                        // The tab, list and target dialog captured now are handed on 1.5 s later
                        // on the main looper.
                        new Handler(Looper.getMainLooper())
                                .postDelayed(new androidx.media3.exoplayer.source.l_2(activity, tab, found, targetDialog, 5), 1500L);
                    }
                }
                break;

            default:
                // Deep Scan Button - Scan entire page
                if (dialog.adRequestListener != null) {
                    // Hides the button, shows loading and puts the progress text in the title
                    // before any extraction check.
                    View deepScanButton = dialog.deepScanButton;
                    if (deepScanButton != null) {
                        deepScanButton.setVisibility(View.GONE);
                    }
                    dialog.showLoading(true);
                    String message = dialog.getString(R.string.deep_scan_in_progress);
                    TextView statusText = dialog.titleView;
                    if (statusText != null && message != null) {
                        statusText.setText(message);
                    }
                    BrowserActivity activity = dialog.adRequestListener.activity;
                    Tab tab = (Tab) activity.tabManager.c;
                    if (tab != null) {
                        WebView webView = tab.webView;
                        if (webView != null) {
                            String url = webView.getUrl();
                            // Set before the checks below run, whatever their outcome.
                            activity.deepScanActive = true;
                            RemoteExtractor extractor = RemoteExtractor.getInstance(activity);
                            WebView targetView = tab.webView;
                            // Code 3 callback; every early failure below is reported to it through
                            // onLoadFailed with a localized message.
                            BrowserAdCallback callback = new BrowserAdCallback(activity, 3);
                            Handler handler = extractor.mainHandler;
                            Context context = extractor.appContext;
                            if (targetView == null) {
                                callback.onLoadFailed(context.getString(R.string.error_no_webview));
                            } else if (url != null && !url.isEmpty()) {
                                Holder config = extractor.config;
                                if (config == null) {
                                    callback.onLoadFailed(context.getString(R.string.config_not_loaded));
                                } else {
                                    // A null site means the config has no entry for this URL.
                                    ExtractorConfig site = config.findSiteForUrl(url);
                                    if (site == null) {
                                        callback.onLoadFailed(context.getString(R.string.site_not_supported));
                                    } else {
                                        AppLog.appendAndLog(new StringBuilder("extractLinks: site=").append(site.id)
                                                .append(", extractionType="), site.extractionType, "RemoteExtractor");
                                        // Shortener-decode sites need the page cookies rather than
                                        // a script.
                                        if ("shortener_decode".equals(site.extractionType)) {
                                            String empty = "";
                                            context.getString(R.string.deep_scan_in_progress);
                                            // DeferredTask code 4 is queued on the UI thread
                                            // before the extraction work is posted.
                                            activity.runOnUiThread(new DeferredTask(callback, 4));
                                            String cookie;
                                            try {
                                                // A null CookieManager or a lookup exception both
                                                // fall back to an empty cookie string.
                                                CookieManager cookieManager = CookieManager.getInstance();
                                                if (cookieManager != null) {
                                                    cookie = cookieManager.getCookie(url);
                                                } else {
                                                    cookie = "";
                                                }
                                            } catch (Exception e) {
                                                AppLog.logError(e, new StringBuilder("Failed to get cookies: "),
                                                        "RemoteExtractor");
                                                cookie = "";
                                            }
                                            String cookies = cookie != null ? cookie : empty;
                                            // The extractor's main handler receives the WebView,
                                            // callback, site, URL and cookies.
                                            handler.post(new com.vungle.ads.internal.ui.a_2(extractor, targetView, callback, site, url, cookies));
                                        } else {
                                            String script = site.script;
                                            Log.d("RemoteExtractor",
                                                    new StringBuilder("extractLinks: hasScript=")
                                                    .append(script != null && !script.isEmpty()).toString());
                                            // Other sites need a non-empty script, which
                                            // PlayerProbeTask runs on the main handler with the
                                            // page cookie.
                                            if (script != null && !script.isEmpty()) {
                                                Log.d("RemoteExtractor",
                                                        "extractLinks: Script length=" + script.length());
                                                context.getString(R.string.deep_scan_in_progress);
                                                activity.runOnUiThread(new DeferredTask(callback, 4));
                                                // Unlike the shortener path this lookup is not
                                                // guarded, so null is passed when no cookie is
                                                // stored.
                                                String cookie = CookieManager.getInstance().getCookie(url);
                                                handler.post(new PlayerProbeTask(extractor, targetView, script, url, cookie, site, callback, 0));
                                            } else {
                                                // A missing script is logged with the site id and
                                                // reported using the site name.
                                                Log.e("RemoteExtractor", "extractLinks: No script for site " + site.id);
                                                callback.onLoadFailed(context.getString(R.string.script_not_loaded, site.name));
                                            }
                                        }
                                    }
                                }
                            } else {
                                callback.onLoadFailed(context.getString(R.string.error_invalid_url));
                            }
                        }
                    }
                }
                break;
        }
    }
}
