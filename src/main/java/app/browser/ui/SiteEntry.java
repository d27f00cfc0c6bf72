package app.browser.ui;

/**
 * Represents a bookmarked website.
 */
public final class SiteEntry {
    /**
     * All fields are public and mutable; this class sets none of them.
     */
    public String url;
    public String title;
    public String faviconUrl;
    public long   lastVisited;
}
