/*
 * Resolves the download session into one of four branches, checked in order: owner cancel flag,
 * FFmpeg success, FFmpeg cancel, failure. For a .ts URL, a cancel with a positive start time and
 * duration truncates the file at that start time and reports the resume boundary, and the file is
 * never deleted. For other URLs, every non-success branch deletes the file the URL names.
 */
package app.download2;

import android.util.Log;

import app.download.DownloadListener2;

import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.FFmpegSessionCompleteCallback;
import com.arthenica.ffmpegkit.ReturnCode;

/**
 * Completion callback for a download session. It stops the playlist server, then posts exactly one
 * outcome: a success runs on a thread of its own (it waits for the merge), the rest on the main handler.
 */
public final class DownloadSessionCallback implements FFmpegSessionCompleteCallback {
    public final HlsDownloader owner;
    public final LocalM3u8Server server;
    public final String url;
    public final long offsetMs;
    public final DownloadListener2 job;

    public DownloadSessionCallback(HlsDownloader owner, LocalM3u8Server server, String url,
                                   long offsetMs, DownloadListener2 job) {
        this.owner = owner;
        this.server = server;
        this.url = url;
        this.offsetMs = offsetMs;
        this.job = job;
    }

    @Override
    public final void apply(FFmpegSession session) {
        var owner = this.owner;
        var server = this.server;
        var url = this.url;
        var offsetMs = this.offsetMs;
        var job = this.job;

        // The playlist server is no longer needed once FFmpeg has finished.
        if (server != null) {
            try {
                server.stop();
            } catch (Exception ignored) {
            }
            // The handle is cleared only while it still points to this server, so a handle that
            // now refers to another server is left in place.
            if (owner.cancelHandle == server) {
                owner.cancelHandle = null;
            }
        }

        var code = session.getReturnCode();
        var out = session.getOutput();
        var stackTrace = session.getFailStackTrace();

        Log.d("HlsDownloader", "FFmpeg return code: " + code);
        if (out != null && out.length() > 0) {
            Log.d("HlsDownloader", "FFmpeg output: " + out.substring(0, Math.min(500, out.length())));
        }
        if (stackTrace != null) {
            Log.e("HlsDownloader", "FFmpeg fail stack: " + stackTrace);
        }

        // The .ts test ignores case, so a URL ending in .TS counts too.
        var isTsTempDownload = url != null && url.toLowerCase().endsWith(".ts");
        var hasResumeTruncate = false;
        var resumeBoundaryMs = 0L;
        var startTimeMs = owner.startTimeMs;
        var sourceDurationSec = owner.totalSeconds;


        if (isTsTempDownload) {
            // Boundary = source duration in ms plus offsetMs; e.g. 12.5 s with offsetMs 3000 gives
            // 12500 + 3000 = 15500 ms.
            resumeBoundaryMs = (long) (sourceDurationSec * 1000.0) + offsetMs;
            if (startTimeMs > 0 && sourceDurationSec > 0) {
                hasResumeTruncate = true;
            }
        }

        owner.outputPath = null;

        // The owner's cancel flag is checked before the return code, so a cancel is reported as
        // one even when FFmpeg exited successfully; kinds 1 and 0 here versus 2 and 1 below keep
        // the two cancel causes apart.
        if (owner.cancelled.get()) {
            if (hasResumeTruncate) {
                HlsDownloader.truncateToBoundary(url, startTimeMs);
                owner.mainHandler.post(new BoundaryRunnable(job, resumeBoundaryMs, 1));
            }
            owner.mainHandler.post(new CancelRunnable(job, 0));
            if (!isTsTempDownload) {
                HlsDownloader.deleteFile(url);
            }
        } else if (ReturnCode.isSuccess(code)) {
            // Success finalization gets its own thread because HlsResumeTask kind 0 blocks on the
            // concat latch for up to 10 minutes.
            new Thread(new HlsResumeTask(job, url, 0)).start();
        } else if (ReturnCode.isCancel(code)) {
            if (hasResumeTruncate) {
                HlsDownloader.truncateToBoundary(url, startTimeMs);
                owner.mainHandler.post(new BoundaryRunnable(job, resumeBoundaryMs, 2));
            }
            owner.mainHandler.post(new CancelRunnable(job, 1));
            if (!isTsTempDownload) {
                HlsDownloader.deleteFile(url);
            }
        } else {
            String msg;
            // Error text tries, in order: the first 100 characters of the stack trace, then up to
            // 100 characters starting at the last "error" in the output, then a fixed message.
            if (stackTrace != null && !stackTrace.isEmpty()) {
                msg = stackTrace.length() > 100 ? stackTrace.substring(0, 100) : stackTrace;
            } else if (out != null && out.contains("error")) {
                int idx = out.toLowerCase().lastIndexOf("error");
                if (idx >= 0) {
                    msg = out.substring(idx, Math.min(idx + 100, out.length()));
                } else {
                    msg = "Download failed";
                }
            } else {
                msg = "Download failed";
            }

            Log.e("HlsDownloader", "FFmpeg error: " + msg);
            // Kind 1 is posted to the main handler and passes msg to job.onFailed.
            owner.mainHandler.post(new HlsResumeTask(job, msg, 1));
            if (!isTsTempDownload) {
                HlsDownloader.deleteFile(url);
            }
        }
    }
}
