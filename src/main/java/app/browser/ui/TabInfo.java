/*
 * Plain holder for one tab's address, title, id, load progress, icon, incognito flag and parent
 * id.
 */
package app.browser.ui;

import android.graphics.Bitmap;

public final class TabInfo {
    public String url;
    public String title;
    public long tabId;
    public int progress;
    public Bitmap favicon;
    public boolean isIncognito;
    public int parentTabId;

    /**
     * Short form: not incognito, parentTabId -1.
     */
    public TabInfo(String url, String title, long tabId, int progress, Bitmap favicon) {
        this(url, title, tabId, progress, favicon, false, -1);
    }

    public TabInfo(String url, String title, long tabId, int progress, Bitmap favicon, boolean isIncognito, int parentTabId) {
        this.url = url;
        this.title = title;
        this.tabId = tabId;
        this.progress = progress;
        this.favicon = favicon;
        this.isIncognito = isIncognito;
        this.parentTabId = parentTabId;
    }

    public final String getDisplayTitle() {
        // Falls back to url when title is null or empty; if url is null too, null is returned.
        return (title == null || title.isEmpty()) ? url : title;
    }
}
