package app.browser.ui;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;

import app.action2.TaskRunnable;
import com.obdefen.manager.browser.BrowserActivity;

/**
 * One watcher class serves two inputs. Mode 0 drives URL-bar suggestions, and any other mode
 * drives find-in-page.
 */
public final class SearchTextWatcher implements TextWatcher {

    public final BrowserActivity activity;

    // 0: URL bar suggestions, otherwise find-in-page
    public final int mode;

    public SearchTextWatcher(BrowserActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    private void clearHighlight(Editable s) {
    }

    private void resetCounter(Editable s) {
    }

    private void notifyBeforeChange(int start, int before, int count, CharSequence s) {
    }

    private void notifyAfterChange(int start, int before, int count, CharSequence s) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        int currentMode = this.mode;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int before, int count) {
        int currentMode = this.mode;
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        switch (mode) {
            case 0: {
                BrowserActivity activity = this.activity;
                // Suggestions run only while the URL bar has focus, so text set in code while it
                // is unfocused is ignored.
                if (activity.urlEditText.hasFocus()) {
                    String query = s.toString().trim();
                    // An empty or whitespace-only query cancels pending loads instead of posting a
                    // search.
                    if (query.isEmpty()) {
                        activity.hideSearchResults();
                    } else {
                        // Debounce: drop the pending query and post the new one
                        Handler handler = activity.mainHandler;
                        activity.activityFlag.set(false);
                        BrowserTask runnable = activity.downloadsManager;
                        if (runnable != null) {
                            handler.removeCallbacks(runnable);
                        }
                        // This is a 300 ms debounce. The runnable is kept in the field so the next
                        // keystroke can remove it before it runs.
                        handler.postDelayed(activity.downloadsManager = new BrowserTask(activity, query, 0), 300L);
                    }
                }
                return;
            }
            default: {
                BrowserActivity activity = this.activity;
                // Any queued find is cancelled first, so clearing the text also drops a search
                // that has not run yet.
                Handler handler = activity.mainHandler2;
                TaskRunnable pending = activity.adManager;
                if (pending != null) {
                    handler.removeCallbacks(pending);
                }

                String query = s.toString();
                // Empty text clears the highlights and resets the counter to "0/0" with both
                // indexes at zero.
                if (query.isEmpty()) {
                    Tab tab = (Tab) activity.tabManager.current;
                    if (tab != null) {
                        WebView webView = tab.webView;
                        if (webView != null) {
                            webView.clearMatches();
                        }
                    }
                    activity.emptyText.setText("0/0");
                    activity.findActiveIndex = 0;
                    activity.findMatchCount = 0;
                } else {
                    // This is a 400 ms debounce. The stored runnable lets the next edit, or the
                    // search key, cancel it.
                    handler.postDelayed(activity.adManager = new TaskRunnable(8, this, query), 400L);
                }
                return;
            }
        }
    }
}
