package app.browser.ui;

/**
 * Outcome of SuggestedSitesTask's conditional fetch: the body with its validators, and whether it
 * differs from what is stored.
 */
public final class FetchResult {
    public final String body;
    public final String etag;
    public final String lastModified;
    public final boolean changed;

    public FetchResult(String body, String etag, String lastModified, boolean changed) {
        this.body = body;
        this.etag = etag;
        this.lastModified = lastModified;
        this.changed = changed;
    }
}
