/*
 * Handles the keyboard action key for three text inputs, chosen by the mode given at construction.
 * Mode 0 runs find-in-page in a BrowserActivity. Mode 1 opens the URL bar's text. Any other mode
 * searches a PageSourceActivity's source. Each branch casts the stored activity, so the mode must
 * match the activity type passed in. The search branches first cancel the delayed search queued
 * while typing, then search at once.
 */
package app.browser.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import app.action2.TaskRunnable;
import app.base.BaseActivity;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.browser.PageSourceActivity;

public final class EditorActionListener implements TextView.OnEditorActionListener {

    /**
     * Activity whose inputs this listener serves; onEditorAction casts it according to mode.
     */
    public final BaseActivity target;

    // 0: find-in-page input, 1: URL bar, otherwise page source search
    public final int mode;

    public EditorActionListener(BaseActivity owner, int mode) {
        this.mode = mode;
        this.target = owner;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        switch (mode) {
            case 0: {
                return handleFind((BrowserActivity) this.target, actionId);
            }
            case 1: {
                return handleEditor((BrowserActivity) this.target, actionId);
            }
            default: {
                return handleEditor((PageSourceActivity) this.target, actionId);
            }
        }
    }

    /**
     * Only the search action is consumed. It cancels the delayed find posted by the text watcher
     * and searches the current text. If a match is already active (findActiveIndex above 0), it
     * also steps to the next match in the current tab's WebView. Other actions return false, so
     * the default handling applies.
     */
    private boolean handleFind(BrowserActivity owner, int actionId) {
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            TaskRunnable pending = owner.adManager;
            if (pending != null) {
                owner.mainHandler2.removeCallbacks(pending);
            }
            owner.findInPage(owner.findInput.getText().toString());
            Tab tab = (Tab) owner.tabManager.c;
            if (tab != null) {
                WebView webView = tab.webView;
                if (webView != null && owner.findActiveIndex > 0) {
                    webView.findNext(true);
                }
            }
            return true;
        }
        BrowserActivity instance = BrowserActivity.instance;
        return false;
    }

    /**
     * Navigates on any action id and returns true even when the trimmed text is empty, so a blank
     * submit is consumed with no effect. After navigating, it hides the suggestions and the
     * keyboard and drops focus.
     */
    private boolean handleEditor(BrowserActivity owner, int actionId) {
        String url = owner.urlEditText.getText().toString().trim();
        if (!url.isEmpty()) {
            owner.navigateTo(url);
            owner.hideSearchResults();
            owner.hideKeyboard();
            owner.urlEditText.clearFocus();
        }
        return true;
    }

    private boolean handleEditor(PageSourceActivity owner, int actionId) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            return false;
        }

        // Run the pending search immediately instead of waiting for the delay
        TaskRunnable pending = owner.pendingSearchTask;
        if (pending != null) {
            owner.handler.removeCallbacks(pending);
        }
        owner.searchInBackground(owner.searchInput.getText().toString());
        owner.showNextMatch();
        return true;
    }
}
