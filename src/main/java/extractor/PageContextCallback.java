/*
 * Takes the script result for a long-pressed link or image and shows a ContextMenuDialog with the
 * stored URLs and titles. It passes itself as the menu's listener.
 */
package extractor;

import android.webkit.ValueCallback;

import app.browser.ui.ContextMenuDialog;
import app.browser.ui.Tab;

import com.obdefen.manager.browser.BrowserActivity;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Gets the text around a long-pressed link or image ({linkText, imageAlt}, JSON-encoded) and opens
 * the context menu for it, while the activity is alive and the tab still shows.
 */
public final class PageContextCallback implements ValueCallback<String> {
    public final int kind;
    public final BrowserActivity browser;
    public final String linkTitle;
    public final String linkUrl;
    public final String imageUrl;
    public final Tab tab;

    public PageContextCallback(BrowserActivity browser, String linkTitle, String linkUrl, String imageUrl, Tab tab, int kind) {
        this.kind = kind;
        this.browser = browser;
        this.linkTitle = linkTitle;
        this.linkUrl = linkUrl;
        this.imageUrl = imageUrl;
        this.tab = tab;
    }

    @Override
    public final void onReceiveValue(String value) {
        // Drops the result if the activity is gone or another tab is current, so no menu opens
        // over the wrong page.
        if (!this.browser.isActive() || this.browser.tabManager.c != this.tab) return;
        String linkText = null;
        String imageAlt = null;
        try {
            // The value arrives JSON-encoded, so the string is decoded first and then parsed. On a
            // non-string value, both texts stay null.
            JSONObject result = new JSONObject((String) new JSONTokener(value).nextValue());
            linkText = result.optString("linkText", "");
            imageAlt = result.optString("imageAlt", "");
        } catch (Exception ignored) {
        }
        ContextMenuDialog menu = new ContextMenuDialog();
        menu.listener = this;
        menu.linkUrl = this.linkUrl;
        menu.imageUrl = this.imageUrl;
        // A non-empty stored title wins. For example, "" with linkText "Home" gives "Home".
        menu.linkTitle = this.linkTitle != null && !this.linkTitle.isEmpty() ? this.linkTitle : linkText;
        menu.imageTitle = imageAlt;
        menu.show(this.browser.getSupportFragmentManager(), "context_menu");
    }
}
