package app.browser.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.action2.TaskRunnable;

/**
 * Hands every navigation in its WebView to the activity through PostRunnable, instead of loading
 * it there.
 */
public final class BrowserWebViewClient extends WebViewClient {
    public final BrowserChromeClient current;
    public final boolean newTab;
    public final boolean[] blocker;
    public final TaskRunnable callback;

    public BrowserWebViewClient(BrowserChromeClient client, boolean[] blocker, boolean newTab, TaskRunnable callback) {
        this.current = client;
        this.blocker = blocker;
        this.newTab = newTab;
        this.callback = callback;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Null, empty and about:blank URLs are ignored, so the blank starting page triggers no
        // load.
        if (url != null && !url.isEmpty()) {
            if (!url.equals("about:blank")) {
                new Handler(Looper.getMainLooper()).post(new PostRunnable(this, this.blocker, url, this.newTab, this.callback, 1));
            }
        }
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Posted to the main looper (the popup WebView is never attached, so its own queue would
        // never run) so the activity acts after this callback returns. Returning true stops this
        // WebView from loading the URL.
        new Handler(Looper.getMainLooper()).post(new PostRunnable(this, this.blocker, url, this.newTab, this.callback, 0));
        return true;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request without a URL returns false, so the WebView loads it itself.
        if (request != null && request.getUrl() != null) {
            shouldOverrideUrlLoading(view, request.getUrl().toString());
            return true;
        }
        return false;
    }
}
