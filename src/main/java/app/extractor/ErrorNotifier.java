/*
 * Turns a numeric failure code into a localized message and reports it through the callback's
 * onLoadFailed. ExtractionTask posts instances to the extractor's main handler when a background
 * step fails. Codes 0 to 5 each pick a string resource, but code 4 instead schedules a
 * DeferredTask on the browser's UI thread. Any other code, such as the 6 that ExtractionTask can
 * post, falls to the invalid-URL message.
 */
package app.extractor;

import com.obdefen.manager.R;

import app.ads.DeferredTask;
import app.browser.ui.BrowserAdCallback;

public final class ErrorNotifier implements Runnable {
    public final int errorCode;
    public final RemoteExtractor extractor;
    public final BrowserAdCallback callback;

    public ErrorNotifier(RemoteExtractor extractor, BrowserAdCallback callback, int errorCode) {
        this.errorCode = errorCode;
        this.extractor = extractor;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // Codes as ExtractionTask posts them: 0 means the shortener decode gave nothing, 1 an
        // empty cleaned page, 2 an empty fetched watching page, 3 no shortener or watching link
        // found, and 5 a watching page of 500 characters or fewer.
        switch (errorCode) {
            case 0:
                String decodeError = extractor.appContext.getString(R.string.error_decoding_link);
                this.callback.onLoadFailed(decodeError);
                return;
            case 1:
                String fetchError = extractor.appContext.getString(R.string.error_empty_page);
                this.callback.onLoadFailed(fetchError);
                return;
            case 2:
                String decodeWatchError = extractor.appContext.getString(R.string.error_opening_watching_page);
                this.callback.onLoadFailed(decodeWatchError);
                return;
            case 3:
                String stepError = extractor.appContext.getString(R.string.watching_link_not_found);
                this.callback.onLoadFailed(stepError);
                return;
            case 4:
                String deepScanMsg = extractor.appContext.getString(R.string.deep_scan_in_progress);
                // Unlike the other codes this one does not fail the load; it hands code 4 to a
                // DeferredTask run on the browser's UI thread.
                BrowserAdCallback ac = this.callback;
                ac.browser.runOnUiThread(new DeferredTask(ac, 4));
                return;
            case 5:
                String scanError = extractor.appContext.getString(R.string.error_opening_watching_page);
                this.callback.onLoadFailed(scanError);
                return;
            default:
                String defaultMsg = extractor.appContext.getString(R.string.error_invalid_url);
                this.callback.onLoadFailed(defaultMsg);
                return;
        }
    }
}
