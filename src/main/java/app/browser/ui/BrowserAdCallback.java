/*
 * Sends native ad results, link-list events and ad blocker reloads to one BrowserActivity. In the
 * ad callbacks, kind 1 logs a load or a failure, and any other kind logs a refresh. Either way the
 * home native ad is shown only while the activity is active. Work that touches views goes through
 * runOnUiThread or is posted to the home view. Filter reloads run on a new thread or on the
 * cosmetic filter executor.
 */
package app.browser.ui;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.nativead.NativeAd;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;

import app.ads.DeferredTask;
import app.ads.NativeAdCallback;
import app.action2.TaskRunnable;
import app.adblock.AdBlocker;
import app.scriptlet.CosmeticFilterManager;
import app.scriptlet.FilterLoadTask;
import app.tasks.AdBlockReloadTask;

public final class BrowserAdCallback implements NativeAdCallback, LinkCallback {
    public final BrowserActivity browser;
    /**
     * Selects the branch in onAdFailed and onAdLoaded; only kind 1 logs a failure.
     */
    public final int kind;

    public BrowserAdCallback(BrowserActivity browserActivity, int i) {
        this.kind = i;
        this.browser = browserActivity;
    }

    private final void reset() {
    }

    @Override
    public final void onAdFailed() {
        switch (this.kind) {
            case 1:
                Log.d("BrowserActivity","[ADS] Browser Home ad failed to load");
                return;
            default:
                return;
        }
    }

    @Override
    public final void onAdLoaded(NativeAd nativeAd) {
        switch (this.kind) {
            case 1:
                BrowserActivity browserActivity = this.browser;
                // An ad load can finish late, so the ad is shown only while the activity is still
                // active.
                if (!browserActivity.isActive()) return;
                Log.d("BrowserActivity","[ADS] Browser Home ad loaded");
                BrowserActivity.showHomeNativeAd(browserActivity);
                return;
            default:
                BrowserActivity browserActivity2 = this.browser;
                if (!browserActivity2.isActive()) return;
                Log.d("BrowserActivity","[ADS] Browser Home ad refreshed");
                BrowserActivity.showHomeNativeAd(browserActivity2);
                return;
        }
    }

    public final void onLoadFailed(String str) {
        // Clears entriesDirty right away, then passes the failure message to TaskRunnable mode 5
        // through runOnUiThread.
        this.browser.entriesDirty = false;
        this.browser.runOnUiThread(new TaskRunnable(5, this, str));
    }

    @Override
    public final void onLinkSelected(UrlTarget itemData) {
        this.browser.urlEditText.setText(itemData.url);
        // Puts the cursor after the last character so typing appends; for example, a 19-character
        // URL gets selection 19.
        this.browser.urlEditText.setSelection(itemData.url.length());
    }

    /**
     * With z true, this restarts the blocker reload on a named background thread, queues a
     * cosmetic filter reload, and posts a follow-up to the home view after 500 ms. With z false it
     * only starts async init. Nothing happens while the activity is inactive, and any exception is
     * swallowed.
     */
    public final void reloadAdBlocker(boolean z) {
        BrowserActivity browserActivity = this.browser;
        if (browserActivity.isActive()) {
            try {
                if (z) {
                    HashSet hashSet = AdBlocker.blockedDomains;
                    try {
                        Context applicationContext = browserActivity.getApplicationContext();
                        new Thread(new AdBlockReloadTask(applicationContext, 5), "AdBlocker-Reload").start();
                    } catch (Exception e) {
                        Log.e("AdBlocker", "Error starting reload thread", e);
                    }
                    CosmeticFilterManager cosmeticFilterManager = CosmeticFilterManager.getInstance(browserActivity);
                    ExecutorService executorService = cosmeticFilterManager.executor;
                    if (executorService != null) {
                        try {
                            // Submitting to a shut-down executor throws
                            // RejectedExecutionException, so the reload is skipped once the
                            // executor has been shut down.
                            if (!executorService.isShutdown() && !executorService.isTerminated()) {
                                executorService.execute(new FilterLoadTask(cosmeticFilterManager, 1));
                            }
                        } catch (Exception e2) {
                            Log.e("CosmeticFilterManager", "Error starting reload", e2);
                        }
                    }
                    View view = browserActivity.homeView;
                    if (view != null) {
                        // DeferredTask mode 5 runs on the UI thread 500 ms later; when there is no
                        // home view it is never posted.
                        view.postDelayed(new DeferredTask(this, 5), 500L);
                    }
                } else {
                    AdBlocker.initAsync(browserActivity);
                }
            } catch (Exception e3) {
            }
        }
    }

    @Override
    public final void onLinkRemoved(UrlTarget itemData) {
        String str = itemData.title;
        if (str == null || str.isEmpty()) {
            str = itemData.url;
        }
        this.browser.navigateTo(str);
        // Focus is cleared only when the URL field exists, but the results list and keyboard are
        // hidden either way.
        if (this.browser.urlEditText != null) {
            this.browser.urlEditText.clearFocus();
        }
        this.browser.hideSearchResults();
        this.browser.hideKeyboard();
    }
}
