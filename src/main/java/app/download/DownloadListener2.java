package app.download;

import android.util.Log;

import com.obdefen.manager.R;

import java.io.File;

import app.download2.DownloadTask;
import app.download2.HlsDownloadThread;
import app.util.AppUtils;

/**
 * Receives the outcome of one FFmpeg run of an HLS download on the main thread. It keeps the
 * thread's progress and the task's resume state (media ms in downloadedBytes, part count in
 * retryAttempt, graceful pause in notifyEnabled), and ends the run by clearing the thread's
 * running flag. A successful run is finished by HlsResumeTask instead.
 */
public final class DownloadListener2 {

    public final int kind;
    public final HlsDownloadThread task;
    /** True when this run continues an earlier one from a resume offset. */
    public final boolean resumed;
    /** Set once the part of this run was cut at a segment boundary and kept for resuming. */
    public boolean keptAtBoundary = false;

    public DownloadListener2(int kind, HlsDownloadThread task, boolean resumed) {
        this.kind = kind;
        this.task = task;
        this.resumed = resumed;
    }

    /** Progress of the run: the media time reached, in ms from the start of the stream. */
    public final void onProgress(int percent, long mediaMs) {
        task.percent = Math.max(0, Math.min(100, percent));
        task.downloadedBytes = mediaMs;
    }

    /** A resumed run starts at this media time, so progress is shown from there. */
    public final void onResumeOffsetResolved(long offsetMs) {
        long totalMs = task.downloadEntry.totalSize;
        onProgress(totalMs > 0 ? (int) (offsetMs * 100 / totalMs) : 0, offsetMs);
    }

    /**
     * The run was cancelled and its part file cut at boundaryMs: the part is kept and the next run
     * resumes from there.
     */
    public final void onCancelledAtBoundary(long boundaryMs) {
        DownloadTask entry = task.downloadEntry;
        entry.downloadedBytes = boundaryMs;
        entry.retryAttempt++;
        entry.notifyEnabled = true;
        keptAtBoundary = true;
        task.downloadedBytes = boundaryMs;
    }

    public final void onCancelled(String message) {
        Log.d("HlsLoad", "HLS run ended: " + message);
        DownloadTask entry = task.downloadEntry;
        // A part with no known end is useless; on a first run nothing else would remove it, so it
        // is deleted here. Later runs delete their latest unclean part themselves.
        if (!keptAtBoundary && entry.downloadedBytes == 0 && entry.retryAttempt == 0
                && task.outputPath != null) {
            try {
                new File(task.outputPath).delete();
            } catch (Exception ignored) {
            }
        }
        if (entry.status == 1) {
            entry.status = 0;
        }
        task.running = false;
    }

    public final void onFailed(String message) {
        Log.e("HlsLoad", "HLS download failed: " + message);
        DownloadTask entry = task.downloadEntry;
        entry.status = 4;
        entry.remark = AppUtils.getStringSafe(R.string.hls_download_failed)
                + (message != null ? " (" + message + ")" : "");
        task.running = false;
    }

    public final void onError(String message) {
        onFailed(message);
    }
}
