package com.vungle.ads.internal.ui;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import app.browser.ui.BrowserAdCallback;
import app.extractor.ExtractionTask;
import app.extractor.ExtractorConfig;
import app.extractor.RemoteExtractor;

/**
 * App Runnable of the deep scan for "shortener_decode" sites, posted on the extractor's main
 * handler: reads the page's HTML from its WebView and hands it to ExtractionTask mode 0 on the
 * extractor's executor, with the page URL and its cookies.
 */
public final class a_2 implements Runnable, ValueCallback<String> {
    public final RemoteExtractor extractor;
    public final WebView view;
    public final BrowserAdCallback callback;
    public final ExtractorConfig site;
    public final String url;
    public final String cookies;

    public a_2(RemoteExtractor extractor, WebView view, BrowserAdCallback callback, ExtractorConfig site, String url, String cookies) {
        this.extractor = extractor;
        this.view = view;
        this.callback = callback;
        this.site = site;
        this.url = url;
        this.cookies = cookies;
    }

    @Override
    public final void run() {
        this.view.evaluateJavascript("(function() { return document.documentElement.outerHTML; })();", this);
    }

    @Override
    public final void onReceiveValue(String html) {
        this.extractor.executor.execute(new ExtractionTask(this.extractor, html, this.callback, this.site, this.url, this.cookies));
    }
}
