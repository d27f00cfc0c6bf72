/*
 * Pairs a DownloadStats with a millisecond timestamp; both references are fixed at construction.
 */
package app.download2;

/**
 * Wrapper for stats with timestamp.
 */
public final class TimedStats {
    public final DownloadStats stats;
    public final long timestampMs;

    public TimedStats(DownloadStats stats, long timestampMs) {
        this.stats = stats;
        this.timestampMs = timestampMs;
    }
}
