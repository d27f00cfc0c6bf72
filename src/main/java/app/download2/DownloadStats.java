/*
 * Mutable download counters and timings; every field except parent is volatile, so other threads
 * see updates.
 */
package app.download2;

public final class DownloadStats {
    public volatile long downloadedBytes = 0;
    public volatile long totalBytes = 0;
    public volatile long startTimeMs = 0;
    public volatile long durationMs = 0;
    public volatile int attempts;
    public volatile int status;
    public volatile int resumeCount;
    public int parent;
    public volatile int sequence;
}
