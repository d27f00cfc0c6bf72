package app.download2;

import android.util.Log;

import com.arthenica.ffmpegkit.LogCallback;

import java.io.File;

/**
 * FFmpeg log callback of an HLS download session. Each time FFmpeg opens the next media segment,
 * the segment before it is complete: its duration is added to the downloader's totalSeconds and
 * the part file's size is kept in startTimeMs, the byte boundary a cancelled run is cut back to.
 */
public final class SessionLogCallback implements LogCallback {
    public final HlsDownloader downloader;
    public final int kind;
    /** Media segments opened so far in this session. */
    public int segmentsOpened = 0;

    public SessionLogCallback(HlsDownloader downloader, int kind) {
        this.downloader = downloader;
        this.kind = kind;
    }

    @Override // com.arthenica.ffmpegkit.LogCallback
    public void apply(com.arthenica.ffmpegkit.Log log) {
        String message = log.getMessage();
        if (message == null) {
            return;
        }
        Log.d("HlsDownloader", "FFmpeg: " + message);
        // The hls demuxer logs "Opening '<url>' for reading" for playlists, keys and segments.
        int start = message.indexOf("Opening '");
        int end = message.lastIndexOf("' for reading");
        if (start < 0 || end <= start) {
            return;
        }
        String url = message.substring(start + 9, end).toLowerCase();
        if (url.contains(".m3u8") || url.contains("key")) {
            return;
        }
        segmentsOpened++;
        int completed = segmentsOpened - 2;
        if (completed >= 0 && completed < downloader.segmentDurations.size()) {
            downloader.totalSeconds += downloader.segmentDurations.get(completed);
            String path = downloader.outputPath;
            if (path != null) {
                downloader.startTimeMs = new File(path).length();
            }
        }
    }
}
