package app.browser.ui;

/**
 * A URL with an optional title; kind is 1 when a title is given, 2 otherwise.
 */
public final class UrlTarget {
    public final int kind;
    public final String url;
    public final String title;

    /**
     * kind is 1 here even when the title passed is null.
     */
    public UrlTarget(String url, String title) {
        this.url = url;
        this.title = title;
        this.kind = 1;
    }

    public UrlTarget(String url) {
        this.url = url;
        this.title = null;
        this.kind = 2;
    }
}
