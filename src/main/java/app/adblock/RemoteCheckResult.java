/*
 * Immutable record of one blocklist update check: whether the list changed, whether the check
 * failed, the ETag and Last-Modified seen, and a flag RemoteBlockTask fills with cache-file
 * presence.
 */
package app.adblock;

/**
 * Internal result holder for remote domain checking.
 */
public final class RemoteCheckResult {
    public final boolean changed;
    public final boolean enabled;
    public final boolean failed;
    public final String lastModified;
    public final String etag;

    public RemoteCheckResult(boolean changed, boolean enabled, boolean failed,
            String lastModified, String etag) {
        this.changed = changed;
        this.enabled = enabled;
        this.failed = failed;
        this.lastModified = lastModified;
        this.etag = etag;
    }
}
