/*
 * Downloads one HLS stream with FFmpegKit into a per-run part file in the app cache, and keeps the
 * task's notification and progress fields up to date while it runs. run() first acquires the Wi-Fi
 * and wake locks and validates the task. It then checks the stream, clears stale or dirty resume
 * state and picks the output paths before calling startFfmpegDownload(). That call launches FFmpeg
 * asynchronously, feeding it either the original URL or, on resume, a trimmed playlist served from
 * localhost. run() then polls once per second through updateFileSize() and updateNotification()
 * until the running flag drops, and finally reports success or failure, starts the next queued
 * download and releases the locks.
 */
package app.download2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.arthenica.ffmpegkit.AbstractSession;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.receiver.PauseResumeReceiver;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import app.action2.TaskRunnable;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsLogger;
import app.analytics.DialogHolder;
import app.util.AppUtils;
import app.util.DownloadAnalytics;
import app.util.DownloadUtils;
import androidx.core.app.NotificationCompat;

import app.download.DownloadListener2;
import androidx.documentfile.provider.DocumentFile;
import app.log.AppLog;
import app.ads.DeferredTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HLS / M3U8 download worker thread built on FFmpegKit.
 */
public final class HlsDownloadThread extends Thread {

    /**
     * Task state shared by this thread, the notification code and the FFmpeg callbacks; status 1
     * keeps the polling loop in run() going, 2 is treated as success and 4 as error.
     */
    public final DownloadTask downloadEntry;
    /**
     * Reused buffer for the notification body; updateNotification() empties it with setLength(0)
     * before each rebuild.
     */
    public final StringBuilder notificationText = new StringBuilder();

    /**
     * One downloader per thread; startFfmpegDownload() resets its per-run fields before each
     * FFmpeg session because the same instance is reused.
     */
    public final HlsDownloader hlsDownloader;

    /**
     * Wall-clock start of this run, set in run() and used as the notification timestamp by
     * buildNotification().
     */
    public long startTimeMs;
    /**
     * Absolute path of the cache part file for the current run; run() sets it to a .ts name, so
     * the FFmpeg command always takes the mpegts branch from here.
     */
    public String outputPath;
    /**
     * True when the save directory is a Storage Access Framework tree; the final document is then
     * addressed by safUri rather than a file path.
     */
    public boolean usingSaf = false;
    public Uri safUri;

    /**
     * Progress percentage read by the notification and by the size estimate; values outside 0..100
     * produce an indeterminate bar, and below 5 no total size is estimated.
     */
    public volatile int percent = 0;
    /**
     * Read in run() as media milliseconds already downloaded when computing the remaining-time
     * estimate.
     */
    public volatile long downloadedBytes = 0;

    public PowerManager.WakeLock wakeLock;
    public WifiManager.WifiLock wifiLock;
    /**
     * Set in run() just before FFmpeg starts; run() busy-waits after the poll loop until this goes
     * false again.
     */
    public volatile boolean running = false;

    // Progress tracking
    public volatile long lastBytes = 0;
    /**
     * elapsedRealtime() of the last speed sample; the speed is only recomputed once at least 1000
     * ms have passed since it.
     */
    public volatile long lastSampleTimeMs = 0;
    /**
     * Last computed speed in bytes per second; it keeps its old value while the file does not
     * grow.
     */
    public volatile long speedBytesPerSec = 0;

    // Total size estimation based on percentage
    public volatile long estimatedPercent = 0;
    /**
     * elapsedRealtime() of the last total-size estimate, which updateFileSize() refreshes at most
     * every 5 seconds.
     */
    public volatile long lastPercentTimeMs = 0;

    // Resume offset (media ms) of the current run and the path of the active part file.
    // Set in startFfmpegDownload(); used by updateFileSize().
    public long    resumeFromMs      = 0;
    public volatile String lastPlaylistPath = null;   // only used by updateFileSize

    /**
     * Best-effort cleanup of orphaned HLS temp part files in the app cache.
     * Only deletes files older than 7 days, so a download in progress is never touched.
     * All exceptions are swallowed.
     */
    public static void cleanupOrphanedFiles(Context context) {
        // A null context makes this a no-op, so callers may invoke it early in startup.
        if (context == null) return;
        final long MAX_AGE_MS = 7L * 24L * 60L * 60L * 1000L;  // 7 days = 604800000 ms

        try {
            File cacheDir = context.getCacheDir();
            if (cacheDir == null) return;

            // listFiles() returns null when the cache directory cannot be read, which ends the
            // scan quietly.
            File[] files = cacheDir.listFiles();
            if (files == null) return;

            long now = System.currentTimeMillis();
            int deleted = 0;
            for (File f : files) {
                if (!f.isFile()) continue;
                String name = f.getName();
                // Matches both naming schemes: "hls_temp_x" matches by prefix, and
                // "hls_7_part_2_123.ts" matches through "_part_", while "hls_7.ts" is skipped.
                boolean isHlsPart =
                        name.startsWith("hls_temp_") ||
                                (name.startsWith("hls_") &&
                                        (name.contains("_part_") || name.contains("_final_")));
                if (!isHlsPart) continue;

                // Age is measured from lastModified(), so a part file still being written keeps a
                // recent time and survives; a file with a future time gives a negative age and is
                // also kept.
                if (now - f.lastModified() > MAX_AGE_MS) {
                    try {
                        if (f.delete()) deleted++;
                    } catch (Exception ignored) { /* file busy — leave it for next launch */ }
                }
            }

            // Logs only when something was removed, so routine launches stay quiet.
            if (deleted > 0) {
                android.util.Log.d("HlsLoad", "cleanupOrphanedHlsTempFiles: deleted " + deleted + " stale files");
            }
        } catch (Exception e) {
            // Errors from the directory listing end the whole scan; per-file delete failures are
            // absorbed above.
            AppLog.logError(e, new StringBuilder("cleanupOrphanedHlsTempFiles: "), "HlsLoad");
        }
    }

    public HlsDownloadThread(DownloadTask entry) {
        // The entry is dereferenced right below, so a null task fails here with a
        // NullPointerException.
        this.downloadEntry = entry;
        this.hlsDownloader = new HlsDownloader();
        // Initialize observer
        this.downloadEntry.observer = this.hlsDownloader;
    }

    /**
     * Picks icon, channel and text by task status: 4 shows the remark, 2 shows the final size,
     * speed and elapsed time, and 1 shows live progress. The notification is then posted under the
     * task id, which replaces the earlier one.
     */
    public final void updateNotification() {
        // Without an application context or with notification icons disabled in settings, nothing
        // is built or posted.
        if (downloadEntry == null || AppUtils.appContext == null) return;
        if (!SettingsPref.notifyIconsEnabled) return;

        try {
            // The builder is created lazily on the first update; run() nulls it at the start of
            // each run so a fresh one with the new start time is made.
            if (downloadEntry.taskHandle == null) {
                downloadEntry.taskHandle = buildNotification();
            }
            // buildNotification() returns null on any failure, in which case this update is
            // skipped.
            if (downloadEntry.taskHandle == null) return;

            notificationText.setLength(0);

            // Error state. On API 26+ a new builder on the error channel replaces the ongoing one,
            // which drops the pause action and progress bar. Older versions mutate the existing
            // builder instead and clear the bar with setProgress(0, 0, false).
            if (downloadEntry.status == 4) {
                if (Build.VERSION.SDK_INT >= 26) {
                    String channelId = DownloadService.channelId("download_error",
                            SettingsPref.soundsEnabled ? SettingsPref.soundErrorPath : null);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AppUtils.appContext, channelId);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setSmallIcon(R.drawable.stat_error);
                    builder.setContentIntent(AppUtils.launcherIntent);
                    // Priority 0 and visibility 1 are NotificationCompat's default priority and
                    // public visibility.
                    builder.setPriority(0);
                    builder.setVisibility(1);
                    builder.setAutoCancel(true);
                    builder.setOngoing(false);
                    builder.setGroup("DOWNLOAD_GROUP");
                    downloadEntry.taskHandle = builder;
                } else {
                    NotificationCompat.Builder builder = downloadEntry.taskHandle;
                    builder.setSmallIcon(R.drawable.stat_error);
                    builder.setProgress(0, 0, false);
                    downloadEntry.taskHandle.setAutoCancel(true);
                    downloadEntry.taskHandle.setOngoing(false);
                }
                // The error text is the task's remark as set by whatever failed.
                notificationText.append(downloadEntry.remark);

            } else if (downloadEntry.status == 2) {
                if (Build.VERSION.SDK_INT >= 26) {
                    String channelId = DownloadService.channelId("download_success",
                            SettingsPref.soundsEnabled ? SettingsPref.soundSuccessPath : null);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(AppUtils.appContext, channelId);
                    builder.setWhen(System.currentTimeMillis());
                    builder.setSmallIcon(R.drawable.stat_full);
                    builder.setContentIntent(AppUtils.getLauncherPendingIntent());
                    builder.setPriority(0);
                    builder.setVisibility(1);
                    builder.setAutoCancel(true);
                    builder.setOngoing(false);
                    builder.setGroup("DOWNLOAD_GROUP");
                    downloadEntry.taskHandle = builder;
                } else {
                    NotificationCompat.Builder builder = downloadEntry.taskHandle;
                    builder.setSmallIcon(R.drawable.stat_full);
                    builder.setProgress(0, 0, false);
                    downloadEntry.taskHandle.setAutoCancel(true);
                    downloadEntry.taskHandle.setOngoing(false);
                }

                if (SettingsPref.notifyWindow3 || SettingsPref.notifyWindow4) {
                    // Each enabled field is prefixed with the five-character separator "  ٠  "
                    // (two spaces, the dot, two spaces).
                    notificationText.append("  ٠  ").append(AppUtils.formatSize(downloadEntry.downloaded));
                }
                if (SettingsPref.notifyWindow2) {
                    notificationText.append("  ٠  ").append(AppUtils.formatSpeed(speedBytesPerSec));
                }
                if (SettingsPref.notifyWindow5 || SettingsPref.notifyWindow6) {
                    // downloadEntry.lastBytes holds the elapsed download time in milliseconds, set
                    // by the poll loop in run().
                    notificationText.append("  ٠  ").append(AppUtils.formatDuration(downloadEntry.lastBytes));
                }
                // Removes the separator in front of the first field: "  ٠  12 MB  ٠  1 MB/s"
                // becomes "12 MB  ٠  1 MB/s"; if no field was added the text stays empty.
                if (notificationText.length() >= 5) {
                    notificationText.delete(0, 5);
                }

            } else if (downloadEntry.status == 1) {
                // Running state; canResume is set by run() to true when no network is available,
                // so that case shows an indeterminate bar and a waiting message.
                downloadEntry.taskHandle.setSmallIcon(R.drawable.stat_start_1);

                // Waiting for network: indeterminate progress
                if (downloadEntry.canResume) {
                    downloadEntry.taskHandle.setProgress(0, 0, true);
                    notificationText.append(AppUtils.getStringSafe(R.string.waiting_for_connection));
                } else {
                    // Percent within 0..100 gives a determinate bar, anything else an
                    // indeterminate one.
                    if (percent >= 0 && percent <= 100) {
                        downloadEntry.taskHandle.setProgress(100, percent, false);
                    } else {
                        downloadEntry.taskHandle.setProgress(0, 0, true);
                    }
                    downloadEntry.taskHandle.setOngoing(true);
                    if (SettingsPref.notifyWindow1) {
                        notificationText.append("  ٠  ");
                        // A negative percent is shown as "--%".
                        if (percent >= 0) {
                            notificationText.append(percent);
                        } else {
                            notificationText.append("--");
                        }
                        notificationText.append("%");
                    }
                    if (SettingsPref.notifyWindow3 || SettingsPref.notifyWindow4) {
                        notificationText.append("  ٠  ");
                        notificationText.append(AppUtils.formatSize(downloadEntry.downloaded));

                        // Append the estimated total size if we have an estimate
                        if (percent >= 5 && estimatedPercent > 0) {
                            notificationText.append("/");
                            notificationText.append("~");
                            notificationText.append(AppUtils.formatSize(estimatedPercent));
                        }
                    }
                    if (SettingsPref.notifyWindow2) {
                        notificationText.append("  ٠  ");
                        notificationText.append(AppUtils.formatSpeed(speedBytesPerSec));
                    }
                    if (SettingsPref.notifyWindow5) {
                        notificationText.append("  ٠  ");
                        // Show estimated remaining time
                        if (downloadEntry.lastTime > 0) {
                            notificationText.append(AppUtils.formatDuration(downloadEntry.lastTime));
                        } else {
                            notificationText.append("--:--");
                        }
                    }
                    if (notificationText.length() >= 5) {
                        notificationText.delete(0, 5);
                    }
                }
            }

            String contentText = notificationText.toString();
            // Nothing is posted once the service has stopped, even though the text was built.
            if (!DownloadService.running || downloadEntry.taskHandle == null || downloadEntry.fileName == null) return;

            AppUtils.initNotification();
            if (AppUtils.notificationManager != null) {
                String title = downloadEntry.fileName;
                // Long names are cut to 32 characters plus "...", so a 40-character name becomes a
                // 35-character title.
                if (title.length() > 35) {
                    title = title.substring(0, 32) + "...";
                }
                downloadEntry.taskHandle.setContentTitle(title);
                downloadEntry.taskHandle.setContentText(contentText);
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(title);
                style.setSummaryText(contentText);
                downloadEntry.taskHandle.setStyle(style);
                // Using the task id as the notification id makes each post replace this task's
                // previous notification.
                AppUtils.notificationManager.notify(downloadEntry.taskId, downloadEntry.taskHandle.build());
            }
            // Refreshes the group summary after every post so it reflects this task's new state.
            DownloadService.updateSummaryNotification();

        } catch (Exception e) {
            android.util.Log.e("HlsLoad", "Notification error", e);
        }
    }

    /**
     * Creates the ongoing progress builder with a pause action; run() then reuses it for every
     * running-state update.
     */
    public final NotificationCompat.Builder buildNotification() {
        if (AppUtils.appContext == null) return null;
        try {
            AppUtils.initNotification();
            NotificationCompat.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26+ the add sound is attached through the channel chosen here, not
                // through the builder.
                String channelId = DownloadService.channelId("download_start",
                        SettingsPref.soundsEnabled ? SettingsPref.soundAddPath : null);
                builder = new NotificationCompat.Builder(AppUtils.appContext, channelId);
                builder.setWhen(startTimeMs);
                builder.setSmallIcon(R.drawable.stat_start_1);
                builder.setContentIntent(AppUtils.launcherIntent);
                builder.setPriority(0);
                builder.setVisibility(1);
                builder.setOngoing(true);
                builder.setOnlyAlertOnce(false);
                builder.setGroup("DOWNLOAD_GROUP");
            } else {
                // Before API 26 there are no channels, so the sound goes on the builder and
                // setDefaults(0) turns off the default sound, vibration and lights.
                Uri soundUri = SettingsPref.soundsEnabled && SettingsPref.soundAddPath != null
                        ? Uri.parse(SettingsPref.soundAddPath) : null;
                builder = new NotificationCompat.Builder(AppUtils.appContext, (String) null);
                builder.setWhen(startTimeMs);
                builder.setSmallIcon(R.drawable.stat_start_1);
                builder.setContentIntent(AppUtils.launcherIntent);
                builder.setPriority(0);
                builder.setVisibility(1);
                builder.setOngoing(true);
                builder.setSound(soundUri);
                builder.setOnlyAlertOnce(false);
                builder.setDefaults(0);
                builder.setGroup("DOWNLOAD_GROUP");
            }
            if (downloadEntry != null) {
                // The pause action is only added when the broadcast intent could be created.
                PendingIntent pauseIntent = createPauseIntent();
                if (pauseIntent != null) {
                    builder.addAction(R.drawable.stat_stop,
                            AppUtils.getStringSafe(R.string.notification_action_pause), pauseIntent);
                }
            }
            return builder;
        } catch (Exception e) {
            // Any failure yields null, which updateNotification() treats as "skip this update".
            return null;
        }
    }

    /**
     * Deletes all part files of this task from the app cache.
     */
    public final void cleanupAllParts() {
        // A null application context throws here and is logged by the catch below.
        try {
            File cacheDir = AppUtils.appContext.getCacheDir();
            File[] files = cacheDir.listFiles();
            if (files == null) return;

            // The trailing "_part_" keeps tasks apart: the prefix "hls_1_part_" does not match
            // task 12's "hls_12_part_" files. Unlike listPartFiles(), any suffix matches, not just
            // .ts.
            final String prefix = "hls_" + downloadEntry.taskId + "_part_";
            for (File file : files) {
                if (!file.isFile()) continue;
                if (file.getName().startsWith(prefix)) {
                    // A failed delete is ignored so the remaining parts are still tried.
                    try { file.delete(); } catch (Exception ignored) {}
                }
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("cleanupAllParts: "), "HlsLoad");
        }
    }

    /**
     * Copies a finished local file into the SAF document and then deletes the local copy; it does
     * nothing unless SAF mode is active with a document URI.
     */
    public final void copyToSaf(String tempPath) {
        if (!usingSaf || safUri == null) return;

        try {
            File src = new File(tempPath);
            if (src.exists()) {
                // Both streams are closed by try-with-resources before the source is deleted.
                try (InputStream in = new FileInputStream(src);
                     OutputStream out = AppUtils.appContext.getContentResolver().openOutputStream(safUri)) {
                    // openOutputStream may return null, in which case no bytes are copied.
                    if (out != null) {
                        byte[] buf = new byte[8192];
                        int len;
                        while ((len = in.read(buf)) != -1) {
                            out.write(buf, 0, len);
                        }
                    }
                }
                // Reached after the streams close, whether or not an output stream was obtained;
                // an exception while copying skips the delete and keeps the source.
                src.delete();
                android.util.Log.d("HlsLoad", "Copied temp file to SAF location");
            }
        } catch (Exception e) {
            android.util.Log.e("HlsLoad", "Error copying temp file to SAF", e);
        }
    }

    /**
     * Builds the broadcast that the notification's pause action sends to PauseResumeReceiver,
     * carrying the task id.
     */
    public final PendingIntent createPauseIntent() {
        if (AppUtils.appContext == null || downloadEntry == null) return null;
        try {
            Intent intent = new Intent(AppUtils.appContext, PauseResumeReceiver.class);
            intent.setAction("com.obdefen.manager.ACTION_PAUSE_DOWNLOAD");
            intent.putExtra("download_note", downloadEntry.taskId);
            // API 31+ requires an explicit mutability flag on PendingIntents, so FLAG_IMMUTABLE is
            // added there.
            int flags = Build.VERSION.SDK_INT >= 31
                    ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_UPDATE_CURRENT;
            // A request code of taskId + 10000 (for example 10007 for task 7) keeps each task's
            // intent separate, so FLAG_UPDATE_CURRENT does not overwrite another task's extras.
            return PendingIntent.getBroadcast(AppUtils.appContext,
                    downloadEntry.taskId + 10000, intent, flags);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Detects whether the stream is live; waits at most 10 seconds for the result.
     */
    public final boolean detectLiveStream() {
        // Turns the downloader's asynchronous check into a blocking call; it returns the boolean
        // reported by the callback, and false when the callback has not fired within 10 seconds or
        // the call throws.
        AtomicBoolean isReachable = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        try {
            hlsDownloader.isReachableAsyncDetailed(
                    downloadEntry.url,
                    downloadEntry.apiUrl,
                    downloadEntry.apiData,
                    reachable -> {
                        isReachable.set(reachable);
                        latch.countDown();
                    }
            );

            // Wait for result with 10 second timeout
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so code further up run() can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        }

        return isReachable.get();
    }

    /**
     * Returns all non-empty part .ts files of this task, sorted by part index, then by path.
     */
    public final ArrayList<String> listPartFiles() {
        // Returns an empty list when the cache cannot be read, so callers need no null check.
        ArrayList<String> result = new ArrayList<>();
        try {
            File cacheDir = AppUtils.appContext.getCacheDir();
            File[] files = cacheDir.listFiles();
            if (files == null) return result;
            final String prefix = "hls_" + downloadEntry.taskId + "_part_";
            for (File f : files) {
                if (!f.isFile()) continue;
                // Zero-length parts are skipped. The result is sorted by numeric part index, and
                // run() treats the last entry as the latest part.
                if (f.getName().startsWith(prefix) && f.getName().endsWith(".ts")
                        && f.length() > 0) {
                    result.add(f.getAbsolutePath());
                }
            }
            // Sort by numeric part index, then by path (timestamp)
            Collections.sort(result, (a, b) -> {
                // Numeric ordering puts part_10 after part_2, which plain string order would not;
                // equal indices fall back to path order.
                int c = Long.compare(partIndex(a), partIndex(b));
                return c != 0 ? c : a.compareTo(b);
            });
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("listPartFiles: "), "HlsLoad");
        }
        return result;
    }

    /**
     * Reads the part index between "_part_" and the next underscore: "hls_5_part_3_1699.ts" yields
     * 3.
     */
    private static long partIndex(String path) {
        String name = new File(path).getName();
        // Six is the length of "_part_", so start points just past the marker.
        int start = name.indexOf("_part_") + 6;
        int end = name.indexOf('_', start);
        try {
            return Long.parseLong(name.substring(start, end));
        } catch (RuntimeException e) {
            // A name without a parsable index returns -1 and so sorts before every indexed part.
            return -1;
        }
    }

    /**
     * Only creates the locks; run() acquires them afterwards, the wake lock with a timeout.
     */
    public final void acquireLocks() {
        if (AppUtils.appContext == null) return;
        try {
            WifiManager wm = (WifiManager) AppUtils.appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                // WIFI_MODE_FULL keeps the Wi-Fi radio active while the screen is off.
                wifiLock = wm.createWifiLock(android.net.wifi.WifiManager.WIFI_MODE_FULL, "HlsDownload");
            }
        } catch (Exception e) {
            // Each lock fails independently, so a missing Wi-Fi service still leaves the wake
            // lock.
            wifiLock = null;
        }
        try {
            PowerManager pm = (PowerManager) AppUtils.appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HlsDownload");
            }
        } catch (Exception e) {
            wakeLock = null;
        }
    }

    /**
     * Safe to call at every exit of run(): the isHeld() checks avoid releasing a lock that is not
     * held, which can throw.
     */
    public final void releaseLocks() {
        if (wifiLock != null) {
            try {
                if (wifiLock.isHeld()) wifiLock.release();
            } catch (Exception ignored) {
            }
        }
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) wakeLock.release();
            } catch (Exception ignored) {
            }
        }
    }

    public final void startFfmpegDownload() {
        // downloadedBytes on the task is used here as the media offset in milliseconds to resume
        // from, not as a byte count.
        resumeFromMs = downloadEntry.downloadedBytes;
        // Points updateFileSize() at this run's part file.
        lastPlaylistPath = outputPath;

        boolean isResume = resumeFromMs > 0;

        // Analytics for resume attempts only
        if (isResume) {
            try {
                AnalyticsEvent event = new AnalyticsEvent("download_resumed");
                // The download id combines the install id and the task id, so ids from different
                // installs do not collide.
                event.putString(DialogHolder.getInstallId(AppUtils.appContext) + ":"
                        + downloadEntry.taskId, "download_id");
                event.putInt(downloadEntry.taskId, "note");
                event.putBoolean("is_hls", true);
                event.putLong("from_media_time_ms", resumeFromMs);
                // The "part_count" value reported is the task's retryAttempt, the index of the
                // part being written.
                event.putInt(downloadEntry.retryAttempt, "part_count");
                String domain = AppUtils.extractHost(downloadEntry.url);
                if (domain != null) {
                    event.putString(domain, "domain");
                }
                event.send();
            } catch (Throwable ignored) {}
        }

        final HlsDownloader downloader = hlsDownloader;
        String url = downloadEntry.url;
        String outPath = outputPath;
        String referer = downloadEntry.apiUrl;
        String cookie = downloadEntry.apiData;
        long durationMs = downloadEntry.totalSize;
        long resumeOffsetMs = resumeFromMs;
        // The listener receives the resume flag so it can tell a resumed session from a fresh one.
        DownloadListener2 listener = new DownloadListener2(6, this, isResume);

        // Reset per-execute state.
        downloader.cancelled.set(false);
        downloader.segmentDurations.clear();
        downloader.startTimeMs = 0;
        downloader.totalSeconds = 0.0;
        downloader.statusCode = 0;
        downloader.outputPath = outPath;
        downloader.bytesWritten = 0;
        downloader.progressFraction = 0.0;

        // Build FFmpeg command args
        final StringBuilder sb = new StringBuilder("-protocol_whitelist file,http,https,tcp,tls,crypto ");

        boolean needsOffset = resumeOffsetMs > 0;
        // The resume offset is stored on the downloader so its progress handling can add it back.
        downloader.resumeDurationMs = resumeOffsetMs;

        String ffmpegInputUrl;
        LocalM3u8Server activeServer;
        String generatedM3u8Path;
        if (needsOffset) {
            // Resume: serve a playlist without the already downloaded segments from a localhost server.
            try {
                // Returns the path of a playlist that omits segments before the offset, or null; a
                // thrown error is treated like null and leads to the -ss fallback.
                generatedM3u8Path = downloader.generateResumeM3u8(resumeOffsetMs, AppUtils.appContext, url, referer, cookie);
            } catch (Throwable t) {
                AppLog.logWarning("HlsDownloader", new StringBuilder("generateResumeM3u8 threw: "), t);
                generatedM3u8Path = null;
            }
            if (generatedM3u8Path != null) {
                // Read the generated playlist (at most 1 MiB)
                String playlist = null;
                File m3u8File = new File(generatedM3u8Path);
                if (m3u8File.exists() && m3u8File.isFile()) {
                    long length = m3u8File.length();
                    // Files of 0 bytes or over 1 MiB (1048576 bytes) are not read, leaving
                    // playlist null and forcing the -ss fallback.
                    if (length > 0 && length <= 1048576L) {
                        try (FileInputStream in = new FileInputStream(m3u8File)) {
                            int size = (int) length;
                            byte[] buf = new byte[size];
                            int offset;
                            int read;
                            // read() may return fewer bytes than asked, so the loop continues
                            // until the buffer is full or the stream ends; only the bytes actually
                            // read are decoded.
                            for (offset = 0; offset < size; offset += read) {
                                read = in.read(buf, offset, size - offset);
                                if (read <= 0) {
                                    break;
                                }
                            }
                            playlist = new String(buf, 0, offset, StandardCharsets.UTF_8);
                        } catch (Exception e) {
                            playlist = null;
                            AppLog.logError(e, new StringBuilder("readSmallFile: "), "HlsDownloader");
                        }
                    } else {
                        Log.w("HlsDownloader", "readSmallFile: bad size " + length + " for " + generatedM3u8Path);
                    }
                }

                if (playlist != null) {
                    // Segment durations are taken from the trimmed playlist, so tracking covers
                    // only the remaining segments.
                    downloader.populateSegmentDurations(playlist);
                    LocalM3u8Server server = new LocalM3u8Server(playlist);
                    boolean serverStarted = true;
                    synchronized (server) {
                        if (!server.running.get()) {
                            try {
                                InetAddress loopback = InetAddress.getByName("127.0.0.1");
                                server.serverSocket = new ServerSocket(0, 4, loopback);
                                server.port = server.serverSocket.getLocalPort();
                                server.running.set(true);
                                server.serverThread = new Thread(new DeferredTask(server, 16),
                                        "LocalM3u8Server-" + server.port);
                                // A daemon thread does not keep the process alive if the session
                                // never ends.
                                server.serverThread.setDaemon(true);
                                server.serverThread.start();
                                Log.d("LocalM3u8Server", "started on "
                                        + (server.port <= 0 ? null : "http://127.0.0.1:" + server.port + "/playlist.m3u8")
                                        + " (" + server.payload.length + " bytes)");
                            } catch (IOException e) {
                                // On failure the port is set to -1 and serverStarted becomes
                                // false, which sends control to the -ss fallback below.
                                Log.e("LocalM3u8Server", "start failed: " + e.getMessage(), e);
                                server.running.set(false);
                                server.port = -1;
                                serverStarted = false;
                            }
                        }
                    }
                    if (serverStarted) {
                        // A non-positive port produces a null input URL, which is written into the
                        // command as "null".
                        ffmpegInputUrl = server.port <= 0 ? null
                                : "http://127.0.0.1:" + server.port + "/playlist.m3u8";
                        activeServer = server;
                        // The server is stored as the downloader's cancelHandle; the failure path
                        // after executeAsync clears it only if it still points to this server.
                        downloader.cancelHandle = server;
                        Log.d("HlsDownloader", new StringBuilder("Resume: serving via ").append(ffmpegInputUrl)
                                .append(" (file=").append(generatedM3u8Path).append(", ")
                                .append(downloader.segmentDurations.size()).append(" segs tracked)").toString());
                    } else {
                        Log.w("HlsDownloader", "Resume: localhost server failed to start, falling back to -ss");
                        ffmpegInputUrl = url;
                        activeServer = null;
                        // Clearing generatedM3u8Path, along with the null activeServer, makes the
                        // -ss branch below apply.
                        generatedM3u8Path = null;
                    }
                } else {
                    Log.w("HlsDownloader", "Resume: could not read generated m3u8, falling back to -ss");
                    ffmpegInputUrl = url;
                    activeServer = null;
                    generatedM3u8Path = null;
                }
            } else {
                ffmpegInputUrl = url;
                activeServer = null;
            }
        } else {
            // Fresh run: pre-fetch the playlist to track segment durations.
            // Skipped for master playlists.
            try {
                String prefetchM3u8 = downloader.fetchM3u8(url, referer, cookie);
                if (prefetchM3u8 != null) {
                    // A master playlist lists variant streams rather than segments, so there are
                    // no segment durations to track.
                    if (prefetchM3u8.contains("#EXT-X-STREAM-INF")) {
                        Log.d("HlsDownloader", "Fresh run: master playlist detected, skipping segment-duration tracking");
                    } else {
                        downloader.populateSegmentDurations(prefetchM3u8);
                        Log.d("HlsDownloader", "Fresh run: tracking " +
                                downloader.segmentDurations.size() + " segments");
                    }
                }
            } catch (Throwable t) {
                // A failed pre-fetch is logged only, and the download still starts from the
                // original URL.
                AppLog.logWarning("HlsDownloader", new StringBuilder("Fresh run: playlist pre-fetch failed: "), t);
            }
            ffmpegInputUrl = url;
            activeServer = null;
            generatedM3u8Path = null;
        }

        // Browser-like request headers for HTTP inputs
        if (ffmpegInputUrl != null && (ffmpegInputUrl.startsWith("http://") || ffmpegInputUrl.startsWith("https://"))) {
            StringBuilder headerStr = new StringBuilder("User-Agent: Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.120 Mobile Safari/537.36");

            if (referer != null && !referer.isEmpty()) {
                // Strip characters that would break the header block
                String cleanReferer = referer.replace("\r", "").replace("\n", "").replace("\"", "");
                String origin = null;
                try {
                    URL u = new URL(cleanReferer);
                    // Origin is scheme plus host, with the port kept only when it differs from the
                    // default: a referer on https port 8443 keeps ":8443", one on port 443 drops
                    // it.
                    origin = u.getProtocol() + "://" + u.getHost();
                    if (u.getPort() != -1 && u.getPort() != u.getDefaultPort()) {
                        origin = origin + ":" + u.getPort();
                    }
                } catch (Exception e) {
                    android.util.Log.e("HlsDownloader", "Error parsing referer URL", e);
                }
                // A referer that does not parse as a URL is still sent as Referer, just without an
                // Origin header.
                if (origin != null) {
                    headerStr.append("\r\n").append("Origin: ").append(origin);
                }
                headerStr.append("\r\n").append("Referer: ").append(cleanReferer);
            }

            if (cookie != null && !cookie.isEmpty()) {
                // Double quotes become single quotes so the cookie cannot close the quoted
                // -headers argument.
                String cleanCookie = cookie.replace("\"", "'").replace("\n", "").replace("\r", "");
                headerStr.append("\r\n").append("Cookie: ").append(cleanCookie);
            }

            // FFmpeg's -headers option expects every header line, the last one included, to end
            // with CRLF.
            headerStr.append("\r\n");
            sb.append("-headers \"").append(headerStr.toString()).append("\" ");
        }

        // Resume without a served playlist: seek in the original stream
        if (needsOffset && generatedM3u8Path == null && activeServer == null) {
            double resumeSec = resumeOffsetMs / 1000.0;
            sb.append("-ss ").append(String.format(Locale.US, "%.3f", resumeSec)).append(" ");
            android.util.Log.w("HlsDownloader", "Resume: fallback to -ss " + resumeSec +
                    " (modified m3u8 failed)");
        }

        // Input M3U8 URL
        sb.append("-i \"").append(ffmpegInputUrl == null ? null : ffmpegInputUrl.replace("\"", "%22")).append("\" ");

        // Just copy streams without re-encoding (fastest)
        sb.append("-c copy ");

        // Add format specific flags
        if (outPath.toLowerCase().endsWith(".ts")) {
            sb.append("-f mpegts ").append("-bsf:v h264_mp4toannexb ");
        } else {
            sb.append("-movflags +faststart ").append("-f mp4 ");
        }

        // Output path with overwrite flag
        sb.append("-y \"").append(outPath.replace("\"", "\\\"")).append("\"");

        String command = sb.toString();

        // Log actual FFmpeg command for debugging (escape newlines for readability)
        android.util.Log.d("HlsDownloader", "============ FFmpeg Download Start ============");
        android.util.Log.d("HlsDownloader", "M3U8 URL: " + url);
        android.util.Log.d("HlsDownloader", "Output Path: " + outPath);
        android.util.Log.d("HlsDownloader", "Referer: " + referer);
        android.util.Log.d("HlsDownloader", "FFmpeg command: " +
                command.replace("\r", "\\r").replace("\n", "\\n"));
        android.util.Log.d("HlsDownloader", "================================================");

        long resumeMs = downloader.resumeDurationMs;

        if (needsOffset) {
            // The resume boundary is posted to the main thread before the session starts, so the
            // listener learns the offset first.
            downloader.mainHandler.post(new BoundaryRunnable(listener, resumeMs, 0));
        }

        Throwable error;
        try {
            DownloadSessionCallback sessionCallback = new DownloadSessionCallback(downloader, activeServer, outPath, resumeMs, listener);
            SessionLogCallback logCallback = new SessionLogCallback(downloader, 4);
            HlsStatisticsCallback statisticsCallback =
                    new HlsStatisticsCallback(downloader, durationMs, resumeMs, listener);
            // executeAsync returns at once; completion, logs and statistics arrive later through
            // these three callbacks.
            downloader.session = FFmpegKit.executeAsync(command, sessionCallback, logCallback, statisticsCallback);
            AbstractSession session = downloader.session;
            android.util.Log.d("HlsDownloader", "FFmpegKit.executeAsync() called successfully, session ID: " +
                    (session != null ? session.getSessionId() : "null"));
            // On success the method returns here, and the error path below runs only when
            // launching the session threw.
            return;
        } catch (Throwable t) {
            error = t;
        }
        android.util.Log.e("HlsDownloader", "FFmpegKit.executeAsync() threw exception: " + error.getMessage(), error);
        // Stop the localhost server before reporting the error
        if (activeServer != null) {
            try { activeServer.stop(); } catch (Exception ignored) {}
            if (downloader.cancelHandle == activeServer) downloader.cancelHandle = null;
        }
        // The launch error is delivered to the listener on the main thread through a TaskRunnable.
        downloader.mainHandler.post(new TaskRunnable(28, listener, error));
    }

    /**
     * Updates the downloaded size (active part file plus earlier part files of this task),
     * the speed and the estimated total size.
     */
    public final void updateFileSize() {
        // Reads the output size from disk each tick, so it works whatever FFmpeg reports.
        try {
            // Falls back to outputPath when no session has started yet.
            String activePath = (lastPlaylistPath != null) ? lastPlaylistPath : outputPath;
            long totalBytes = 0;

            // Count the active part file
            if (activePath != null) {
                File activeFile = new File(activePath);
                if (activeFile.exists()) {
                    totalBytes = activeFile.length();
                }
            }

            // When resuming, also count the earlier part files
            if (downloadEntry.retryAttempt > 0 || downloadEntry.downloadedBytes > 0) {
                try {
                    File cacheDir = AppUtils.appContext.getCacheDir();
                    File[] files = cacheDir != null ? cacheDir.listFiles() : null;
                    if (files != null) {
                        final String taskPrefix = "hls_" + downloadEntry.taskId + "_part_";
                        for (File f : files) {
                            if (!f.isFile()) continue;
                            if (f.getName().startsWith(taskPrefix)) {
                                // Skip active file (already counted)
                                if (activePath != null && f.getAbsolutePath().equals(activePath)) continue;
                                totalBytes += f.length();
                            }
                        }
                    }
                } catch (Exception ignored) {}
            }

            // Update downloaded bytes
            downloadEntry.downloaded = totalBytes;

            // Calculate speed based on actual bytes downloaded
            long currentTime = SystemClock.elapsedRealtime();
            long elapsedMs = currentTime - lastSampleTimeMs;

            // Speed is sampled at most once per second and only while the file grows; 3000000 new
            // bytes over 1500 ms gives 2000000 bytes per second.
            if (elapsedMs >= 1000 && totalBytes > lastBytes) {
                long bytesDownloaded = totalBytes - lastBytes;
                speedBytesPerSec = (bytesDownloaded * 1000) / elapsedMs;
                downloadEntry.elapsed = speedBytesPerSec;
                lastBytes = totalBytes;
                lastSampleTimeMs = currentTime;
            }

            // Estimate total size based on percentage (update every 5 seconds)
            if ((currentTime - lastPercentTimeMs >= 5000 || estimatedPercent == 0) && percent >= 5 && totalBytes > 0) {
                estimatedPercent = (totalBytes * 100L) / percent;
                lastPercentTimeMs = currentTime;
            }

            // Only show estimated size if we have valid data
            if (percent >= 5 && estimatedPercent > 0) {
                // A size of 0 marks the total as unknown.
                downloadEntry.size = estimatedPercent;
            } else {
                downloadEntry.size = 0;
            }

        } catch (Exception e) {
            android.util.Log.e("HlsLoad", "Error updating file size", e);
        }
    }

    /**
     * Runs the whole download on this thread: setup, starting FFmpeg, the per-second poll loop and
     * the final reporting.
     */
    @Override
    public final void run() {
        android.util.Log.d("HlsLoad", "HlsLoad.run() started");
        android.util.Log.d("HlsLoad", "Android API Level: " + android.os.Build.VERSION.SDK_INT);
        android.util.Log.d("HlsLoad", "Link: " + (downloadEntry != null ? downloadEntry.url : "null"));
        android.util.Log.d("HlsLoad", "Name: " + (downloadEntry != null ? downloadEntry.fileName : "null"));
        android.util.Log.d("HlsLoad", "HLS Referer: " + (downloadEntry != null ? downloadEntry.apiUrl : "null"));
        android.util.Log.d("HlsLoad", "HLS Duration: " + (downloadEntry != null ? downloadEntry.totalSize : "null"));

        // Check API level - require API 24 (Android 7.0) or higher
        if (android.os.Build.VERSION.SDK_INT < 24) {
            // This return happens before any lock is acquired, so nothing needs releasing.
            android.util.Log.e("HlsLoad", "HLS download requires Android 7.0 (API 24) or higher!");
            if (downloadEntry != null) {
                downloadEntry.status = 4;
                downloadEntry.remark = "HLS download requires Android 7.0+";
            }
            return;
        }

        try {
            acquireLocks();

            // Wake lock for at most 8 hours
            if (wakeLock != null) {
                // The timeout of 8 hours (28800000 ms) lets the system drop the wake lock even if
                // release is never reached.
                try { wakeLock.acquire(8 * 60 * 60 * 1000L); } catch (Exception ignored) {}
            }

            if (wifiLock != null) {
                try { wifiLock.acquire(); } catch (Exception ignored) {}
            }
        } catch (Throwable t) {
            android.util.Log.e("HlsLoad", "Lock error", t);
        }

        // Validation comes after the locks are taken, so this exit releases them.
        if (downloadEntry == null || downloadEntry.url == null || downloadEntry.fileName == null ||
                downloadEntry.url.isEmpty() || downloadEntry.fileName.isEmpty()) {
            android.util.Log.e("HlsLoad", "Invalid download parameters, aborting");
            if (downloadEntry != null) downloadEntry.status = 0;
            releaseLocks();
            return;
        }

        // Per-run fields are reset so state from a previous run does not leak into this one.
        downloadEntry.remark = "";
        downloadEntry.retryCount = 0;
        downloadEntry.paused = false;
        // Nulling the builder makes updateNotification() build a fresh one with this run's start
        // time.
        downloadEntry.taskHandle = null;
        startTimeMs = System.currentTimeMillis();

        // Live streams do not resume from an earlier position
        if (downloadEntry.autoResume && downloadEntry.downloadedBytes > 0) {
            android.util.Log.w("HlsLoad", "Live stream had stale resume state — clearing");
            downloadEntry.downloadedBytes = 0;
            downloadEntry.retryAttempt = 0;
            cleanupAllParts();
        }

        // Detection runs only for a task with no resume state, so resumed tasks keep their earlier
        // result.
        if (downloadEntry.downloadedBytes == 0 && downloadEntry.retryAttempt == 0) {
            try {
                // Detect if stream is Live or VOD
                downloadEntry.autoResume = detectLiveStream();
                android.util.Log.d("HlsLoad", "Live stream detection: " + downloadEntry.autoResume);

                if (downloadEntry.autoResume) {
                    // Fire analytics event for live stream
                    JSONObject params = new JSONObject();
                    if (downloadEntry.url != null) {
                        try { params.put("file_url", downloadEntry.url); } catch (JSONException ignored) {}
                    }
                    String d = AppUtils.extractHost(downloadEntry.url);
                    if (d != null) {
                        try { params.put("domain", d); } catch (JSONException ignored) {}
                    }
                    try { params.put("note", downloadEntry.taskId); } catch (JSONException ignored) {}
                    AnalyticsLogger.logEvent("hls_live_detected", params);
                }
            } catch (Exception e) {
                // Any failure during detection leaves autoResume false.
                AppLog.logError(e, new StringBuilder("Live detect failed (assume VOD): "), "HlsLoad");
                downloadEntry.autoResume = false;
            }
        }

        // Reachability check — when resuming, verify the m3u8 is still reachable;
        // otherwise clear the resume state and restart fresh.
        if (downloadEntry.downloadedBytes > 0 || downloadEntry.retryAttempt > 0) {
            boolean reachable;
            try {
                String playlistUrl = downloadEntry.url;
                String referer = downloadEntry.apiUrl;
                String cookie = downloadEntry.apiData;
                reachable = HlsDownloader.isM3u8Reachable(playlistUrl, referer, cookie);
            } catch (Exception e) {
                AppLog.logError(e, new StringBuilder("isStreamReachableSync: "), "HlsLoad");
                reachable = false;
            }

            if (!reachable) {
                android.util.Log.w("HlsLoad", "M3U8 unreachable on resume — clearing state, fresh restart");
                downloadEntry.downloadedBytes = 0;
                downloadEntry.retryAttempt = 0;
                cleanupAllParts();
            }
        }

        // ── Analytics: hls_resume_attempted ──
        // Fired when resuming from a prior session. Skipped for fresh tasks.
        if (downloadEntry.downloadedBytes > 0 || downloadEntry.retryAttempt > 0) {
            try {
                AnalyticsEvent event = new AnalyticsEvent("hls_resume_attempted");
                event.putString(DialogHolder.getInstallId(AppUtils.appContext) + ":"
                        + downloadEntry.taskId, "download_id");
                event.putInt(downloadEntry.taskId, "note");
                event.putLong("resume_from_ms", downloadEntry.downloadedBytes);
                event.putInt(downloadEntry.retryAttempt, "part_count");
                // gracefully_paused reports the notifyEnabled flag, which is set when the previous
                // session paused cleanly.
                event.putBoolean("gracefully_paused", downloadEntry.notifyEnabled);
                String domain = AppUtils.extractHost(downloadEntry.url);
                if (domain != null) {
                    event.putString(domain, "domain");
                }
                event.send();
            } catch (Throwable ignored) {}
        }

        // If the previous session did not pause gracefully (notifyEnabled=false),
        // the latest part file may be incomplete — delete it.
        if ((downloadEntry.downloadedBytes > 0 || downloadEntry.retryAttempt > 0) && !downloadEntry.notifyEnabled) {
            try {
                ArrayList<String> parts = listPartFiles();
                if (!parts.isEmpty()) {
                    // The list is sorted by part index, so its last entry is the newest part, the
                    // one that may be truncated.
                    String latestPathStr = parts.get(parts.size() - 1);
                    File latest = new File(latestPathStr);
                    long size = latest.exists() ? latest.length() : 0;
                    boolean deleted = latest.exists() && latest.delete();
                    android.util.Log.d("HlsLoad", "cleanupLatestDirtyPartFile: " +
                            (deleted ? "deleted " : "FAILED to delete ") +
                            latestPathStr + " (" + size + " bytes)");
                }
            } catch (Exception e) {
                AppLog.logError(e, new StringBuilder("cleanupLatestDirtyPartFile error: "), "HlsLoad");
            }
        }
        // Reset the graceful-pause flag for this run.
        downloadEntry.notifyEnabled = false;

        android.util.Log.d("HlsLoad", "Preparing output file...");
        boolean prepared = false;
        // The labeled block lets each failed check break out to the single failure exit below,
        // with status 4 and a remark set.
        prepare: {
            try {
                String saveDir = SiteRules.resolveSavePath(downloadEntry);
                if (saveDir == null || saveDir.isEmpty()) {
                    downloadEntry.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                    downloadEntry.status = 4;
                    break prepare;
                }
                String cleanName = AppUtils.sanitizeFileName(downloadEntry.fileName.trim());
                // HLS output is always .mp4
                if (!cleanName.toLowerCase().endsWith(".mp4")) {
                    if (cleanName.toLowerCase().endsWith(".m3u8")) {
                        // The extension is swapped, not appended: "clip.m3u8" and "clip.mpd" both
                        // become "clip.mp4", while "clip.mkv" becomes "clip.mkv.mp4".
                        cleanName = cleanName.substring(0, cleanName.length() - 5) + ".mp4";
                    } else if (cleanName.toLowerCase().endsWith(".mpd")) {
                        cleanName = cleanName.substring(0, cleanName.length() - 4) + ".mp4";
                    } else {
                        cleanName = cleanName + ".mp4";
                    }
                }
                // Store the cleaned name back into the task.
                downloadEntry.fileName = cleanName;

                if (DownloadUtils.isSafPath(saveDir)) {
                    usingSaf = true;
                    Uri treeUri = DownloadUtils.parseSafUri(saveDir);
                    if (treeUri == null) {
                        downloadEntry.remark = AppUtils.getStringSafe(R.string.could_not_create_file) + " (Invalid SD Card path)";
                        downloadEntry.status = 4;
                        break prepare;
                    }
                    // A document created on an earlier run of this thread is reused; filePath
                    // records it with a "SAF:" prefix.
                    if (safUri == null) {
                        DocumentFile fileDoc = DownloadUtils.createFile(AppUtils.appContext, treeUri, cleanName, "video/mp4");
                        if (fileDoc == null) {
                            downloadEntry.remark = AppUtils.getStringSafe(R.string.could_not_create_file) + " (SD Card)";
                            downloadEntry.status = 4;
                            break prepare;
                        }
                        safUri = fileDoc.getUri();
                        downloadEntry.filePath = "SAF:" + safUri.toString();
                    }
                } else {
                    usingSaf = false;
                    File dir = new File(saveDir);
                    // mkdirs() returns false when the directory already exists, so its result is
                    // not checked.
                    dir.mkdirs();
                    // Only derive filePath if it is not already an .mp4 path.
                    if (downloadEntry.filePath == null || downloadEntry.filePath.isEmpty()
                            || !downloadEntry.filePath.toLowerCase().endsWith(".mp4")) {
                        File outFile = new File(dir, cleanName);
                        downloadEntry.filePath = outFile.getAbsolutePath();
                    }
                }

                // Each run writes a new part file in the cache dir, named by part index and timestamp.
                File cacheDir = AppUtils.appContext.getCacheDir();
                long timestamp = System.currentTimeMillis();
                // For task 7 on part index 2 the name is "hls_7_part_2_<millis>.ts"; the timestamp
                // keeps a retried index from overwriting an older part.
                String partFileName = "hls_" + downloadEntry.taskId + "_part_" + downloadEntry.retryAttempt +
                        "_" + timestamp + ".ts";
                outputPath = new File(cacheDir, partFileName).getAbsolutePath();
                android.util.Log.d("HlsLoad", (usingSaf ? "SAF mode" : "Normal mode") +
                        ": part=" + outputPath + " final=" + downloadEntry.filePath +
                        " (#" + downloadEntry.retryAttempt + ", resumeFrom=" + downloadEntry.downloadedBytes + "ms)");
                prepared = true;
            } catch (Exception e) {
                android.util.Log.e("HlsLoad", "Error preparing output file", e);
                downloadEntry.remark = AppUtils.getStringSafe(R.string.could_not_create_file);
                downloadEntry.status = 4;
                prepared = false;
            }
        }

        if (!prepared) {
            android.util.Log.e("HlsLoad", "prepareOutputFile() failed! Aborting download.");
            releaseLocks();
            return;
        }
        android.util.Log.d("HlsLoad", "Output file prepared successfully: " + outputPath);

        // Posts the first running notification before FFmpeg starts.
        updateNotification();
        running = true;
        downloadEntry.stage = -1;

        android.util.Log.d("HlsLoad", "Starting FFmpeg download:");
        android.util.Log.d("HlsLoad", "  M3U8 URL: " + downloadEntry.url);
        android.util.Log.d("HlsLoad", "  Output: " + outputPath);
        android.util.Log.d("HlsLoad", "  Referer: " + downloadEntry.apiUrl);
        android.util.Log.d("HlsLoad", "  Duration: " + downloadEntry.totalSize);

        try {
            // Probes the native library; catching Throwable also covers linkage errors raised when
            // it cannot load.
            android.util.Log.d("HlsLoad", "FFmpeg version: " + FFmpegKitConfig.getFFmpegVersion());
        } catch (Throwable e) {
            android.util.Log.e("HlsLoad", "FFmpeg not available: " + e.getMessage(), e);
            downloadEntry.status = 4;
            downloadEntry.remark = "FFmpeg not available: " + e.getMessage();
            releaseLocks();
            return;
        }

        // Returns right after launching the session, so the loop below runs alongside FFmpeg.
        startFfmpegDownload();

        // Initialize lastSampleTimeMs AFTER startFfmpegDownload() to ensure accurate speed calculation
        long startTimeMs = lastSampleTimeMs = SystemClock.elapsedRealtime();
        lastBytes = 0;

        // Polls once per second while running and in status 1; a status change from elsewhere,
        // such as the callbacks or a pause, ends the loop.
        while (running && downloadEntry.status == 1) {
            updateFileSize();
            updateNotification();
            AppUtils.sleep(1000);
            DownloadQuery.onSettingChanged();
            // When the service has stopped, FFmpeg is cancelled and the thread exits without the
            // completion handling below.
            if (!DownloadService.running) {
                hlsDownloader.cancel();
                releaseLocks();
                return;
            }

            long currentTime = SystemClock.elapsedRealtime();
            // The elapsed time is stored in the task's lastBytes field and read by the
            // notification and the completion analytics.
            downloadEntry.lastBytes = currentTime - startTimeMs;

            // Remaining time is total duration minus media downloaded, divided by media ms per
            // elapsed ms. With 600000 ms total, 120000 downloaded and 60000 elapsed, speed is 2.0
            // and the estimate is 240000 ms.
            if (downloadEntry.totalSize > 0 && downloadedBytes > 0 && downloadEntry.lastBytes > 0) {
                // totalSize = duration in milliseconds
                // downloadedBytes = media milliseconds downloaded so far
                long remainingMs = downloadEntry.totalSize - downloadedBytes;

                if (remainingMs > 0) {
                    // Media milliseconds downloaded per millisecond of download time
                    double speed = (double) downloadedBytes / downloadEntry.lastBytes;
                    if (speed > 0) {
                        downloadEntry.lastTime = (long) (remainingMs / speed);
                    }
                }
            }

            // canResume is true when no network is available; the notification then shows
            // "waiting" and the loop waits an extra second.
            downloadEntry.canResume = !AppUtils.isNetworkAvailable();
            if (downloadEntry.canResume) {
                updateNotification();
                AppUtils.sleep(1000);
            }
        }

        // The status left 1 while FFmpeg was still active, so the session is cancelled to bring
        // running down.
        if (running && downloadEntry.status != 1) {
            HlsDownloader localDownloader = hlsDownloader;
            if (localDownloader != null) {
                try { localDownloader.cancel(); } catch (Exception ignored) {}
            }
        }

        // Waits without a timeout, polling every 100 ms, until running is cleared.
        while (running) {
            AppUtils.sleep(100);
        }

        downloadEntry.cancelDownload();
        if (downloadEntry.status == 2 ||
                downloadEntry.status == 4 ||
                downloadEntry.status == 0) {

            // Status 0 is finished quietly: the remark is cleared and no notification or toast is
            // shown.
            if (downloadEntry.status == 0) {
                downloadEntry.remark = "";
            } else {
                updateNotification();
                if (downloadEntry.remark != null && downloadEntry.fileName != null) {
                    AppUtils.showStatus(downloadEntry.remark + " " + downloadEntry.fileName);
                }
                if (downloadEntry.status == 2) {
                    AppUtils.vibrate(SettingsPref.vibrateSuccess);

                    // Average speed is bytes per elapsed second: 50000000 bytes over 100000 ms
                    // gives 500000 bytes per second.
                    long downloadTimeMs = downloadEntry.lastBytes;
                    long avgSpeed = 0;
                    if (downloadTimeMs > 0  && downloadEntry.downloaded > 0) {
                        avgSpeed = (long) (downloadEntry.downloaded * 1000.0 / downloadTimeMs);
                    }
                    DownloadAnalytics.logDownloadComplete(AppUtils.appContext, downloadEntry.url, downloadEntry.fileName, downloadEntry.taskId, true,  downloadTimeMs, downloadEntry.downloaded, avgSpeed);

                    AppUtils.scanMediaFile(downloadEntry, true);

                    // The two settings are checked independently, so both post-completion actions
                    // can run.
                    if (SettingsPref.nextAfterCompletion1) downloadEntry.openFile();
                    if (SettingsPref.nextAfterCompletion2) downloadEntry.restart();

                } else {
                    AppUtils.vibrate(SettingsPref.vibrateErrors);
                    DownloadAnalytics.logDownloadFailed(AppUtils.appContext, downloadEntry.url, downloadEntry.taskId, downloadEntry.remark, null, downloadEntry.spareInt3, true, downloadEntry.fileName, downloadEntry.downloaded, downloadEntry.size);
                    // Only this run's part file and the SAF document are deleted here; part files
                    // from earlier runs of the task stay in the cache.
                    try {
                        if (outputPath != null) {
                            File f = new File(outputPath);
                            if (f.exists()) {
                                f.delete();
                            }
                        }
                        if (usingSaf && safUri != null) {
                            DocumentFile doc = DocumentFile.fromSingleUri(AppUtils.appContext, safUri);
                            if (doc.exists()) {
                                doc.delete();
                            }
                        }
                    } catch (Exception e) {
                        android.util.Log.e("HlsLoad", "Error deleting partial file", e);
                    }
                }
            }
        }

        DownloadService.refreshTicks = 8;
        DownloadService.refreshCycles = 2;
        // The next queued download starts whatever the outcome of this one, except after the
        // service-stopped exit above.
        DownloadQuery.startNext();
        ArrayList<?> sections = MainActivity.sectionTitles;
        releaseLocks();
    }
}
