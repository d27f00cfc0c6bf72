package app.download2;

import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import app.download.DownloadListener2;

/**
 * FFmpeg statistics callback of an HLS download session. The session's media time starts at 0, so
 * the resume offset is added to it; the percent is taken against the stream duration, or, when
 * that is unknown, against the offset plus the segments still to fetch.
 */
public final class HlsStatisticsCallback implements StatisticsCallback {
    public final HlsDownloader downloader;
    public final long durationMs;
    public final long resumeMs;
    public final DownloadListener2 listener;

    public HlsStatisticsCallback(HlsDownloader downloader, long durationMs, long resumeMs,
                                 DownloadListener2 listener) {
        this.downloader = downloader;
        this.durationMs = durationMs;
        this.resumeMs = resumeMs;
        this.listener = listener;
    }

    @Override // com.arthenica.ffmpegkit.StatisticsCallback
    public void apply(Statistics statistics) {
        long mediaMs = resumeMs + Math.max(0L, (long) statistics.getTime());
        long totalMs = durationMs;
        if (totalMs <= 0) {
            double seconds = 0.0;
            for (Object duration : downloader.segmentDurations.toArray()) {
                seconds += (Double) duration;
            }
            totalMs = seconds > 0.0 ? resumeMs + (long) (seconds * 1000.0) : 0L;
        }
        int percent = totalMs > 0 ? (int) Math.min(100L, mediaMs * 100L / totalMs) : 0;
        downloader.progressFraction = totalMs > 0 ? (double) mediaMs / totalMs : 0.0;
        listener.onProgress(percent, mediaMs);
    }
}
