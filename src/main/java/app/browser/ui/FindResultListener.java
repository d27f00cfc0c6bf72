/*
 * Receives WebView find-in-page progress. Once counting is done, it stores numberOfMatches in
 * findActiveIndex and activeMatchOrdinal + 1 in findMatchCount, then shows them as
 * findMatchCount/findActiveIndex in the activity's emptyText view.
 */
package app.browser.ui;

import android.webkit.WebView;

import com.obdefen.manager.browser.BrowserActivity;

/** Listener for in-page find results */
public final class FindResultListener implements WebView.FindListener {
    public final BrowserActivity activity;

    public FindResultListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
        BrowserActivity browserActivity = this.activity;
        if (isDoneCounting) {
            browserActivity.findActiveIndex = numberOfMatches;
            // The ordinal is zero-based, so ordinal 2 among 5 matches gives findMatchCount 3 and
            // the label 3/5.
            browserActivity.findMatchCount = activeMatchOrdinal + 1;
            browserActivity.emptyText.setText(browserActivity.findMatchCount + "/" + browserActivity.findActiveIndex);
        } else {
            // Callbacks that arrive while counting is still running change nothing.
            BrowserActivity instance = BrowserActivity.instance;
            browserActivity.getClass();
        }
    }
}
