/*
 * Runs one download task on its own thread. It holds wake and Wi-Fi locks, resolves the save
 * location to either a plain file or a Storage Access Framework document, and opens it for random
 * access. It can then probe the size and pre-allocate the file, start SegmentDownloader workers,
 * and poll them once a second until the task leaves status 1. Workers call back into writeChunk to
 * store bytes at each segment's offset, locking on the open file object so one segment's seek is
 * never split from its write by another segment. updateNotification turns the task's status, stage
 * and counters into notification text and is called from the waiting loops. The static helpers
 * parse and clamp file names from HTTP headers, and fetchFileSize issues HEAD requests for
 * info-only tasks.
 */
package app.download2;

import androidx.documentfile.provider.DocumentFile;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DialogNote;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.receiver.PauseResumeReceiver;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import app.dialog.IndexedFlag;
import app.log.AppLog;
import app.util.AppUtils;
import app.util.DownloadAnalytics;
import app.util.DownloadUtils;
import app.util.SafRandomAccessFile;
import androidx.core.app.NotificationCompat;


import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

/**
 * Download worker thread.
 *
 * Handles:
 * - HTTP size detection
 * - File Creation (Legacy/SAF)
 * - Segment Management
 * - Notification Management
 */
public final class DownloadThread extends Thread {

    /**
     * The task whose fields this thread reads and mutates throughout. Its status is the condition
     * of most loops in run, and SegmentDownloader workers and updateNotification read and write
     * the same object, so its fields are shared state between threads.
     */
    public final DownloadTask task;
    /**
     * Directory for the non-SAF path. run sets it from SiteRules.resolveSavePath and sets it again
     * when the file name changes after size detection.
     */
    public File targetDir;
    /**
     * Open handle for the non-SAF path; it is null while no file is open. writeChunk,
     * getFileLength and resetForRedownload synchronize on this object, so all concurrent writers
     * must see the same instance for their seek-and-write pairs to stay together.
     */
    public RandomAccessFile randomAccessFile;
    /**
     * Builder for the running-state notification. It is kept so the stage 18 and status 1 branches
     * can put it back into task.taskHandle after the error or success branch swapped in a separate
     * builder.
     */
    public NotificationCompat.Builder notification;
    /**
     * Wall-clock millis, set in run just before the first notification update; createNotification
     * passes it to setWhen and sees 0 if called earlier.
     */
    public long startTime;
    /**
     * Reused buffer for the notification body. updateNotification clears it at the start of each
     * call, so its content only holds right after a call on the calling thread.
     */
    public final StringBuilder statusText = new StringBuilder();

    // SD Card support
    public boolean useSaf = false;
    /**
     * Document URI returned by DownloadUtils.createFile; it is also written to task.filePath with
     * a "SAF:" prefix.
     */
    public Uri safUri;
    /**
     * Open handle on the SAF document. writeChunk synchronizes on it and forces its channel, when
     * one exists, every 5 MB of writes.
     */
    public SafRandomAccessFile sdCardFile;

    /**
     * File inside targetDir for the non-SAF path. getFileLength falls back to its length when
     * randomAccessFile is null, and run may replace it with a renamed file during open retries or
     * after size detection.
     */
    public File targetFile;

    // Bytes written since the last sync; flushed every 5 MB.
    public long bytesSinceSync = 0;

    /**
     * Only stores the task. Locks and files are created later in run, so the instance methods that
     * use them find null fields before run reaches those steps.
     */
    public DownloadThread(DownloadTask task) {
        super();
        this.task = task;
    }

    /**
     * smallBuffers is passed to DialogNote.tryShowNote when the size reaches 2 GiB.
     */
    public final IndexedFlag smallBuffers = new IndexedFlag(1);
    public final IndexedFlag largeBuffers = new IndexedFlag(4);

    /**
     * Keeps a name within 240 UTF-8 bytes while preserving a short extension; null and empty names
     * pass through unchanged. Example: a 300-character ASCII name ending in ".mp4" keeps ".mp4" (4
     * bytes), and the base is cut one char at a time down to 236 bytes, giving exactly 240 bytes.
     * If encoding throws, it falls back to a plain 200-char cut.
     */
    public static String clampFileName(String name) {
        if (name == null || name.isEmpty()) return name;
        try {
            final int LIMIT_UTF8_BYTES = 240;
            byte[] full = name.getBytes("UTF-8");
            if (full.length <= LIMIT_UTF8_BYTES) return name;

            String ext = "";
            int dot = name.lastIndexOf('.');
            // Only a dot within the last 12 characters counts as an extension, so a dot early in a
            // long name leaves the whole string to be trimmed as base.
            if (dot >= 0 && dot >= name.length() - 12) { // avoid treating dots in middle of long base
                ext = name.substring(dot);
            }
            byte[] extBytes = ext.getBytes("UTF-8");
            int baseLimit = LIMIT_UTF8_BYTES - extBytes.length;
            // If the extension would leave fewer than 32 bytes for the base, the extension's bytes
            // are not subtracted from the limit.
            if (baseLimit < 32) baseLimit = LIMIT_UTF8_BYTES;

            String base = ext.isEmpty() ? name : name.substring(0, dot);
            // Each pass removes one char and re-encodes, so a multi-byte character may take one
            // pass while shrinking the byte count by up to three.
            while (base.getBytes("UTF-8").length > baseLimit && base.length() > 0) {
                base = base.substring(0, base.length() - 1);
            }
            return base + (ext.isEmpty() ? "" : ext);
        } catch (Exception ignored) {
            // Fallback: hard-cut at 200 chars
            int hard = 200;
            return name.length() > hard ? name.substring(0, hard) : name;
        }
    }

    /**
     * Cuts a header value down to the bare file name. Examples: "\"report.pdf\"; size=10" becomes
     * report.pdf, "file.zip; x=1" becomes file.zip, and "a.bin?x=1" becomes a.bin. Null or empty
     * input returns an empty string rather than null. An opening double quote with no closing one
     * just drops that first char.
     */
    public static String extractToken(String raw) {
        if (raw == null || raw.isEmpty()) return "";
        String d = raw.trim();
        if (d.startsWith("\"")) {
            int end = d.indexOf("\"", 1);
            if (end > 0) {
                d = d.substring(1, end);
            } else {
                d = d.substring(1);
            }
        }
        // Single quotes are removed only when both ends carry them and something lies between, so
        // a bare pair of quotes is kept as is.
        if (d.startsWith("'") && d.endsWith("'") && d.length() > 2) {
            d = d.substring(1, d.length() - 1);
        }
        // Cutting requires the separator past position 0, so a value that begins with ';' or '?'
        // is left whole.
        int semi = d.indexOf(";");
        if (semi > 0) d = d.substring(0, semi);
        int qm = d.indexOf("?");
        if (qm > 0 && qm > 0) d = d.substring(0, qm);
        return d.trim();
    }

    /**
     * Tries "name (1).ext" up to "name (99).ext" in dir and returns the first one that does not
     * exist and opens read-write. Opening with "rw" creates the file empty, so the name is claimed
     * on disk before returning. Returns null for null or empty input, after 99 misses, or on any
     * throw. Example: for "song.mp3" with "song (1).mp3" present, the result is "song (2).mp3".
     */
    public static java.io.File uniqueFile(java.io.File dir, String baseOriginal) {
        try {
            if (dir == null || baseOriginal == null || baseOriginal.isEmpty()) return null;
            String name = baseOriginal;
            String ext = "";
            int dot = baseOriginal.lastIndexOf('.');
            // dot > 0 means a name that starts with its only dot, like ".cfg", has no extension
            // and becomes ".cfg (1)".
            if (dot > 0) {
                name = baseOriginal.substring(0, dot);
                ext = baseOriginal.substring(dot);
            }
            for (int i = 1; i <= 99; i++) {
                String candidate = name + " (" + i + ")" + ext;
                java.io.File f = new java.io.File(dir, candidate);
                if (!f.exists()) {
                    // Try creating an empty file to make sure name is free and writable
                    java.io.RandomAccessFile tmp = null;
                    try {
                        tmp = new java.io.RandomAccessFile(f, "rw");
                        tmp.setLength(0);
                        return f;
                    } catch (Throwable ignored) {
                    } finally {
                        try {
                            if (tmp != null) tmp.close();
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Extract the file name from a Content-Disposition header.
     */
    public static String parseContentDispositionName(String contentDisposition) {
        // Checks three forms in order: the extended filename* form, then the filename= variants,
        // then " name=". The first marker found wins, even if its value turns out empty. The
        // argument must be non-null since it is lowercased first. Markers are searched in the
        // lowercased copy, but values are cut from the original so their case is kept. Returns
        // null only when no marker occurs.
        String lower = contentDisposition.toLowerCase();
        int idx;

        // RFC 5987: filename*= / filename*
        idx = lower.indexOf("filename*=");
        if (idx == -1) idx = lower.indexOf("filename*");
        // Example: for "attachment; filename*=UTF-8''na%20me.txt", the value after '=' is
        // "UTF-8''na%20me.txt". The last single quote strips the charset and language, leaving
        // "na%20me.txt", which decodes to "na me.txt".
        if (idx != -1) {
            String part = contentDisposition.substring(idx);
            int eq = part.indexOf("=");
            // When filename* has no '=', the first single quote after it serves as the separator
            // instead.
            if (eq == -1) eq = part.indexOf("'");
            if (eq != -1) {
                String value = part.substring(eq + 1).trim();
                int sq = value.lastIndexOf("'");
                if (sq != -1) {
                    value = value.substring(sq + 1);
                }
                value = extractToken(value);
                return decodeFileName(value);
            }
        }

        // filename= / filename = / filename: / name=
        idx = lower.indexOf("filename=");
        if (idx == -1) idx = lower.indexOf("filename =");
        if (idx == -1) idx = lower.indexOf("filename: ");
        if (idx != -1) {
            String part = contentDisposition.substring(idx);
            int eq = part.indexOf("=");
            // For "filename: x" there is no '=', so the index of ": " is used. Cutting one char
            // past it leaves " x", which trim turns into "x". A remainder that still starts with
            // ": " is stripped by the check below.
            if (eq == -1) eq = part.indexOf(": ");
            if (eq != -1) {
                part = part.substring(eq + 1).trim();
                if (part.startsWith(": ")) {
                    part = part.substring(2).trim();
                }
            }
            part = extractToken(part);
            return decodeFileName(part);
        }

        // The leading space keeps "filename=" from matching here, and idx + 6 skips exactly "
        // name=".
        idx = lower.indexOf(" name=");
        if (idx != -1) {
            String value = contentDisposition.substring(idx + 6).trim();
            value = extractToken(value);
            return decodeFileName(value);
        }

        return null;
    }

    /**
     * Safely decode percent-encoded UTF-8 filenames; fall back to original when invalid.
     */
    public static String decodeFileName(String value) {
        // URLDecoder also turns '+' into a space, so "a+b.txt" comes back as "a b.txt". The raw
        // value is returned instead when decoding throws (for example a '%' not followed by two
        // hex digits) or when the result holds U+FFFD or a control char other than tab.
        if (value == null || value.isEmpty()) return value;
        try {
            String dec = URLDecoder.decode(value, "UTF-8");
            if (dec == null) return value;
            // Basic sanity: no replacement chars, no control chars
            for (int i = 0; i < dec.length(); i++) {
                char c = dec.charAt(i);
                if (c == '\uFFFD' || (c < 0x20 && c != '\t')) {
                    return value;
                }
            }
            return dec;
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Closes whichever handles are open and nulls their fields, so repeated calls do nothing;
     * close errors are ignored. The SAF handle is only closed while useSaf is set.
     */
    public final void closeFiles() {
        if (useSaf && sdCardFile != null) {
            try {
                sdCardFile.close();
            } catch (Throwable ignored) {
            }
            sdCardFile = null;
        }
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (Throwable ignored) {
            }
            randomAccessFile = null;
        }
    }

    /**
     * Update the notification with current download status.
     */
    public final void updateNotification() {
        // Rebuilds the notification text from the task and posts it under task.taskId, replacing
        // this task's previous one. Branches are tried in order: status 4, status 2, stage 10, 11
        // and 18, then status 1, so those stages override the running layout. Nothing is posted
        // unless DownloadService.running is set, a builder exists and fileName is non-null. It
        // returns early when notification icons are off in settings, and any throw while posting
        // is swallowed.
        if (task == null || AppUtils.appContext == null) return;
        if (!SettingsPref.notifyIconsEnabled) return;

        // The first call after run clears taskHandle creates the running builder. If
        // createNotification returns null, the method stops at the next check.
        if (task.taskHandle == null) {
            int iconResId = (task.retryCount == 0) ? R.drawable.stat_start_1 : R.drawable.stat_start_2;
            notification = createNotification(iconResId);
            task.taskHandle = notification;
        }

        if (task.taskHandle == null) return;

        statusText.setLength(0);

        // On API 26 and later the sound belongs to the channel, so a fresh builder on a channel
        // chosen by the error sound replaces the running one. Older versions change the existing
        // builder and set the sound directly. Either way there is no progress bar, and the
        // notification becomes dismissible.
        if (task.status == 4) {
            if (Build.VERSION.SDK_INT >= 26) {
                final String channel = SettingsPref.soundsEnabled ? SettingsPref.soundErrorPath : null;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppUtils.appContext, DownloadService.channelId("download_error", channel));
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.stat_error);
                builder.setContentIntent(AppUtils.launcherIntent);
                builder.setPriority(0);
                builder.setVisibility(1);
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                builder.setOngoing(false);
                builder.setGroup("DOWNLOAD_GROUP");
                task.taskHandle = builder;
            } else {
                NotificationCompat.Builder n = task.taskHandle;
                n.setSmallIcon(R.drawable.stat_error);
                n.setWhen(System.currentTimeMillis());
                task.taskHandle.setContentIntent(AppUtils.launcherIntent);
                task.taskHandle.setProgress(0, 0, false);
                task.taskHandle.setSound(SettingsPref.soundsEnabled && SettingsPref.soundErrorPath != null
                        ? Uri.parse(SettingsPref.soundErrorPath) : null);
                task.taskHandle.setDefaults(0);
                task.taskHandle.setAutoCancel(true);
                task.taskHandle.setOngoing(false);
                task.taskHandle.setOngoing(false);
            }
            // Whatever failure set task.remark supplies the body text.
            statusText.append(task.remark);
        } else if (task.status == 2) {
            if (Build.VERSION.SDK_INT >= 26) {
                final String channel = SettingsPref.soundsEnabled ? SettingsPref.soundSuccessPath : null;
                NotificationCompat.Builder builder = new NotificationCompat.Builder(AppUtils.appContext, DownloadService.channelId("download_success", channel));
                builder.setWhen(System.currentTimeMillis());
                builder.setSmallIcon(R.drawable.stat_full);
                builder.setContentIntent(AppUtils.getLauncherPendingIntent());
                builder.setPriority(0);
                builder.setVisibility(1);
                builder.setAutoCancel(true);
                builder.setOngoing(false);
                builder.setOngoing(false);
                builder.setGroup("DOWNLOAD_GROUP");
                task.taskHandle = builder;
            } else {
                NotificationCompat.Builder n = task.taskHandle;
                n.setSmallIcon(R.drawable.stat_full);
                n.setWhen(System.currentTimeMillis());
                task.taskHandle.setContentIntent(AppUtils.getLauncherPendingIntent());
                task.taskHandle.setProgress(0, 0, false);
                task.taskHandle.setSound(SettingsPref.soundsEnabled && SettingsPref.soundSuccessPath != null
                        ? Uri.parse(SettingsPref.soundSuccessPath) : null);
                task.taskHandle.setDefaults(0);
                task.taskHandle.setAutoCancel(true);
                task.taskHandle.setOngoing(false);
                task.taskHandle.setOngoing(false);
            }

            // The success text lists the size (the total, or the segment sum when the total is
            // unknown), then speed, then time. Each item sits behind a five-char separator, and
            // the first separator is removed afterwards.
            if (SettingsPref.notifyWindow2 || SettingsPref.notifyWindow3) {
                statusText.append("  \u0660  ");
                long bytes = task.size != 0 ? task.size :
                        (task.segmentManager != null ? task.segmentManager.downloadedBytes() : 0);
                statusText.append(AppUtils.formatSize(bytes));
            }

            if (SettingsPref.notifyWindow4) {
                statusText.append("  \u0660  ");
                statusText.append(AppUtils.formatSpeed(task.elapsed));
            }

            if (SettingsPref.notifyWindow5 || SettingsPref.notifyWindow6) {
                statusText.append("  \u0660  ");
                statusText.append(AppUtils.formatDuration(task.lastBytes));
            }

            // Drops the leading separator. When no window flag is set the builder is empty, and
            // delete clamps its end to the length, so nothing is thrown.
            statusText.delete(0, 5);
        } else if (task.stage == 10) {
            if (task.taskHandle != null) {
                task.taskHandle.setSmallIcon(R.drawable.stat_size);
                task.taskHandle.setProgress(0, 0, true);
                task.taskHandle.setOngoing(true);
            }
            statusText.append(AppUtils.getStringSafe(task.canResume ? R.string.waiting_for_connection : R.string.request_for_info));
        } else if (task.stage == 11) {
            if (task.taskHandle != null) {
                task.taskHandle.setSmallIcon(R.drawable.stat_create);
                task.taskHandle.setProgress(0, 0, true);
                task.taskHandle.setOngoing(true);
            }
            statusText.append(AppUtils.getStringSafe(R.string.creating_file));
        } else if (task.stage == 18) {
            // Reuses the running builder rather than the error builder that status 4 may have put
            // into taskHandle.
            if (notification == null) {
                int iconResId = (task.retryCount == 0) ? R.drawable.stat_start_1 : R.drawable.stat_start_2;
                notification = createNotification(iconResId);
            }
            task.taskHandle = notification;
            if (task.taskHandle != null) {
                task.taskHandle.setProgress(0, 0, true);
                task.taskHandle.setOngoing(true);
            }
            statusText.append(AppUtils.getStringSafe(R.string.download_resume_after)).append(" ")
                    .append(task.spareInt2).append(" ")
                    .append(AppUtils.getStringSafe(R.string.seconds));
        } else if (task.status == 1) {
            if (notification == null) {
                int iconResId = (task.retryCount == 0) ? R.drawable.stat_start_1 : R.drawable.stat_start_2;
                notification = createNotification(iconResId);
            }

            task.taskHandle = notification;
            if (task.taskHandle != null && task.stage == -1) {
                task.taskHandle.setSmallIcon((task.retryCount == 0) ? R.drawable.stat_start_1 : R.drawable.stat_start_2);
            }

            // run sets canResume only while offline, so just an indeterminate bar and a waiting
            // message are shown.
            if (task.canResume) {
                if (task.taskHandle != null) {
                    task.taskHandle.setProgress(0, 0, true);
                    task.taskHandle.setOngoing(true);
                }
                statusText.append(AppUtils.getStringSafe(R.string.waiting_for_connection));
            } else {
                if (task.taskHandle != null) {
                    if (task.size == 0) {
                        task.taskHandle.setProgress(0, 0, true);
                    } else {
                        long bb = Math.min(task.downloaded, task.size);
                        // Progress is passed in KiB so the values fit an int; a 3 GiB file is
                        // 3,145,728 KiB. downloaded is capped at size first, so the bar never
                        // passes full.
                        task.taskHandle.setProgress((int) (task.size / 1024), (int) (bb / 1024), false);
                    }
                    task.taskHandle.setOngoing(true);
                }

                if (SettingsPref.notifyWindow1) {
                    try {
                        statusText.append("  \u0660  ");
                        if (task.size != 0) {
                            // Example: 512 KiB of 2,048 KiB gives 25. The cap at 100 covers
                            // downloaded running past size.
                            long percent = ((task.downloaded * 100) / task.size);
                            percent = (percent > 100) ? 100 : percent;
                            statusText.append(percent);
                        } else {
                            statusText.append("0");
                        }
                        statusText.append("%");
                    } catch (Throwable ignore) {
                    }
                }

                if (SettingsPref.notifyWindow2) {
                    statusText.append("  \u0660  ");
                    // Prefers the live segment sum over task.downloaded, which run refreshes only
                    // once a second.
                    if (task.segmentManager != null) {
                        long downloaded = task.segmentManager.downloadedBytes();
                        statusText.append(AppUtils.formatSize(downloaded));
                    } else {
                        statusText.append(AppUtils.formatSize(task.downloaded));
                    }
                }

                if (SettingsPref.notifyWindow3) {
                    // With both windows on, the text reads like "1 MB/4 MB"; with only this one
                    // on, the total gets its own separator.
                    statusText.append(SettingsPref.notifyWindow2 ? "/" : "  \u0660  ");
                    if (task.size != 0) {
                        statusText.append(AppUtils.formatSize(task.size));
                    } else {
                        statusText.append("--");
                    }
                }

                if (SettingsPref.notifyWindow4) {
                    statusText.append("  \u0660  ");
                    statusText.append(AppUtils.formatSpeed(task.elapsed));
                }

                if (SettingsPref.notifyWindow5) {
                    statusText.append("  \u0660  ");
                    statusText.append(AppUtils.formatDuration(task.lastBytes));
                }

                if (SettingsPref.notifyWindow6) {
                    // Elapsed and remaining time pair the same way. Remaining time shows "--" when
                    // the size is unknown, because run computes no remaining time then.
                    statusText.append(SettingsPref.notifyWindow5 ? "/" : "  \u0660  ");
                    if (task.size != 0) {
                        statusText.append(AppUtils.formatDuration(task.lastTime));
                    } else {
                        statusText.append("--");
                    }
                }
                // Remove the leading delimiter
                if (statusText.length() >= 5) {
                    statusText.delete(0, 5);
                }
            }
        }

        String newText = statusText.toString();
        // The title is capped at 35 chars: a longer name keeps 32 chars plus "...". BigTextStyle
        // repeats the title and text so the expanded view matches. The group summary is refreshed
        // after each post.
        if (DownloadService.running && task.taskHandle != null && task.fileName != null) {
            try {
                AppUtils.initNotification();
                if (AppUtils.notificationManager != null) {
                    // Limit title to one line
                    String title = task.fileName;
                    if (title != null && title.length() > 35) {
                        title = title.substring(0, 32) + "...";
                    }
                    task.taskHandle.setContentTitle(title);
                    task.taskHandle.setContentText(newText);
                    NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                    style.setBigContentTitle(title);
                    style.setSummaryText(newText);
                    task.taskHandle.setStyle(style);
                    AppUtils.notificationManager.notify(task.taskId, task.taskHandle.build());
                }
                DownloadService.updateSummaryNotification();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Segment workers call this with each chunk. It writes count bytes at down.totalBytes, which
     * serves as the segment's write offset, then advances it. down.startTimeMs serves as an
     * inclusive end offset, with -1 meaning none; once the last written byte reaches it,
     * totalBytes is clamped to it and attempts is set to 2. Example: end 999, offset 990 and 20
     * bytes give 1010, and 1009 >= 999, so totalBytes becomes 999. Returns false on null input or
     * any write error.
     */
    public final boolean writeChunk(DownloadStats down, byte[] bytes, int count) {
        if (down == null) return false;
        if (useSaf) {
            if (sdCardFile == null) return false;
            try {
                synchronized (sdCardFile) {
                    sdCardFile.seek(down.totalBytes);
                    sdCardFile.write(count, bytes);
                    down.totalBytes += count;
                    if (down.startTimeMs != -1 && down.totalBytes - 1 >= down.startTimeMs) {
                        down.totalBytes = down.startTimeMs;
                        down.attempts = 2;
                        task.remark = AppUtils.getStringSafe(R.string.downloaded);
                    }
                    bytesSinceSync += count;
                    // 5 * 1024 * 1024 is 5,242,880 bytes. bytesSinceSync is updated here under the
                    // file lock, so it counts the writes of every segment since the last sync. A
                    // failed force is logged and the counter still resets.
                    if (bytesSinceSync >= 5L * 1024 * 1024) {
                        try {
                            FileChannel chan = sdCardFile.channel;
                            if (chan != null) {
                                try {
                                    chan.force(true);
                                } catch (Exception e) {
                                    Log.e("SdCardRandomAccessFile",
                                            "Failed to sync: " + e.getMessage());
                                }
                            }
                        } catch (Throwable ignored) {
                        }
                        bytesSinceSync = 0;
                    }
                    return true;
                }
            } catch (Throwable ignored) {
                return false;
            }
        } else {
            if (randomAccessFile == null) return false;
            try {
                synchronized (randomAccessFile) {
                    randomAccessFile.seek(down.totalBytes);
                    randomAccessFile.write(bytes, 0, count);
                    down.totalBytes += count;
                    if (down.startTimeMs != -1 && down.totalBytes - 1 >= down.startTimeMs) {
                        down.totalBytes = down.startTimeMs;
                        down.attempts = 2;
                        task.remark = AppUtils.getStringSafe(R.string.downloaded);
                    }
                    bytesSinceSync += count;
                    if (bytesSinceSync >= 5L * 1024 * 1024) {
                        // Same 5 MB threshold for plain files, using the descriptor's sync.
                        try { randomAccessFile.getFD().sync(); } catch (Throwable ignored) {}
                        bytesSinceSync = 0;
                    }
                    return true;
                }
            } catch (Throwable ignored) {
                return false;
            }
        }
    }

    /**
     * Acquire wake and wifi locks to prevent sleep/interruption.
     */
    public final void acquireLocks() {
        // Called right after createLocks at the start of run. Null locks are skipped and failures
        // ignored, so a lock that cannot be held does not stop the download. acquire has no
        // timeout, so the locks stay held until releaseLocks.
        if (wakeLock != null) {
            try {
                wakeLock.acquire();
            } catch (Throwable ignored) {
            }
        }
        if (wifiLock != null) {
            try {
                wifiLock.acquire();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Builds the running-state notification with a pause action that broadcasts to
     * PauseResumeReceiver for this task. On API 26 and later the start sound comes from the
     * channel chosen by soundAddPath; older versions set it on the builder. Returns null when
     * there is no app context or anything throws, including Uri.parse of the sound path; callers
     * treat null as no notification.
     */
    public final NotificationCompat.Builder createNotification(int iconResId) {
        if (AppUtils.appContext == null) return null;
        try {
            AppUtils.initNotification();
            final String startSound = SettingsPref.soundAddPath;
            final android.net.Uri notificationSound = Uri.parse(startSound);

            NotificationCompat.Builder builder;

            if (Build.VERSION.SDK_INT >= 26) {
                final String channel = SettingsPref.soundsEnabled
                        ? SettingsPref.soundAddPath
                        : null;

                builder = new NotificationCompat.Builder(AppUtils.appContext, DownloadService.channelId("download_start", channel));
                builder.setWhen(startTime);
                builder.setSmallIcon(iconResId);
                builder.setContentIntent(AppUtils.launcherIntent);
                builder.setPriority(0);
                builder.setVisibility(1);
                builder.setOngoing(true);
                builder.setOnlyAlertOnce(false);
                builder.setGroup("DOWNLOAD_GROUP");
            } else {
                builder = new NotificationCompat.Builder(AppUtils.appContext, (String) null);
                builder.setWhen(startTime);
                builder.setSmallIcon(iconResId);
                builder.setContentIntent(AppUtils.launcherIntent);
                builder.setPriority(0);
                builder.setVisibility(1);
                builder.setOngoing(true);
                builder.setSound(notificationSound);
                builder.setOnlyAlertOnce(false);
                builder.setDefaults(0);
                builder.setGroup("DOWNLOAD_GROUP");
            }

            if (task != null) {
                PendingIntent pauseIntent = createPauseIntent();
                if (pauseIntent != null) {
                    builder.addAction(R.drawable.stat_stop, AppUtils.getStringSafe(R.string.notification_action_pause), pauseIntent);
                }
            }

            return builder;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns the open handle's length, read under its lock. For plain files with no handle it
     * returns the length on disk. Returns -1 when nothing is available or reading fails, so
     * callers must read -1 as unknown rather than empty.
     */
    public final long getFileLength() {
        try {
            if (useSaf) {
                if (sdCardFile != null) {
                    synchronized (sdCardFile) {
                        return sdCardFile.length();
                    }
                }
            } else {
                if (randomAccessFile != null) {
                    synchronized (randomAccessFile) {
                        return randomAccessFile.length();
                    }
                }
                if (targetFile != null) {
                    return targetFile.length();
                }
            }
        } catch (Throwable ignored) {
        }
        return -1;
    }

    /**
     * The request code is task.taskId, so each task gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the extras when one is reused. FLAG_IMMUTABLE is added from
     * API 23; Android 12 and later require every PendingIntent to state its mutability.
     */
    public final PendingIntent createPauseIntent() {
        try {
            if (AppUtils.appContext == null || task == null) return null;

            Intent intent = new Intent(AppUtils.appContext, PauseResumeReceiver.class);
            intent.setAction("com.obdefen.manager.ACTION_PAUSE_DOWNLOAD");
            intent.putExtra("download_note", task.taskId);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            return PendingIntent.getBroadcast(AppUtils.appContext, task.taskId, intent, flags);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Created by createLocks and held from the start of run until releaseLocks. They stay null
     * when the system service or lock creation fails.
     */
    public WifiManager.WifiLock wifiLock;
    public PowerManager.WakeLock wakeLock;

    // Resolves redirects and reads size, range support and file name with HEAD requests.
    public final void fetchFileSize() {
        // Follows redirects itself because automatic following is turned off, for at most 10
        // responses, so the final URL lands in task.resolvedUrl. The loop ends on the first
        // non-redirect response, which sets the size, range support and name. It also ends on a
        // missing Location, on any exception, or when an HTML page makes it pause the task.
        HttpURLConnection connection = null;
        try {
            String link = task.url;
            task.resolvedUrl = link;
            // Limits the HTML check below to one retry per call.
            boolean refererRetried = false;
            // cookieHost starts as the first URL's host and moves to whichever host last sent
            // Set-Cookie. The stored cookie in task.referer is sent only to that host.
            String cookieHost = null;

            for (int attempt = 0; attempt < 10; attempt++) {
                try {
                    URL url = new URL(link);
                    if (cookieHost == null) cookieHost = url.getHost();
                    connection = (HttpURLConnection) url.openConnection();

                    connection.setRequestMethod("HEAD");

                    // The timeout setting is in seconds; zero or a negative value falls back to 15
                    // s.
                    int timeoutMs = SettingsPref.currentTimeout() * 1000;
                    if (timeoutMs <= 0) timeoutMs = 15000;
                    connection.setConnectTimeout(timeoutMs);
                    connection.setReadTimeout(timeoutMs);

                    connection.setInstanceFollowRedirects(false);

                    connection.setRequestProperty("User-Agent", SiteRules.resolveSource(task));
                    connection.setRequestProperty("Accept", "*/*");
                    connection.setRequestProperty("Pragma", "no-cache");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Connection", "close");
                    // Asking for identity encoding keeps Content-Length equal to the file's bytes
                    // rather than a compressed size.
                    connection.setRequestProperty("Accept-Encoding", "identity");

                    // task.referer carries the cookie from the previous response and is sent back
                    // as Cookie to the host that set it.
                    if (task.referer != null && task.referer.length() > 0 && url.getHost().equalsIgnoreCase(cookieHost)) {
                        connection.setRequestProperty("Cookie", task.referer);
                    }

                    // A non-zero errorCode, set by the HTML retry below, adds a Referer header. It
                    // is the task's sourceUrl when that has at least 7 chars, otherwise the
                    // original URL.
                    if (task.errorCode != 0) {
                        String ref = (task.sourceUrl != null && task.sourceUrl.length() >= 7)
                                ? task.sourceUrl : task.url;
                        connection.setRequestProperty("Referer", ref);
                    }

                    int code = connection.getResponseCode();
                    String cookie = connection.getHeaderField("Set-Cookie");
                    if (cookie != null && cookie.length() > 0) {
                        task.referer = cookie;
                        cookieHost = url.getHost();
                    }

                    if (code >= 300 && code < 400) {
                        String newUrl = connection.getHeaderField("Location");

                        connection.disconnect();
                        connection = null;

                        if (newUrl == null) break;
                        if (newUrl.isEmpty()) break;
                        if (!newUrl.startsWith("http://") && !newUrl.startsWith("https://")) {
                            URL oldUrl = new URL(link);
                            if (newUrl.startsWith("/")) {
                                int port = oldUrl.getPort();
                                String portStr = (port != -1 && port != oldUrl.getDefaultPort()) ? ":" + port : "";
                                newUrl = oldUrl.getProtocol() + "://" + oldUrl.getHost() + portStr + newUrl;
                            } else {
                                String oldPath = oldUrl.getPath();
                                int lastSlash = oldPath.lastIndexOf("/");
                                String dirPath = lastSlash >= 0 ? oldPath.substring(0, lastSlash + 1) : "/";
                                int port = oldUrl.getPort();
                                String portStr = (port != -1 && port != oldUrl.getDefaultPort()) ? ":" + port : "";
                                newUrl = oldUrl.getProtocol() + "://" + oldUrl.getHost() + portStr + dirPath + newUrl;
                            }
                        }

                        link = newUrl;
                        task.resolvedUrl = link;
                        continue;
                    }

                    // With the setting on, an HTML response from a host that
                    // DownloadUtils.isTrustedHost rejects counts as a page unless it carries a
                    // filename in Content-Disposition or a Content-Range. The first such response
                    // sets errorCode to 1 and repeats the same URL with a Referer; the next one
                    // pauses the task and returns without sizing.
                    if (SettingsPref.autoOpenWebBrowser) {
                        // An HTML page without file headers is not the file itself
                        String connectionType = connection.getContentType();
                        String host = url.getHost();
                        if (connectionType != null && connectionType.contains("text/html") && !DownloadUtils.isTrustedHost(url.toString())) {
                            boolean hasSafeDisposition = false;
                            String cd = connection.getHeaderField("Content-Disposition");
                            if (cd != null) {
                                if (cd.contains("filename=") || cd.contains("filename*") || cd.contains("filename =") || cd.contains("filename: ") || cd.contains(" name=")) {
                                    hasSafeDisposition = true;
                                }
                            }
                            boolean hasRange = connection.getHeaderField("Content-Range") != null;

                            if (!hasSafeDisposition && !hasRange) {
                                if (task.errorCode == 0 && !refererRetried) {
                                    // Retry once with a Referer header
                                    task.errorCode = 1;
                                    connection.disconnect();
                                    connection = null;
                                    refererRetried = true;
                                    continue;
                                }
                                task.paused = true;
                                connection.disconnect();
                                return;
                            }
                        }
                    }

                    String contentRange = connection.getHeaderField("Content-Range");
                    if (contentRange != null) {
                        try {
                            if (contentRange.startsWith("bytes ")) {
                                contentRange = contentRange.substring(6);
                            } else if (contentRange.startsWith("bytes")) {
                                contentRange = contentRange.substring(5).trim();
                            }

                            String[] parts = contentRange.split("/");
                            if (parts.length > 1 && !parts[1].trim().startsWith("*")) {
                                String size = parts[1].trim();
                                size = size.replaceAll("[{};]", "");
                                task.size = Long.parseLong(size);
                            } else if (parts.length > 0) {
                                String[] rangeParts = parts[0].split("-");
                                if (rangeParts.length > 1) {
                                    task.size = Long.parseLong(rangeParts[1].trim()) + 1;
                                }
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }

                    // Content-Length is used only when Content-Range gave nothing. Semicolons are
                    // stripped, and zero or negative values are ignored, so the size stays 0,
                    // which the code treats as unknown.
                    if (task.size == 0) {
                        String contentLength = connection.getHeaderField("Content-Length");
                        if (contentLength == null) {
                            contentLength = connection.getHeaderField("content-length");
                        }

                        if (contentLength != null) {
                            try {
                                // Strip stray semicolons
                                contentLength = contentLength.replace(";", "").trim();
                                long sz = Long.parseLong(contentLength);
                                if (sz > 0) {
                                    task.size = sz;
                                }
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }

                    // Parse Accept-Ranges header
                    String acceptRanges = connection.getHeaderField("Accept-Ranges");
                    // "bytes" sets retryCount to 0 and "none" sets it to 1; any other value leaves
                    // it as run set it. retryCount also selects the start icon in
                    // updateNotification.
                    if (acceptRanges != null) {
                        acceptRanges = acceptRanges.trim().toLowerCase();
                        if (acceptRanges.contains("bytes")) {
                            task.retryCount = 0;
                        } else if (acceptRanges.equals("none")) {
                            task.retryCount = 1;
                        }
                    }

                    // Parse Content-Disposition for filename
                    String contentDisposition = connection.getHeaderField("Content-Disposition");
                    // A non-empty header name is sanitized and stored in tempName.
                    if (contentDisposition != null) {
                        String fileName = parseContentDispositionName(contentDisposition);
                        if (fileName != null && fileName.length() > 0) {
                            task.tempName = AppUtils.sanitizeFileName(fileName);
                        }
                    }

                    // Try to get filename from resolved URL
                    if (task.tempName.length() == 0 && (task.resolvedUrl.length() > 32 && !task.url.endsWith(task.resolvedUrl))) {
                        // Reached only when no header name was found and a redirect produced a
                        // resolved URL longer than 32 chars that the original URL does not end
                        // with. The name is used only if AppUtils.containsSeparator accepts it.
                        String urlFileName = AppUtils.extractFileName(task.resolvedUrl);
                        if (AppUtils.containsSeparator(urlFileName)) {
                            task.tempName = urlFileName;
                        }
                    }
                    connection.disconnect();
                    connection = null;
                    break;

                } catch (Exception e) {
                    // Any failure (bad URL, timeout, I/O) is logged and ends the loop; fields set
                    // from earlier responses stay. The finally below disconnects whichever
                    // connection is still open.
                    Log.e("Load", "HTTP size fetch failed: " + e.getMessage());
                    break;
                }
            }
        } finally {
            try {
                if (connection != null) connection.disconnect();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A full-mode Wi-Fi lock and a partial wake lock keep the radio and CPU running while the
     * screen is off. Each is created in its own try, so one failing leaves the other usable.
     */
    public final void createLocks() {
        if (AppUtils.appContext == null) return;
        try {
            WifiManager wm = (WifiManager) AppUtils.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Download");
            }
        } catch (Throwable ignored) {
            wifiLock = null;
        }

        try {
            PowerManager pm = (PowerManager) AppUtils.appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Download");
            }
        } catch (Throwable ignored) {
            wakeLock = null;
        }
    }

    /**
     * run calls this on early returns, at its end and again in its finally, so it can run more
     * than once. Releasing a reference-counted lock that is no longer held throws on the platform,
     * and the catch swallows that.
     */
    public final void releaseLocks() {
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Throwable ignored) {
            }
        }
        if (wakeLock != null) {
            try {
                wakeLock.release();
            } catch (Throwable ignored) {
            }
        }
    }

    // Truncate the target file and rewind to position 0 before a fresh redownload.
    public final void resetForRedownload() {
        // Each step has its own catch, so a failed truncate still rewinds. It locks on the same
        // object as writeChunk, so no chunk lands between the truncate and the seek. Resetting
        // bytesBase makes the next single segment in run start at 0, and bytesSinceSync restarts
        // the 5 MB sync window.
        try {
            if (useSaf && sdCardFile != null) {
                synchronized (sdCardFile) {
                    try {
                        sdCardFile.setLength();
                    } catch (Throwable ignored) {
                    }
                    try {
                        sdCardFile.seek(0);
                    } catch (Throwable ignored) {
                    }
                }
            } else if (randomAccessFile != null) {
                synchronized (randomAccessFile) {
                    try {
                        randomAccessFile.setLength(0);
                    } catch (Throwable ignored) {
                    }
                    try {
                        randomAccessFile.seek(0);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } catch (Throwable e) {
            AppLog.logError("Load", new StringBuilder("resetForRedownload: "), e);
        }
        if (task != null) {
            task.bytesBase = 0;
        }
        bytesSinceSync = 0;
    }

    /**
     * Steps, in order: locks, input check, the info-only branch, file setup, an optional size
     * probe, rename handling and pre-allocation, segment start, then a once-a-second monitor loop
     * that ends when status leaves 1 or the service stops. Afterwards, for status 2 or 4, it
     * notifies, vibrates, logs analytics and applies the after-completion settings. It then asks
     * DownloadQuery to start the next task unless stage is 14, and the outer finally releases the
     * locks.
     */
    @Override
    public final void run() {
        try {
            try {
                createLocks();
                acquireLocks();
            } catch (Throwable ignored) {
            }

            // A task without a url, a file name or a segment manager gets status 0 and no
            // notification.
            if (task == null || task.url == null || task.fileName == null ||
                    task.url.length() == 0 || task.fileName.length() == 0 || task.segmentManager == null) {
                if (task != null) {
                    task.status = 0;
                }
                releaseLocks();
                return;
            }

            // Start download
            task.remark = "";
            // Per-run reset. Clearing taskHandle makes the next updateNotification build a fresh
            // notification.
            task.retryCount = 0;
            task.paused = false;
            task.taskHandle = null;

            // Information request only: no target file is created.
            if (task.ready) {
                // The ready flag marks an info-only request that creates no file. With the HTTP
                // engine, fetchFileSize runs on this thread. Otherwise a SegmentDownloader is run
                // directly with run rather than start, so this thread blocks until it finishes;
                // its stats carry the current status in attempts. The editor dialog is refreshed
                // only while it is open on this task.
                if (AppUtils.isHttpEngineEnabled()) {
                    fetchFileSize();   // Send request to detect size
                } else {
                    DownloadStats down = new DownloadStats();
                    down.attempts = task.status;
                    down.resumeCount = 0;
                    down.downloadedBytes = 0;
                    down.totalBytes = 0;
                    down.startTimeMs = 0xff;
                    new SegmentDownloader(task, this, down).run();
                }
                if (DownloadEditor.isResumed && DownloadEditor.activeItem == task) {
                    DownloadEditor.updateUi(); // Refresh UI if open
                }
                releaseLocks();
                return;
            }

            String sanitizedName;
            try {
                // resolveSavePath decides between a SAF tree and a plain directory. A null or
                // empty path fails the task with status 4 before anything is created.
                String savePath = SiteRules.resolveSavePath(task);

                if (savePath == null || savePath.isEmpty()) {
                    task.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                    task.status = 4;
                    releaseLocks();
                    return;
                }

                if (DownloadUtils.isSafPath(savePath)) {
                    // SD Card storage
                    useSaf = true;
                    Uri safTreeUri = DownloadUtils.parseSafUri(savePath);
                    if (safTreeUri == null) {
                        task.remark = AppUtils.getStringSafe(R.string.could_not_create_file) + " (Invalid SD Card path)";
                        task.status = 4;
                        releaseLocks();
                        return;
                    }

                    // The name is sanitized and clamped to 240 UTF-8 bytes before the document is
                    // created, and the task adopts the result so later code and the list show the
                    // stored name.
                    sanitizedName = clampFileName(AppUtils.sanitizeFileName(task.fileName.trim()));
                    if (task.fileName.compareTo(sanitizedName) != 0) task.fileName = sanitizedName;

                    DocumentFile safFile = DownloadUtils.createFile(AppUtils.appContext, safTreeUri,
                            sanitizedName, "application/octet-stream");

                    if (safFile == null) {
                        task.remark = AppUtils.getStringSafe(R.string.could_not_create_file) + " (SD Card)";
                        task.status = 4;
                        releaseLocks();
                        return;
                    }

                    safUri = safFile.getUri();
                    task.filePath = "SAF:" + safUri.toString();
                    // The existing document length becomes bytesBase, the offset from which a
                    // fresh single segment continues.
                    long safLength = safFile.length();
                    // Never seek past the actual file end.
                    if (task.downloaded > safLength) {
                        Log.w("Load", "[#10] SAF seek/file mismatch: down.seek="
                                + task.downloaded + " > file.length=" + safLength + " — clamping down.seek");
                        task.downloaded = safLength;
                    }
                    task.bytesBase = safLength;

                    // Opening the handle can still fail after the document was created; the
                    // exception is kept in task.error for the failure analytics.
                    try {
                        sdCardFile = new SafRandomAccessFile(AppUtils.appContext, safUri);
                    } catch (Throwable ex) {
                        task.remark = AppUtils.getStringSafe(R.string.could_not_create_file) + " (SD Card access error)";
                        task.status = 4;
                        task.error = ex;
                        releaseLocks();
                        return;
                    }

                } else {
                    // The result of mkdirs is not checked here; a directory that cannot be made
                    // shows up as a failure to open the file below.
                    useSaf = false;
                    targetDir = new File(savePath);
                    targetDir.mkdirs();

                    // If original filename target exists and not writable, prefer unique suffix name
                    try {
                        // A file that exists but cannot be written gets a free "(n)" name from
                        // uniqueFile. That file is new and empty, so stored segments, downloaded
                        // and bytesBase are reset and no old offsets point into it.
                        File candidate = new File(targetDir, task.fileName);
                        if (candidate.exists() && !candidate.canWrite()) {
                            File unique = uniqueFile(targetDir, task.fileName);
                            if (unique != null) {
                                Log.d("Load", "Target not writable — using unique name: " + unique.getName());
                                task.fileName = unique.getName();
                                // Clear existing segments; the new file has no data yet
                                if (task.segmentManager != null) {
                                    synchronized (task.segmentManager.items) {
                                        task.segmentManager.items.clear();
                                    }
                                }
                                task.downloaded = 0;
                                task.bytesBase = 0;
                            }
                        }
                    } catch (Throwable ignored) {
                    }

                    sanitizedName = clampFileName(AppUtils.sanitizeFileName(task.fileName.trim()));
                    if (task.fileName.compareTo(sanitizedName) != 0) task.fileName = sanitizedName;

                    // Open/Create file
                    targetFile = new File(targetDir, task.fileName);
                    task.filePath = targetFile.getAbsolutePath();
                    long fileLength = targetFile.length();
                    // Never seek past the actual file end — the next write would
                    // leave a hole that the OS would zero-fill.
                    if (task.downloaded > fileLength) {
                        Log.w("Load", "[#10] seek/file mismatch: down.seek=" + task.downloaded
                                + " > file.length=" + fileLength + " — clamping down.seek");
                        task.downloaded = fileLength;
                    }
                    // Example: the file on disk holds 4,000 bytes but the task recorded 6,000.
                    // downloaded drops to 4,000 and bytesBase becomes 4,000, so a fresh single
                    // segment continues at byte 4,000.
                    task.bytesBase = fileLength;
                    randomAccessFile = null;

                    // On the first failure switch to an alternate name and report the error.
                    boolean regenerated = false; // true after the first failure
                    String retryName = null;

                    // Opening only happens while status is 1. On the first failure,
                    // AppUtils.sanitizeName supplies a new name and status becomes 4, which ends
                    // the loop at its next check; a second pass happens only if status is back at
                    // 1. If sanitizeName returns the same name, the task fails at once, and a
                    // second failure breaks out.
                    while (task.status == 1) {
                        try {
                            randomAccessFile = new RandomAccessFile(targetFile, "rw");
                            if (!regenerated) {
                                break;
                            }
                            retryName = sanitizedName;
                            task.fileName = sanitizedName;
                            task.filePath = targetFile.getAbsolutePath();
                            task.bytesBase = targetFile.length();
                            break;
                        } catch (Throwable ex) {
                            // retryName is null on the first failure, so sanitizedName stays null
                            // until newName is assigned further down.
                            sanitizedName = retryName;
                            String msg = ex.getMessage();
                            if (regenerated) {
                                break;
                            }
                            String newName = AppUtils.sanitizeName(task.fileName);
                            if (task.fileName.compareTo(newName) == 0) {
                                task.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                                task.status = 4;
                                task.error = ex;
                                break;
                            }
                            targetFile = new File(targetDir, newName);

                            // The remark depends on the message: an EACCES message gets the
                            // dedicated warning. Otherwise the text inside the last parentheses is
                            // appended; for example "open failed (Permission denied)" adds "
                            // (Permission denied)".
                            if (msg != null && msg.contains("EACCES")) {
                                task.remark = AppUtils.getStringSafe(R.string.android_4_4_warning);
                            } else {
                                task.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                                if (msg != null && msg.length() != 0) {
                                    int i = msg.lastIndexOf("(");
                                    int j = (i >= 0) ? msg.indexOf(")", i) : -1;
                                    task.remark += (j > i) ? " (" + msg.substring(i + 1, j) + ")" : "";
                                }
                            }
                            task.status = 4;
                            task.error = ex;
                            randomAccessFile = null;
                            sanitizedName = newName;
                            retryName = sanitizedName;
                            regenerated = true;
                        }
                    }
                }
            } catch (Throwable ex) {
                // Any other throw during setup fails the task with status 4 and the generic remark
                // before any notification is shown.
                task.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                task.status = 4;
                releaseLocks();
                return;
            }

            // Record start time
            startTime = System.currentTimeMillis();

            // Everything in this block needs an open handle. When setup failed, control skips to
            // the section after the monitor loop with the failure status already set.
            if ((useSaf ? sdCardFile != null : randomAccessFile != null) && task != null) {

                // Update notification
                updateNotification();

                // ----- Size detection phase -----
                if (task.size == 0) {

                    // Create size detection download stats
                    DownloadStats down = new DownloadStats();
                    // The size is unknown, so a SegmentDownloader is started with attempts set to
                    // 5. The loop below polls every 250 ms until the worker changes attempts,
                    // updating the notification and setting canResume while offline. If status
                    // leaves 1, the size is reset and the files closed, which also makes the
                    // download block below skip.
                    down.attempts = 5;
                    down.resumeCount = 0;
                    down.downloadedBytes = 0;
                    down.totalBytes = 0;
                    down.startTimeMs = 0xff;

                    task.stage = 10;

                    new SegmentDownloader(task, this, down).start();

                    do {
                        updateNotification();
                        AppUtils.sleep(250);
                        if (task.status != 1) {
                            task.size = 0;
                            closeFiles();
                            break;
                        }
                        task.canResume = !(AppUtils.isNetworkAvailable());
                    } while (down.attempts == 5);

                    // Stage -1 puts updateNotification back on the running layout.
                    task.stage = -1;
                    task.canResume = false;
                }

                // Warn about files of 2 GiB or more
                if (task.size >= 2147483648L) {
                    // 2,147,483,648 bytes is 2^31, the first size past the largest signed 32-bit
                    // value.
                    DialogNote.tryShowNote(smallBuffers);
                }

                // File name changed: recreate the target file.
                if (!useSaf && (sanitizedName != null) && (task.fileName != null)
                        && (sanitizedName.compareToIgnoreCase(task.fileName) != 0)) {

                    // Runs when task.fileName, ignoring case, no longer matches the name the file
                    // was opened with. The old file is deleted only while it is still empty, so no
                    // data is lost. The category and save path are recomputed for the new name,
                    // and a failure to reopen fails the task.
                    try {
                        closeFiles();
                        if (targetFile.exists() && (targetFile.length() == 0)) {
                            targetFile.delete();
                        }

                        task.category = AppUtils.getFileTypeIndex(task.fileName);
                        task.filePath = "";
                        targetDir = new File(SiteRules.resolveSavePath(task));
                        targetDir.mkdirs();
                        targetFile = new File(targetDir, task.fileName);
                        randomAccessFile = new RandomAccessFile(targetFile, "rw");
                        task.filePath = targetFile.getAbsolutePath();
                        task.bytesBase = targetFile.length();

                    } catch (Throwable ex) {
                        task.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                        task.status = 4;
                        task.error = ex;
                        randomAccessFile = null;
                    }
                }

                // Pre-allocate the file before download
                if (!useSaf && ((randomAccessFile != null) & (task.size > 10 * 1024 * 1024)) &&
                        (SiteRules.resolveChunkCount(task) > 1) && (SettingsPref.createEmptyFile) &&
                        (task.segmentManager != null) &&
                        (task.segmentManager.size2() == 0) && (task.bytesBase == 0) &&
                        (task.url != null) && !(DownloadUtils.isDownloadHost(task.url))) {

                    // Enough free space.
                    if (AppUtils.getAvailableSpace(targetFile.getPath()) >= task.size) {

                        // ----- Create file phase -----
                        final byte[] dummy = {(byte) 0};
                        // Reached only for plain files over 10 MiB split into more than one chunk,
                        // with the setting on, no stored segments, no bytes yet, a host that
                        // DownloadUtils.isDownloadHost rejects, and free space at least the full
                        // size. Without enough space the task fails with the not-enough-space
                        // remark.
                        int l10 = 0;
                        task.createdAt = 0L;
                        task.stage = 11;

                        updateNotification();

                        // Writes one byte every 3 * 98,304 = 294,912 bytes, the last one at size -
                        // 1, so the file reaches its full length. Example with size 1,000,000:
                        // offsets 294,912, 589,824 and 884,736, then 1,179,648 is capped at
                        // 999,999 and the loop ends. Each step sleeps 10 ms, and the notification
                        // is refreshed every 100 steps.
                        while (task.createdAt != task.size - 1) {

                            (task.createdAt) += 3 * 98304;
                            if ((task.createdAt) >= task.size) {
                                task.createdAt = task.size - 1;
                            }

                            try {
                                randomAccessFile.seek(task.createdAt);
                                // The cast length of 1 writes the single zero byte in dummy.
                                randomAccessFile.write(dummy, 0, (byte) 0x01);
                            } catch (Throwable e) {
                                if ((task.status == 1) && DownloadService.running) {
                                    task.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                                    task.status = 4;
                                }
                            }

                            // Any status change, including a pause from the notification, aborts
                            // the loop: stage 12 is set, the partial file is deleted and the
                            // handles closed.
                            if (task.status != 1) {
                                task.stage = 12;
                                targetFile.delete();
                                closeFiles();
                                break;
                            }

                            l10++;

                            if (l10 >= 100) {
                                updateNotification();
                                l10 = 0;
                            }

                            AppUtils.sleep(10);
                        }

                        task.stage = -1;

                    } else {
                        // Not enough space
                        task.remark = AppUtils.getStringSafe(R.string.not_enough_space);
                        task.status = 4;
                        closeFiles();
                    }
                }
            }

            // Start download
            if ((useSaf ? sdCardFile != null : randomAccessFile != null) &&
                    (task.segmentManager != null)) {

                // With no stored segments, one segment covers everything from bytesBase to the end
                // with no bound, and downloaded starts at bytesBase so progress counts bytes
                // already on disk. Otherwise startPending resumes the stored segments.
                if (task.segmentManager.size2() == 0) {

                    DownloadStats down = new DownloadStats();
                    down.attempts = 1; // Single thread mode
                    down.resumeCount = 0;
                    down.downloadedBytes = 0;
                    down.totalBytes = task.bytesBase;
                    // -1 = no upper bound
                    down.startTimeMs = -1;

                    task.downloaded = task.bytesBase;
                    task.segmentManager.addDownload(down);

                    // Start download
                    new SegmentDownloader(task, this, down).start();

                } else {

                    task.segmentManager.startPending(this);
                }

                // _elapsed and _down1 hold the previous tick's clock and byte count. _down2 and
                // _lastBytes stay fixed from loop start, so differences against them give an
                // average over the whole session.
                long _elapsed = SystemClock.elapsedRealtime();
                long _down1 = task.downloaded;
                long _lastBytes = task.lastBytes;
                long _down2 = task.downloaded;

                task.spareInt = 2; // Retry delay exponent
                task.spareLong = task.downloaded; // Last sampled byte count for stall detection.

                // maximum is the number of samples averaged when the average-speed setting is on.
                final int maximum = 9;
                ArrayList<Long> list = new ArrayList<>();

                while (true) {

                    // Each tick refreshes the notification, sleeps 1 s, applies setting changes
                    // and calls rebalance on the segment manager before measuring.
                    updateNotification();
                    AppUtils.sleep(1000);
                    DownloadQuery.onSettingChanged();

                    if (task.segmentManager != null) {
                        task.segmentManager.rebalance(this);
                    }

                    // When the service stops, segments are reset, files closed and locks released.
                    // Completion handling and the start of the next task are skipped.
                    if (!DownloadService.running) {
                        // service stopped, exit loop
                        if (task.segmentManager != null) {
                            task.segmentManager.resetPaused();
                        }
                        closeFiles();
                        releaseLocks();
                        return;
                    }

                    long now = SystemClock.elapsedRealtime();
                    long delta = now - _elapsed;

                    // Download time accumulates in task.lastBytes only at stage -1, so countdowns
                    // and offline waits at other stages are not counted.
                    if (task.stage == -1) {
                        // Accumulate the download time
                        task.lastBytes += delta;
                    }

                    task.downloaded = task.segmentManager.downloadedBytes();

                    long curr = task.downloaded;

                    // The byte count went backwards, for example after a reset, so both byte
                    // baselines restart at 0 to keep the speeds from going negative.
                    if (curr < _down1) {
                        _down1 = 0;
                        _down2 = 0;
                    }

                    long earlyWriterRate = task.downloaded - _down2;
                    long finishedPreference = task.lastBytes - _lastBytes;

                    // Speeds are in bytes per second. With the size unknown it is the session
                    // average: 6,000,000 bytes over 3,000 ms gives 2,000,000. With the size known
                    // it is the last tick: 2,000,000 bytes in 1,000 ms gives 2,000,000. A zero
                    // divisor keeps the previous value.
                    if (task.size == 0) {
                        // Without total length this is average speed.
                        if (finishedPreference != 0) {
                            task.elapsed = (earlyWriterRate * 1000) / finishedPreference;
                        }

                    } else if (delta != 0) {
                        task.elapsed = ((curr - _down1) * 1000) / delta;
                    }

                    // Replaces the instant value with the mean of up to 9 recent samples. The list
                    // never exceeds 9, because one old sample leaves for each new one.
                    if (SettingsPref.showAverageSpeed) {
                        // smooth speed: keep the last 9 samples and use the average

                        list.add(task.elapsed);

                        if (list.size() > maximum) {
                            list.remove(0);
                        }

                        int count = list.size();
                        long speed2 = 0;
                        int j = 0;
                        while (j < count) {
                            Long value = list.get(j);
                            speed2 += value;
                            j++;
                        }

                        task.elapsed = speed2 / list.size();
                    }

                    // Remaining time in ms: 10,000,000 bytes left at 2,000,000 B/s gives 5,000.
                    // With zero speed it falls back to the session rate, and with no bytes yet it
                    // keeps the previous value.
                    if (task.size != 0) {
                        if (task.elapsed > 0) {
                            task.lastTime = ((task.size - task.downloaded) * 1000) / task.elapsed;
                        } else if (earlyWriterRate != 0) {
                            task.lastTime = ((task.size - task.downloaded) * finishedPreference) / earlyWriterRate;
                        }
                    }

                    // Wait while the network is unavailable
                    do {
                        // Blocks while offline and still running, refreshing every second;
                        // canResume drives the waiting text in updateNotification.
                        task.canResume = !(AppUtils.isNetworkAvailable());
                        if (!task.canResume || (task.status != 1))
                            break;
                        updateNotification();
                        DownloadQuery.onSettingChanged();
                        AppUtils.sleep(1000);
                    } while (true);

                    // Error while offline: wait for the connection, then resume
                    if ((task.status == 4) && DownloadService.running && !(AppUtils.isNetworkAvailable())) {

                        // A failure while offline is turned back into running and waits for the
                        // network. When the network returns with status still 1, the retry
                        // exponent and stall baseline are reset and the stored segments restart.
                        task.stage = -1;
                        task.status = 1;

                        do {
                            if (AppUtils.isNetworkAvailable() ||
                                    (task.status != 1) || !DownloadService.running)
                                break;
                            task.canResume = true;
                            updateNotification();
                            DownloadQuery.onSettingChanged();
                            AppUtils.sleep(1000);
                        } while (true);

                        task.canResume = false;

                        task.stage = -1;

                        if ((task.status == 1) && AppUtils.isNetworkAvailable()) {
                            // Connection came back: resume
                            if (task.segmentManager != null) {
                                task.spareInt = 2;
                                task.spareLong = task.downloaded;
                                task.segmentManager.startPending(this);
                            }
                        }
                    }

                    // Batch resume
                    if ((task.status == 4) && task.spareFlag && DownloadService.running) {

                        // spareFlag on a failed task asks for one immediate restart of the stored
                        // segments; clearing it keeps that to a single restart.
                        task.spareFlag = false;
                        task.spareInt = 2;
                        task.spareLong = task.downloaded;
                        task.stage = -1;
                        task.status = 1;

                        if (task.segmentManager != null) {
                            task.segmentManager.startPending(this);
                        }
                    }

                    // Auto-retry with a growing delay (8s, 16s, 32s).
                    if (SettingsPref.autoResume && (task.status == 4) &&
                            (task.size != 0) && (task.downloaded != 0) && (task.spareInt != 5)) {

                        // Needs a known size and some progress. spareInt goes 3, 4, 5, and each
                        // wait is 2 to that power in seconds. Once it is 5 the condition fails,
                        // and no further auto-retry happens until another path resets it to 2.
                        // Progress since the previous check first resets it to 2, so a retry that
                        // moved data starts the waits over.
                        if (task.spareLong != task.downloaded) {
                            // Progress since last check — reset the exponent.
                            task.spareLong = task.downloaded;
                            task.spareInt = 2;
                            AppUtils.showStatus(AppUtils.getStringSafe(R.string.download_resume_after) + " 8 " +
                                    AppUtils.getStringSafe(R.string.seconds) + " " + task.fileName);
                        }

                        // Bump the exponent and wait.
                        task.spareInt++;
                        task.spareInt2 = (int) Math.pow(2, task.spareInt);
                        task.stage = 18; // spareInt2 counts down the delay
                        task.status = 1;

                        // Status must stay 1 during the countdown; a pause or an error ends it
                        // early and skips the restart below.
                        do {
                            updateNotification();
                            DownloadQuery.onSettingChanged();
                            AppUtils.sleep(1000);
                            task.spareInt2--;
                        } while (task.spareInt2 != 0 &&
                                (task.status == 1));

                        task.stage = -1;

                        if (task.status == 1) {
                            if (task.segmentManager != null) {
                                task.segmentManager.startPending(this);
                            }
                        }
                    }

                    // On leaving the loop the speed is set to the session average, the segments
                    // are reset and the files closed.
                    if (task.status != 1) { // exit while loop
                        task.canResume = false;

                        if ((task.size != 0) && (finishedPreference != 0)) {
                            task.elapsed = (earlyWriterRate * 1000) / finishedPreference;
                        }

                        if (task.segmentManager != null) {
                            task.segmentManager.resetPaused();
                        }
                        closeFiles();

                        break;
                    }

                    // This tick becomes the baseline for the next per-tick speed.
                    _down1 = curr;
                    _elapsed = now;
                }
            }

            // cancelDownload runs for every path that reaches this point, failed setup included.
            if (task != null) {
                task.cancelDownload();
            }

            // Alert user
            if ((task != null) &&
                    ((task.status == 2) ||
                            (task.status == 4))) {

                // For success and failure alike, the notification switches to its final layout, a
                // status line shows the remark and name, and the device vibrates with the pattern
                // chosen in settings.
                updateNotification();

                if ((task.remark != null) && (task.fileName != null)) {
                    AppUtils.showStatus(task.remark + " " + task.fileName);
                }

                if (task.status == 2) {
                    AppUtils.vibrate(SettingsPref.vibrateSuccess);
                } else {
                    AppUtils.vibrate(SettingsPref.vibrateErrors);
                }

                // Send download analytics
                long duration = task.lastBytes;
                // Average speed in bytes per second from the accumulated download time: 10,000,000
                // bytes over 5,000 ms gives 2,000,000. Zero time or zero bytes reports 0.
                long avgSpeed = (duration > 0 && task.downloaded > 0)
                        ? (long) ((task.downloaded * 1000.0) / duration) : 0;

                if (task.status == 2) {
                    DownloadAnalytics.logDownloadComplete(
                            AppUtils.appContext,
                            task.url,
                            task.fileName,
                            task.taskId,
                            false,
                            duration,
                            task.downloaded,
                            avgSpeed);
                } else {
                    DownloadAnalytics.logDownloadFailed(
                            AppUtils.appContext,
                            task.url,
                            task.taskId,
                            task.remark,
                            task.error,
                            task.spareInt3,
                            false,
                            task.fileName,
                            task.downloaded,
                            task.size);
                }
            }

            // Post task cleanup
            if ((task != null) && (task.status == 2)) {

                // Download completed
                AppUtils.scanMediaFile(task, true);

                // After the media scan, each enabled after-completion setting runs in turn: open
                // the file, call task.restart, call setWifiEnabled2(false), call
                // setMobileDataEnabled(false), and clear selection mode once no task has status 1
                // or 3.
                if (SettingsPref.nextAfterCompletion1) {
                    task.openFile();
                }

                if (SettingsPref.nextAfterCompletion2) {
                    task.restart();
                }

                if (SettingsPref.nextAfterCompletion3) {
                    AppUtils.setWifiEnabled2(false);
                }

                if (SettingsPref.nextAfterCompletion4) {
                    AppUtils.setMobileDataEnabled(false);
                }

                if (SettingsPref.nextAfterCompletion5
                        && (DownloadQuery.countByStatus(1) +
                        DownloadQuery.countByStatus(3)) == 0) {
                    MainActivity.isSelectionActive = false;
                }
            }

            DownloadService.refreshTicks = 8;
            DownloadService.refreshCycles = 2;

            // Stage 14 keeps the next queued task from being started.
            if (task != null && task.stage != 14) {
                DownloadQuery.startNext();
            }

            if (task != null) {
                ArrayList sections = MainActivity.sectionTitles;
            }

            // The locks are released here and again in the finally; releaseLocks tolerates the
            // second call.
            releaseLocks();

        } finally {
            try {
                releaseLocks();
            } catch (Throwable ignored) {
            }
        }
    }
}
