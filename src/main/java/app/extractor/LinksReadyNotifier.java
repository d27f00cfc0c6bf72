/*
 * Delivers the final link list from a background extraction to the browser on the main thread. An
 * empty list fails the load with the no_links_found message. Otherwise the browser's
 * deepScanActive flag is cleared and a TaskRunnable with code 6 carries the list to the UI thread.
 * ExtractionTask posts it with mode 0.
 */
package app.extractor;

import com.obdefen.manager.R;

import java.util.ArrayList;
import java.util.List;

import app.action2.TaskRunnable;
import app.browser.ui.BrowserAdCallback;

public final class LinksReadyNotifier implements Runnable {
    public final int mode;
    public final RemoteExtractor extractor;
    public final ArrayList links;
    public final BrowserAdCallback callback;

    public LinksReadyNotifier(RemoteExtractor extractor, ArrayList links, BrowserAdCallback callback, int mode) {
        this.mode = mode;
        this.extractor = extractor;
        this.links = links;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                RemoteExtractor staticMethodContext = this.extractor;
                ArrayList linksList = this.links;
                BrowserAdCallback browserCallback = this.callback;
                // links must not be null. An empty list is the only case treated as failure, and
                // in that case deepScanActive is left as it was.
                if (linksList.isEmpty()) {
                    String noLinksMsg = staticMethodContext.appContext.getString(R.string.no_links_found);
                    browserCallback.onLoadFailed(noLinksMsg);
                } else {
                    // deepScanActive is cleared only on this path, before the list goes to the
                    // UI thread.
                    browserCallback.browser.deepScanActive = false;
                    browserCallback.browser.runOnUiThread(new TaskRunnable(6, browserCallback, linksList));
                }
                return;
            // Any mode other than 0 does exactly the same work as mode 0.
            default:
                RemoteExtractor remoteExtractor = this.extractor;
                List otherLinksList = this.links;
                BrowserAdCallback otherCallback = this.callback;
                if (otherLinksList.isEmpty()) {
                    String otherNoLinksMsg = remoteExtractor.appContext.getString(R.string.no_links_found);
                    otherCallback.onLoadFailed(otherNoLinksMsg);
                } else {
                    otherCallback.browser.deepScanActive = false;
                    otherCallback.browser.runOnUiThread(new TaskRunnable(6, otherCallback, otherLinksList));
                }
                return;
        }
    }
}
