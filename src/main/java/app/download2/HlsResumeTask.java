/*
 * Kind 0 finalizes a resumed download. It records analytics, lists the task's part files, and
 * concatenates them with FFmpeg into the entry's file path, or into a cache file first for a SAF
 * target. It then blocks on a latch that the ConcatReporter releases and writes the result into
 * the task's DownloadTask: status 2 on success, 4 on failure. The reports that release the latch
 * are posted to the downloader's main handler, so kind 0 must not run on that handler's thread.
 */
package app.download2;

import android.content.Context;
import android.util.Log;

import app.action2.TaskRunnable;
import app.analytics.DialogHolder;
import app.analytics.AnalyticsLogger;
import app.browser.ui.FfmpegLogCallback;
import app.util.AppUtils;
import app.download.DownloadListener2;
import androidx.documentfile.provider.DocumentFile;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.obdefen.manager.R;
import com.obdefen.manager.service.DownloadService;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runnable run when a download FFmpeg session ends. Kind 0 (on its own thread) finalizes a
 * successful session, and `complete` is then the session URL. Any other kind passes `complete` to
 * onFailed as an error message.
 */
public final class HlsResumeTask implements Runnable {
    @Override
    public void run() {
        switch (kind) {
            case 0: {
                DownloadListener2 dl = job;
                Log.d("HlsLoad", "HLS download complete (FFmpeg): " + complete);
                // Resume analytics are sent only for a resumed listener; any error building or
                // sending them is swallowed, so finalization still proceeds.
                if (dl.resumed) {
                    try {
                        JSONObject props = new JSONObject();
                        // The download id joins the install id and the entry's task id with a
                        // colon; e.g. task 7 gives "<install id>:7".
                        String downloadId = DialogHolder.getInstallId(AppUtils.appContext) + ":"
                                + ((HlsDownloadThread) dl.task).downloadEntry.taskId;
                        try {
                            props.put("download_id", downloadId);
                        } catch (JSONException ignored) {
                        }
                        int noteId = ((HlsDownloadThread) dl.task).downloadEntry.taskId;
                        try {
                            props.put("note", noteId);
                        } catch (JSONException ignored) {
                        }
                        long fromMediaTimeMs = ((HlsDownloadThread) dl.task).resumeFromMs;
                        try {
                            props.put("from_media_time_ms", fromMediaTimeMs);
                        } catch (JSONException ignored) {
                        }
                        // part_count reports retryAttempt as read before the increment further
                        // down.
                        int partCount = ((HlsDownloadThread) dl.task).downloadEntry.retryAttempt;
                        try {
                            props.put("part_count", partCount);
                        } catch (JSONException ignored) {
                        }
                        AnalyticsLogger.logEvent("hls_resume_succeeded", props);
                    } catch (Throwable ignored) {
                    }
                }
                HlsDownloadThread task = (HlsDownloadThread) dl.task;
                // Finalize only while the item is still in status 1 and the service is running.
                // Otherwise the task is just marked inactive. running is cleared only once the
                // status is final, since the download thread's end handling reads it then.
                if (task.downloadEntry.status == 1 && DownloadService.running) {
                    try {
                    try {
                        // Each finalization increments retryAttempt; only a successful concat
                        // resets it to 0.
                        task.downloadEntry.retryAttempt++;
                    } catch (Exception e) {
                        Log.e("HlsLoad", "addPartFile threw", e);
                    }
                    ArrayList parts = task.listPartFiles();
                    // An empty part list fails the entry with status 4 and starts no concat; the
                    // finally below still clears running.
                    if (parts.isEmpty()) {
                        task.downloadEntry.status = 4;
                        task.downloadEntry.remark = AppUtils.getStringSafe(R.string.hls_download_failed) + " (no parts)";
                    } else {
                        boolean finalizeToSaf;
                        String outputPath;
                        if (task.usingSaf) {
                            // SAF targets are merged into the cache dir first and copied afterwards
                            Context context = AppUtils.appContext;
                            // A missing context or cache dir fails the entry before any concat
                            // starts; the return still passes through the finally that clears
                            // running.
                            if (context == null) {
                                task.downloadEntry.status = 4;
                                task.downloadEntry.remark = AppUtils.getStringSafe(R.string.hls_download_failed)
                                        + " (context not ready)";
                                return;
                            }
                            File cacheDir = context.getCacheDir();
                            if (cacheDir == null) {
                                task.downloadEntry.status = 4;
                                task.downloadEntry.remark = AppUtils.getStringSafe(R.string.hls_download_failed)
                                        + " (no cache dir)";
                                return;
                            }
                            // The name carries the task id and the current time in ms; e.g. task 7
                            // gives hls_7_final_<millis>.mp4, so repeated finalizations get
                            // distinct files.
                            outputPath = new File(cacheDir,
                                    "hls_" + task.downloadEntry.taskId + "_final_" + System.currentTimeMillis() + ".mp4")
                                    .getAbsolutePath();
                            finalizeToSaf = true;
                        } else {
                            outputPath = task.downloadEntry.filePath;
                            finalizeToSaf = false;
                        }
                        // The latch and the two atomics are shared with the reporter: it records
                        // succeeded or error and counts down, and this thread reads them after
                        // await returns.
                        CountDownLatch latch = new CountDownLatch(1);
                        AtomicBoolean succeeded = new AtomicBoolean(false);
                        AtomicReference<String> error = new AtomicReference<>(null);
                        Log.d("HlsLoad", "Finalizing resume: " + parts.size() + " part(s) \u2192 " + outputPath);
                        long startedAt = System.currentTimeMillis();
                        try {
                            JSONObject props = new JSONObject();
                            String downloadId = DialogHolder.getInstallId(AppUtils.appContext) + ":" + task.downloadEntry.taskId;
                            try {
                                props.put("download_id", downloadId);
                            } catch (JSONException ignored) {
                            }
                            try {
                                props.put("note", task.downloadEntry.taskId);
                            } catch (JSONException ignored) {
                            }
                            try {
                                props.put("part_count", parts.size());
                            } catch (JSONException ignored) {
                            }
                            try {
                                props.put("is_saf", task.usingSaf);
                            } catch (JSONException ignored) {
                            }
                            AnalyticsLogger.logEvent("hls_concat_started", props);
                        } catch (Throwable ignored) {
                        }
                        HlsDownloader downloader = task.hlsDownloader;
                        ConcatReporter reporter = new ConcatReporter(task, succeeded, latch, parts, startedAt, error);
                        // Concatenate the parts into outputPath; the reporter counts the latch down
                        if (parts.isEmpty()) {
                            downloader.mainHandler.post(new ConcatCallbackTask(reporter, 0));
                        } else {
                            ArrayList<String> existingParts = new ArrayList<>();
                            int size = parts.size();
                            // Null, missing and zero-length parts are dropped; only files with
                            // data go into the concat list, and the rest are logged.
                            for (int pos = 0; pos < size; pos++) {
                                String part = (String) parts.get(pos);
                                if (part == null) {
                                    continue;
                                }
                                File partFile = new File(part);
                                if (partFile.exists() && partFile.length() > 0L) {
                                    existingParts.add(part);
                                    continue;
                                }
                                Log.w("HlsDownloader", "concatParts: skipping missing/empty part: ".concat(part));
                            }
                            if (existingParts.isEmpty()) {
                                // If no listed part remains, failure kind 1 is posted instead of
                                // running FFmpeg.
                                downloader.mainHandler.post(new ConcatCallbackTask(reporter, 1));
                            } else {
                                File listFile;
                                try {
                                    File parentDir = new File(outputPath).getParentFile();
                                    // The list file sits beside the output, or beside the first
                                    // remaining part when the output path has no parent directory.
                                    listFile = File.createTempFile("hls_concat_", ".txt",
                                            parentDir == null
                                                    ? new File(existingParts.get(0)).getParentFile()
                                                    : parentDir);
                                    try (PrintWriter writer = new PrintWriter(listFile, "UTF-8")) {
                                        for (String part : existingParts) {
                                            // Each entry uses the concat demuxer's single-quoted
                                            // form; an embedded quote closes, escapes and reopens
                                            // the quote, e.g. a'b is written as file 'a'\''b'.
                                            writer.println("file '" + part.replace("'", "'\\''") + "'");
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("HlsDownloader", "concatParts: failed to write list file", e);
                                    // A write failure posts TaskRunnable kind 25 and leaves
                                    // listFile null, so FFmpeg is never started for this attempt.
                                    downloader.mainHandler.post(new TaskRunnable(25, reporter, e));
                                    listFile = null;
                                }
                                if (listFile != null) {
                                    String escapedOutput = outputPath.replace("\"", "\\\"");
                                    // Both paths are double-quoted with inner quotes
                                    // backslash-escaped. -safe 0 permits absolute paths in the
                                    // list, -c copy joins without re-encoding, aac_adtstoasc
                                    // converts ADTS AAC for MP4, +faststart moves the index to the
                                    // front, and -y overwrites an existing output.
                                    String command = android.support.v4.media.e_2.n("-f concat -safe 0 -i \"",
                                            listFile.getAbsolutePath().replace("\"", "\\\""),
                                            "\" -c copy -bsf:a aac_adtstoasc -movflags +faststart -f mp4 -y \"",
                                            escapedOutput, "\"");
                                    Log.d("HlsDownloader",
                                            "concatParts: running ffmpeg with " + existingParts.size() + " part(s)");
                                    // Reset before each run, so an abandon flag left from an
                                    // earlier concat does not make ConcatSessionCallback drop this
                                    // result.
                                    downloader.concatCancelled.set(false);
                                    try {
                                        // The running session is kept on the downloader;
                                        // ConcatSessionCallback sets it back to null when FFmpeg
                                        // finishes.
                                        downloader.concatSession = FFmpegKit.executeAsync(command,
                                                new ConcatSessionCallback(downloader, listFile, existingParts,
                                                        reporter, outputPath),
                                                new FfmpegLogCallback(), new FfmpegLogCallback());
                                    } catch (Throwable t) {
                                        Log.e("HlsDownloader", "concatParts: executeAsync threw", t);
                                        // If FFmpeg could not be started, the session field and
                                        // list file are cleared and failure kind 26 is posted to
                                        // the reporter.
                                        downloader.concatSession = null;
                                        try {
                                            if (listFile.exists()) {
                                                listFile.delete();
                                            }
                                        } catch (Exception ignored) {
                                        }
                                        downloader.mainHandler.post(new TaskRunnable(26, reporter, t));
                                    }
                                }
                            }
                        }
                        boolean finished;
                        try {
                            // Waits at most 10 minutes; await returns false on timeout rather than
                            // throwing.
                            finished = latch.await(10L, TimeUnit.MINUTES);
                        } catch (InterruptedException e) {
                            // Restores the interrupt flag, asks the downloader to stop the concat,
                            // and fails the entry with status 4.
                            Thread.currentThread().interrupt();
                            try {
                                task.hlsDownloader.cancelConcat();
                            } catch (Exception ignored) {
                            }
                            task.downloadEntry.status = 4;
                            task.downloadEntry.remark = "Interrupted";
                            return;
                        }
                        if (!finished) {
                            try {
                                task.hlsDownloader.cancelConcat();
                            } catch (Exception ignored) {
                            }
                            task.downloadEntry.status = 4;
                            // A timeout keeps any error the reporter recorded; otherwise the
                            // remark falls back to a timeout message.
                            task.downloadEntry.remark = error.get() != null ? error.get() : "Concat timed out";
                        } else if (!succeeded.get()) {
                            task.downloadEntry.status = 4;
                            task.downloadEntry.remark = error.get() != null ? error.get() : "Concat failed";
                        } else {
                            try {
                                // For SAF, the cached result is copied to the SAF document, and
                                // the size is read from that document rather than from the cache
                                // file.
                                if (finalizeToSaf) {
                                    task.copyToSaf(outputPath);
                                    DocumentFile document = DocumentFile.fromSingleUri(AppUtils.appContext, task.safUri);
                                    task.downloadEntry.size = document.length();
                                } else {
                                    File outputFile = new File(outputPath);
                                    task.downloadEntry.size = outputFile.length();
                                }
                                DownloadTask item = task.downloadEntry;
                                item.downloaded = item.size;
                            } catch (Exception e) {
                                Log.e("HlsLoad", "finalizeResumeDownload size error", e);
                            }
                            // On success, downloadedBytes and retryAttempt return to 0, status
                            // becomes 2, and fileSize is set to the completion time in ms.
                            task.downloadEntry.downloadedBytes = 0L;
                            task.downloadEntry.retryAttempt = 0;
                            task.downloadEntry.status = 2;
                            task.downloadEntry.fileSize = System.currentTimeMillis();
                            task.downloadEntry.remark = AppUtils.getStringSafe(R.string.downloaded);
                        }
                    }
                    } finally {
                        // Runs on every exit from the finalization, including the early returns,
                        // after the status has been set.
                        task.running = false;
                    }
                } else {
                    task.running = false;
                }
                return;
            }
            default:
                job.onFailed(complete);
                return;
        }
    }

    public final int kind;
    public final DownloadListener2 job;
    public final String complete;

    /**
     * Argument order differs from field order: listener, then the text, then the kind.
     */
    public HlsResumeTask(DownloadListener2 d4, String completion, int whichCallback) {
        kind = whichCallback;
        job = d4;
        complete = completion;
    }
}
