package app.browser.ui;

import android.content.DialogInterface;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * Answers the "remove site" question for a Most Visited entry. Mode 0 removes the pin this time
 * only, so the site may come back from history; mode 1 also blacklists the URL for good.
 */
public final class BlacklistClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final BrowserActivity activity;
    public final TabInfo site;

    public BlacklistClickListener(BrowserActivity activity, TabInfo site, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.site = site;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HistoryManager store = this.activity.bookmarkStore;
        String url = this.site.url;
        if (this.mode == 1) {
            store.blacklistedUrls.add(url);
            store.context.getSharedPreferences("browser_history", 0).edit().putStringSet("blacklisted_urls", store.blacklistedUrls).apply();
        }
        store.removePinnedSite(url);
        this.activity.clearCachedTabs();
        this.activity.renderMostVisited(true);
    }
}
