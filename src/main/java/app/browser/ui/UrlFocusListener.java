package app.browser.ui;

import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * Focus on the URL bar: gaining it selects the whole address once, after the touch has placed
 * the cursor (BrowserUiTask 2); losing it drops the suggestion list.
 */
public final class UrlFocusListener implements View.OnFocusChangeListener {

    public final BrowserActivity activity;

    public UrlFocusListener(BrowserActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            activity.isDownloading = true;
            view.post(new BrowserUiTask(activity, 2));
        } else {
            activity.hideSearchResults();
        }
    }
}
