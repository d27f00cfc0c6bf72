/*
 * Holds one download's settings and progress, and stores them as a single "<l>"-delimited text
 * record that serialize writes and deserialize reads back by position. tryStartDownload decides
 * whether the task may run now, using the global running-task limit and a per-host limit, and
 * starts either an HLS thread or a plain download thread. When the download is done, openFile and
 * the methods under it open the file: through the storage access framework or a plain path, in the
 * built-in video or audio player, in an external viewer, or through an install flow for apk, apks
 * and xapk. Fields are volatile and most mutators are synchronized on the task. Task ids come from
 * the global AppUtils.idCounter, and the static pendingInstallPath is shared across tasks while
 * the install-permission dialog is pending.
 */
package app.download2;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.activity.VideoPlayerActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;

import app.action.DelayedTask;
import app.browser.ui.BackgroundTask;
import app.dialog.CancelHandler;
import androidx.documentfile.provider.DocumentFile;
import app.favorites.FavoriteListManager;
import androidx.core.app.NotificationCompat;
import app.util.DialogClickListener;
import app.util.DownloadAnalytics;
import app.util.DownloadUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Ordered only by priority, so tasks with equal priority compare as equal whatever their other
 * fields hold.
 */
public final class DownloadTask implements Comparable {
    public volatile String cookie;
    public volatile String fileName;
    public volatile String fallbackUrl;
    public volatile int flags;
    public volatile String tempName;
    /**
     * Set to null by the main constructor and not read anywhere in this class.
     */
    public HlsDownloader observer;
    public volatile String referer;
    public volatile int sourceType;
    public volatile int errorCode;
    public volatile String sourceUrl;
    public volatile int retryCount;
    public volatile long createdAt;
    /**
     * Starts at -1 rather than 0. It is not serialized, so a restored task gets the constructor
     * value again.
     */
    public volatile long resumeOffset;
    public volatile String coverUrl;
    public volatile String subtitleUrl;
    public volatile int retryAttempt;
    public volatile long downloadedBytes;
    public volatile long totalSize;
    public volatile String filePath;
    public volatile String apiUrl;
    public volatile boolean pendingStart;
    public volatile long spareLong;
    public volatile int spareInt4;
    public volatile int spareInt2;
    public volatile boolean spareFlag;
    public volatile int spareInt;
    public volatile int spareInt3;
    public volatile long fileSize;
    public volatile int category;
    public volatile boolean ready;
    public volatile boolean paused;
    public volatile int maxSlots;
    public volatile long bytesBase;
    public volatile String url;
    /**
     * Not part of the serialized record. deserialize recomputes it for HLS tasks from
     * downloadedBytes and totalSize.
     */
    public volatile int progressPercent;
    public volatile String userAgent;
    public volatile int priority;
    /**
     * Starts at -1, and only -1 lets a task start, be edited or be opened. Several methods first
     * rewrite 15 to 17, which still leaves the task outside the -1 gate.
     */
    public volatile int stage;
    /**
     * Drawn from the global counter at construction and possibly replaced by a restored id.
     * cancelDownload also uses it as the notification id.
     */
    public volatile int taskId;
    public volatile long downloaded;
    public volatile int threadCount;
    public volatile String remark;
    public volatile boolean autoResume;
    public volatile boolean notifyEnabled;
    public volatile boolean canResume;
    public volatile String apiData;
    public volatile String resolvedUrl;
    public volatile long size;
    public volatile int status;
    public volatile boolean isHls;
    public volatile boolean wasDownloading;
    public volatile boolean wasRestored;
    /**
     * Created by the main constructor. serialize reads its state and deserialize adds the restored
     * segment entries to it, so both need it to be non-null.
     */
    public SegmentManager segmentManager;
    public volatile long elapsed;
    public volatile long lastBytes;
    public volatile long lastTime;
    /**
     * A notification builder for this task. cancelDownload sets it back to null.
     */
    public NotificationCompat.Builder taskHandle;
    /**
     * Static, so it is shared by every task. It holds the path of the file waiting on the
     * install-permission dialog, or null if no dialog is pending.
     */
    public static String pendingInstallPath = null;
    public volatile Throwable error;

    /**
     * Gives each field a neutral default; notifyEnabled is the only flag that starts true. It then
     * takes the next id by incrementing the shared counter first, so a counter at 5 gives this
     * task id 6 and leaves the counter at 6.
     */
    public DownloadTask() {
        filePath = "";
        remark = "";
        status = 0;
        category = 0;
        resumeOffset = -1L;
        downloaded = 0L;
        size = 0L;
        elapsed = 0L;
        lastBytes = 0L;
        lastTime = 0L;
        bytesBase = 0L;
        retryCount = 0;
        priority = 0;
        errorCode = 0;
        sourceUrl = "";
        sourceType = 0;
        referer = "";
        ready = false;
        paused = false;
        canResume = false;
        wasDownloading = false;
        createdAt = 0L;
        stage = -1;
        cookie = "";
        userAgent = "";
        maxSlots = 0;
        threadCount = 0;
        flags = 0;
        tempName = "";
        resolvedUrl = "";
        spareInt = 0;
        spareInt2 = 0;
        spareLong = 0L;
        pendingStart = false;
        fileSize = 0L;
        taskHandle = null;
        error = null;
        spareInt3 = 0;
        spareFlag = false;
        spareInt4 = 0;
        fallbackUrl = "";
        coverUrl = "";
        subtitleUrl = "";
        wasRestored = false;
        isHls = false;
        apiUrl = "";
        apiData = "";
        totalSize = 0L;
        progressPercent = 0;
        downloadedBytes = 0L;
        retryAttempt = 0;
        autoResume = false;
        notifyEnabled = true;
        observer = null;
        segmentManager = null;
        // This pre-increment must come before the assignment below so that the new task's id and
        // the counter end up equal.
        app.util.AppUtils.idCounter++;
        taskId = app.util.AppUtils.idCounter;
        segmentManager = new SegmentManager(this);
    }

    /**
     * Leaves every field at its Java default. No segment manager is created and no id is drawn, so
     * taskId stays 0 and the string fields stay null.
     */
    public DownloadTask(int unused) {}

    /**
     * Posts a DelayedTask with code 24 to the main thread, and only does so when an application
     * context exists. Any exception thrown while posting is swallowed.
     */
    public static void postContextTask() {
        try {
            Context ctx = app.util.AppUtils.appContext;
            if (ctx != null) {
                new Handler(Looper.getMainLooper()).post(new DelayedTask(ctx, 24));
            }
        } catch (Exception ignored) {}
    }

    @Override
    public final int compareTo(Object obj) {
        // A null argument sorts before this task, and an object of any other class sorts after it.
        if (obj == null) return 1;
        if (DownloadTask.class != obj.getClass()) return -1;
        DownloadTask other = (DownloadTask) obj;
        // For example, priorities 2 and 5 give a negative result, so the task with priority 2
        // sorts first.
        return Integer.compare(priority, other.priority);
    }

    /**
     * Field order here must match the slot indexes that deserialize reads, because the record has
     * no field names. The four URL and data strings have any "<l>" removed so they cannot split
     * into extra slots. Booleans are written as "1" or "0", and slot 9 holds the segment state
     * text.
     */
    public final synchronized String serialize() {
        String cleanCover = coverUrl == null ? "" : coverUrl.replace("<l>", "");
        String cleanSub = subtitleUrl == null ? "" : subtitleUrl.replace("<l>", "");
        String cleanApi = apiUrl == null ? "" : apiUrl.replace("<l>", "");
        String cleanData = apiData == null ? "" : apiData.replace("<l>", "");

        return url + "<l>" + fileName + "<l>" + filePath + "<l>"
                + status + "<l>" + downloaded + "<l>" + size + "<l>"
                + elapsed + "<l>" + lastBytes + "<l>" + lastTime + "<l>"
                + segmentManager.describeState() + "<l>" + cookie + "<l>"
                + userAgent + "<l>" + maxSlots + "<l>" + threadCount + "<l>"
                + priority + "<l>" + remark + "<l>" + retryCount
                + "<l>" + errorCode + "<l>" + sourceUrl + "<l>" + sourceType + "<l>" + referer
                + "<l>" + flags + "<l>" + fileSize + "<l>" + cleanCover
                + "<l>" + cleanSub + "<l>" + downloadedBytes + "<l>" + retryAttempt
                + "<l>" + (autoResume ? "1" : "0") + "<l>" + (isHls ? "1" : "0")
                + "<l>" + cleanApi + "<l>" + cleanData + "<l>" + totalSize
                + "<l>" + taskId + "<l>" + (notifyEnabled ? "1" : "0");
    }

    /**
     * Returns true only when the record has at least two slots and a non-empty url. Older, shorter
     * records leave every later field at its constructor default. String.split drops trailing
     * empty strings, so a record that ends in empty fields also comes back shorter, and the length
     * guards cover that case.
     */
    public final boolean deserialize(String encoded) {
        boolean changed = false;
        synchronized (this) {
            String[] parts = encoded.split("<l>");

            // parts[0] url, [1] fileName, [2] filePath, [3] status, [4] downloaded,
            // [5] size, [6] elapsed, [7] lastBytes, [8] lastTime, [9] segments,
            // [10] cookie, [11] userAgent, [12] maxSlots, [13] threadCount
            if (parts.length > 1 && parts[0].length() != 0) {
                // Goes through setUrlAndName so that category is recomputed from the restored file
                // name instead of being stored.
                setUrlAndName(parts[0], parts[1]);
                filePath = parts[2];
                // The parses for slots 3 to 8 have no catch here, so a malformed number ends the
                // method with a NumberFormatException.
                status = Integer.parseInt(parts[3]);
                downloaded = Long.parseLong(parts[4]);
                size = Long.parseLong(parts[5]);
                elapsed = Long.parseLong(parts[6]);
                lastBytes = Long.parseLong(parts[7]);
                lastTime = Long.parseLong(parts[8]);

                // A task saved while running is flagged for DownloadQuery.resumePending, which the
                // service runs when it starts; running or waiting tasks come back idle until then.
                if (status == 1) wasDownloading = true;
                // A task restored as running or waiting must not look active, because no thread
                // exists for it yet. It comes back idle (0), and wasDownloading keeps the running
                // case.
                if (status == 1 || status == 3) {
                    status = 0;
                }

                if (parts.length >= 10 && parts[9].length() != 0) {
                    // Segments are separated by "<t>" and their five numeric fields by "<i>", in
                    // the order attempts, resumeCount, downloadedBytes, totalBytes and
                    // startTimeMs.
                    String[] segEntries = parts[9].split("<t>");
                    for (String segEntry : segEntries) {
                        String[] segParts = segEntry.split("<i>");
                        DownloadStats stats = new DownloadStats();
                        stats.attempts = Integer.parseInt(segParts[0]);
                        stats.resumeCount = Integer.parseInt(segParts[1]);
                        stats.downloadedBytes = Long.parseLong(segParts[2]);
                        stats.totalBytes = Long.parseLong(segParts[3]);
                        stats.startTimeMs = Long.parseLong(segParts[4]);
                        // A restored attempts value of exactly 1 is stored as 0, and every other
                        // value is kept as it is.
                        if (stats.attempts == 1) stats.attempts = 0;
                        segmentManager.addDownload(stats);
                    }
                }

                // All four of these slots are restored together, so a record with only 11 to 13
                // slots keeps the defaults for all of them.
                if (parts.length >= 14) {
                    cookie = parts[10];
                    userAgent = parts[11];
                    maxSlots = Integer.parseInt(parts[12]);
                    threadCount = Integer.parseInt(parts[13]);
                }

                // parts[14] priority
                if (parts.length >= 15) priority = Integer.parseInt(parts[14]);

                // parts[15] remark
                if (parts.length >= 16) remark = parts[15];

                // parts[16] retryCount
                if (parts.length >= 17) retryCount = Integer.parseInt(parts[16]);

                if (parts.length >= 18) errorCode = Integer.parseInt(parts[17]);
                if (parts.length >= 19) sourceUrl = parts[18];
                if (parts.length >= 20) sourceType = Integer.parseInt(parts[19]);
                if (parts.length >= 21) referer = parts[20];
                if (parts.length >= 22) flags = Integer.parseInt(parts[21]);
                if (parts.length >= 23) {
                    // From this slot on, a number that fails to parse falls back to its default
                    // instead of ending the whole restore.
                    try { fileSize = Long.parseLong(parts[22]); } catch (NumberFormatException e) { fileSize = 0L; }
                }
                if (parts.length >= 24) { coverUrl = parts[23] != null ? parts[23] : ""; }
                if (parts.length >= 25) { subtitleUrl = parts[24] != null ? parts[24] : ""; }
                if (parts.length >= 26) { try { downloadedBytes = Long.parseLong(parts[25]); } catch (NumberFormatException e) { downloadedBytes = 0L; } }
                if (parts.length >= 27) { try { retryAttempt = Integer.parseInt(parts[26]); } catch (NumberFormatException e) { retryAttempt = 0; } }
                if (parts.length >= 28) { autoResume = "1".equals(parts[27]); }
                if (parts.length >= 29) { isHls = "1".equals(parts[28]); }
                if (parts.length >= 30) { apiUrl = parts[29] != null ? parts[29] : ""; }
                if (parts.length >= 31) { apiData = parts[30] != null ? parts[30] : ""; }
                if (parts.length >= 32) { try { totalSize = Long.parseLong(parts[31]); } catch (NumberFormatException e) { totalSize = 0L; } }
                if (parts.length >= 33) {
                    try {
                        // Only positive ids are accepted. The counter is then moved past the
                        // restored id so that later tasks cannot reuse it: restoring id 42 while
                        // the counter is at 10 sets the counter to 43, and the next new task gets
                        // 44.
                        int restoredId = Integer.parseInt(parts[32]);
                        if (restoredId > 0) { // positive IDs only
                            taskId = restoredId;
                            if (taskId >= app.util.AppUtils.idCounter) {
                                app.util.AppUtils.idCounter = taskId + 1;
                            }
                        }
                    } catch (NumberFormatException ignored) {}
                }
                if (parts.length >= 34) { notifyEnabled = "1".equals(parts[33]); }

                if (isHls && totalSize > 0 && downloadedBytes > 0) {
                    // Integer percentage clamped to the range 0 to 100. For example, 750 of 1000
                    // bytes gives 75, and a downloadedBytes above totalSize still shows 100.
                    progressPercent = Math.max(0, Math.min(100, (int) ((downloadedBytes * 100) / totalSize)));
                }
                changed = true;
            }
        }
        return changed;
    }

    /**
     * Picks sourceUrl if it has at least 7 characters, otherwise fallbackUrl under the same rule.
     * It returns true only when url was changed, and then resolvedUrl is set to the same value.
     * Any exception counts as no change.
     */
    public final synchronized boolean refreshUrl() {
        try {
            String refreshUrl = (sourceUrl != null && sourceUrl.length() >= 7) ? sourceUrl
                    : (fallbackUrl != null && fallbackUrl.length() >= 7) ? fallbackUrl : null;
            if (refreshUrl == null) return false;

            String currentUrl = url != null ? url : "";

            // For download hosts the redirect is resolved first. If the resolved link is missing,
            // too short or equal to the current url, control falls through to the plain comparison
            // below, which may still switch url to the unresolved link.
            if (DownloadUtils.isDownloadHost(refreshUrl)) {
                String resolved = DownloadUtils.resolveRedirectLink2(refreshUrl);
                if (resolved != null && resolved.length() >= 7 && !resolved.equals(currentUrl)) {
                    url = resolved;
                    resolvedUrl = resolved;
                    return true;
                }
            }

            if (!refreshUrl.equals(currentUrl)) {
                url = refreshUrl;
                resolvedUrl = refreshUrl;
                return true;
            }
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Derives category from the file name, so url, name and category change together under the
     * task lock.
     */
    public final synchronized void setUrlAndName(String url, String fileName) {
        this.url = url;
        this.fileName = fileName;
        this.category = app.util.AppUtils.getFileTypeIndex(fileName);
    }

    /**
     * Returns true only when a download thread was actually started. If the limits are full the
     * task is marked waiting (3), and if stage is not -1 the status is left unchanged.
     */
    public final synchronized boolean tryStartDownload() {
        boolean started = false;
        try {
            // Keeps the first usable url as fallbackUrl so that refreshUrl has something to return
            // to later.
            if ((fallbackUrl == null || fallbackUrl.isEmpty())
                    && url != null && url.length() >= 7) {
                fallbackUrl = url;
            }
        } catch (Throwable ignored) {}

        if (stage == 15) {
            stage = 17;
        }

        if (stage == -1) {
            // status 1: running, 3: waiting for a free slot
            if (DownloadQuery.countByStatus(1) < SettingsPref.currentLoads()) {
                SiteRule rule = SiteRules.findByHost(
                        app.util.AppUtils.extractHost(url));
                int sameHostCount = 0;
                if (rule != null) {
                    // Counts running tasks whose host maps to the same SiteRule object. The rules
                    // are compared by reference. When the host has no rule, the count stays 0 and
                    // only the limit below applies.
                    for (Object obj : DownloadQuery.snapshot()) {
                        DownloadTask t = (DownloadTask) obj;
                        if (t != null && t.status == 1
                                && rule == SiteRules.findByHost(
                                app.util.AppUtils.extractHost(t.url))) {
                            sameHostCount++;
                        }
                    }
                }
                int limit;
                // A non-zero maxSlots on the task overrides the host rule, and the host rule
                // overrides the global setting. Example: with a rule whose maxLoads is 1 and one
                // task on that rule already running, the count 1 is not below 1, so this task
                // waits.
                if (maxSlots != 0) {
                    limit = maxSlots;
                } else {
                    SiteRule hostRule = SiteRules.findByHost(
                            app.util.AppUtils.extractHost(url));
                    limit = hostRule != null ? hostRule.maxLoads : SettingsPref.currentLoads();
                }

                if (sameHostCount < limit) {
                    status = 1;
                    // Computed before the thread starts so that the thread's progress cannot hide
                    // a fresh start. The start event is logged only when no bytes are recorded and
                    // no segments exist.
                    boolean firstRun = (downloaded == 0 && segmentManager.size2() == 0);
                    Log.d("Link", "handleStartDownload: isHls=" + isHls + ", link=" + url);
                    if (isHls) {
                        Log.d("Link", "Starting HLS download with HlsLoad");
                        new HlsDownloadThread(this).start();
                    } else {
                        Log.d("Link", "Starting normal download with Load");
                        new DownloadThread(this).start();
                    }
                    if (firstRun) {
                        DownloadAnalytics.logDownloadStart(app.util.AppUtils.appContext,
                                url, fileName, taskId, isHls, size);
                    }
                    // Runs once per request: the flag is cleared, and then ActivityActionTask code
                    // 1 is posted to the main activity 50 ms later, if that activity is alive.
                    if (pendingStart) {
                        pendingStart = false;
                        MainActivity content = MainActivity.instance;
                        if (content != null && !content.isFinishing()) {
                            Handler delayHandler = new Handler(Looper.getMainLooper());
                            delayHandler.postDelayed(new ActivityActionTask(content, 1), 50L);
                        }
                    }
                    started = true;
                } else {
                    status = 3;
                }
            } else {
                status = 3;
            }
        }
        return started;
    }

    public final synchronized boolean openEditor() {
        // Editing is only allowed for a task at stage -1 that is neither running nor waiting. The
        // editor gets the task's position in DownloadQuery under the "pos" extra.
        if (stage == -1 && status != 1 && status != 3) {
            Intent intent = new Intent(app.util.AppUtils.appContext, DownloadEditor.class);
            intent.putExtra("pos", DownloadQuery.indexOfItem(this));
            app.util.AppUtils.startIntentThread(intent);
            return true;
        }
        return false;
    }

    /**
     * Removes the task from DownloadQuery through resetState, then hands a one-item list to a
     * DatabaseWriteThread with code 4.
     */
    public final synchronized void restart() {
        resetState();
        ArrayList<DownloadTask> tasks = new ArrayList<>();
        tasks.add(this);
        new DatabaseWriteThread(tasks, 4).start();
    }

    public final synchronized void cancelDownload() {
        try {
            // The notification was posted under taskId, so it is cancelled with that id. Failures
            // are ignored, and the builder is cleared either way.
            app.util.AppUtils.initNotification();
            app.util.AppUtils.notificationManager.cancel(taskId);
        } catch (Throwable ignored) {}
        taskHandle = null;
    }

    /**
     * Order matters here: the notification is cancelled and any running or waiting status is
     * dropped before the task leaves DownloadQuery. Because of that, countByStatus no longer
     * counts it as active.
     */
    public final synchronized void resetState() {
        cancelDownload();
        // Running or waiting tasks drop back to idle before being removed from DownloadQuery.
        if (status == 1 || status == 3) {
            status = 0;
        }
        if (stage == 15) {
            stage = 17;
        }
        DownloadQuery.remove(this);
    }

    /**
     * Runs under the task lock and only at stage -1. Storage-access paths go to openResolvedFile.
     * Plain paths take their extension after the last '.', which is character 46, lowercased, so
     * "App.APK" gives "apk".
     */
    public final void openFile() {
        synchronized (this) {
            if (stage == 15) {
                stage = 17;
            }
            if (stage == -1) {
                if (DownloadUtils.isSafPath(filePath)) {
                    openResolvedFile();
                } else {
                    int dotIdx = filePath.lastIndexOf(46);
                    String ext = dotIdx >= 0 ? filePath.substring(dotIdx + 1).toLowerCase() : "";

                    if (ext.equals("apk") || ext.equals("apks") || ext.equals("xapk")) {
                        // From API 26, installing packages needs the user's permission, so a
                        // missing context or a missing permission shows the permission dialog
                        // instead.
                        if (Build.VERSION.SDK_INT >= 26
                                && (app.util.AppUtils.appContext == null
                                || !app.util.AppUtils.appContext.getPackageManager().canRequestPackageInstalls())) {
                            showInstallPermissionDialog();
                        } else {
                            installOrOpenApk();
                        }
                    } else {
                        openWithViewIntent();
                    }
                }
            }
        }
    }

    /**
     * Returns with a toast when uri is null. On API 26 and later, if install permission is missing
     * it records the path and shows the permission dialog. Otherwise apk uses UI action 0 with
     * install mode 0, and apks or xapk use action 3 with mode 1. Any other extension, or a missing
     * or finishing activity, does nothing. The targetFile argument is not read.
     */
    public final void openInstallerFile(DocumentFile targetFile, Uri uri, String ext) {
        if (uri == null) {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
            return;
        }

        if (Build.VERSION.SDK_INT >= 26) {
            Context ctx = app.util.AppUtils.appContext;
            if (ctx == null
                    || !ctx.getPackageManager().canRequestPackageInstalls()) {
                pendingInstallPath = filePath;
                showInstallPermissionDialog();
                return;
            }
        }

        if (ext.equals("apk")) {
            MainActivity act = MainActivity.instance;
            if (act != null && !act.isFinishing()) {
                Handler mainH = new Handler(Looper.getMainLooper());
                mainH.post(new ActivityActionTask(act, 0));
                new Thread(new ApkInstallTask(this, 0)).start();
            }
        } else if (ext.equals("apks") || ext.equals("xapk")) {
            MainActivity act = MainActivity.instance;
            if (act != null && !act.isFinishing()) {
                Handler mainH = new Handler(Looper.getMainLooper());
                mainH.post(new ActivityActionTask(act, 3));
                new Thread(new ApkInstallTask(this, 1)).start();
            }
        }
    }

    /**
     * Opens a storage-access file. It checks the persisted read permission, finds the document,
     * and sends it by extension to the installer, the video player, the audio player or an
     * ACTION_VIEW intent. Any unexpected exception ends in a generic failure toast.
     */
    public final void openResolvedFile() {
        try {
            Uri uri = DownloadUtils.parseSafUri(filePath);
            if (uri == null) {
                app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                        app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
                return;
            }

            Context ctx = app.util.AppUtils.appContext;
            String uriStr = uri.toString();
            boolean hasPermission = false;

            if (uriStr.contains("/tree/") && uriStr.contains("/document/")) {
                int docIdx = uriStr.indexOf("/document/");
                Uri treeUri = Uri.parse(uriStr.substring(0, docIdx));
                for (UriPermission perm : ctx.getContentResolver().getPersistedUriPermissions()) {
                    if (perm.getUri().toString().equals(treeUri.toString()) && perm.isReadPermission()) {
                        hasPermission = true;
                        break;
                    }
                }
            }

            // Without permission, the folder-access dialog takes over with callback mode 0 and the
            // method stops. If no live activity exists, the code carries on and tries to open the
            // file anyway.
            if (!hasPermission) {
                MainActivity act = MainActivity.instance;
                if (act != null && !act.isFinishing()) {
                    DownloadUtils.showFolderAccessDialog(act, filePath,
                            new FolderAccessCallback(this, 0));
                    return;
                }
            }

            DocumentFile targetFile = null;
            boolean fileExists = false;

            try {
                DocumentFile doc = DocumentFile.fromSingleUri(ctx, uri);
                if (doc != null) {
                    targetFile = doc;
                    fileExists = doc.exists();
                }
            } catch (Exception ignored) {}

            // The single-document lookup can miss, so the file is also searched for by fileName
            // inside the tree.
            if (!fileExists && uriStr.contains("/tree/") && uriStr.contains("/document/")) {
                int docIdx = uriStr.indexOf("/document/");
                Uri treeUri = Uri.parse(uriStr.substring(0, docIdx));
                try {
                    DocumentFile child = DocumentFile.fromTreeUri(ctx, treeUri).findFile(fileName);
                    if (child != null && child.exists()) {
                        targetFile = child;
                        fileExists = true;
                    }
                } catch (Exception ignored) {}
            }

            if (targetFile == null || !fileExists) {
                app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                        app.util.AppUtils.getStringSafe(R.string.file_not_found));
                return;
            }

            Uri fileUri = targetFile.getUri();
            String resolvedName = (fileName != null) ? fileName : "";
            int dot = resolvedName.lastIndexOf('.');
            // The extension comes from fileName rather than the URI, and dot > 0 means a name such
            // as ".hidden" gets no extension.
            String ext = dot > 0 ? resolvedName.substring(dot + 1).toLowerCase() : "";

            if (ext.equals("apk") || ext.equals("apks") || ext.equals("xapk")) {
                openInstallerFile(targetFile, fileUri, ext);
            } else {
                String fileExt = ext.toLowerCase();
                switch (fileExt) {
                    case "mp4": case "avi": case "mkv": case "mov":
                    case "flv": case "3gp": case "wmv": case "webm":
                        playVideo(fileUri, resolvedName);
                        break;
                    default:
                        switch (fileExt.toLowerCase()) {
                            case "mp3": case "m4a": case "aac": case "ogg":
                            case "wav": case "wma": case "flac":
                                playAudio(fileUri, resolvedName);
                                break;
                            default:
                                String mime = MimeTypeMap.getSingleton()
                                        .getMimeTypeFromExtension(ext);
                                if (mime == null) mime = "*/*";
                                Intent viewIntent = new Intent(Intent.ACTION_VIEW);
                                viewIntent.setDataAndType(fileUri, mime);
                                viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                try {
                                    ctx.startActivity(viewIntent);
                                } catch (ActivityNotFoundException ex) {
                                    app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                                            app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
                                }
                                break;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
        }
    }

    /**
     * Opens a plain-path file in an external viewer. The extension exists only when a dot is
     * present and is not the last character, and mimeType may be null when the extension is
     * unknown.
     */
    public final void openWithViewIntent() {
        if (filePath == null || filePath.isEmpty()) {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.file_not_found));
            return;
        }
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        int dotIdx = filePath.lastIndexOf('.');
        String ext = (dotIdx >= 0 && dotIdx < filePath.length() - 1)
                ? filePath.substring(dotIdx + 1) : "";
        String mimeType = mime.getMimeTypeFromExtension(ext.toLowerCase());

        Context ctx = app.util.AppUtils.appContext;

        // On API 30 and later, an existing file that cannot be opened for reading is sent to the
        // folder-access dialog. That dialog gets an OpenFileCallback carrying the path, MIME type
        // and context, so the open can continue after access is granted.
        if (Build.VERSION.SDK_INT >= 30) {
            File regularFile = new File(filePath);
            if (regularFile.exists()) {
                boolean canRead = true;
                try {
                    FileInputStream fis = new FileInputStream(regularFile);
                    fis.close();
                } catch (Exception e) {
                    canRead = false;
                }
                if (!canRead) {
                    MainActivity act = MainActivity.instance;
                    if (act != null && !act.isFinishing()) {
                        String path = filePath;
                        DownloadUtils.showFolderAccessDialog(act, path,
                                new OpenFileCallback(this, path, mimeType, ctx));
                        return;
                    }
                }
            }
        }

        Uri fileUri = app.util.AppUtils.getFileUri(filePath);
        if (fileUri == null) {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.file_not_found));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Grants read access on the URI to this app's own package before the viewer intent is
        // sent.
        ctx.grantUriPermission(ctx.getPackageName(), fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Context checkCtx = app.util.AppUtils.appContext;
        // Checks for a matching activity first, so that a missing viewer ends in a toast instead
        // of an ActivityNotFoundException from startActivity.
        boolean hasHandler = checkCtx != null
                && !checkCtx.getPackageManager()
                .queryIntentActivities(intent, android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
                .isEmpty();

        if (hasHandler) {
            ctx.startActivity(intent);
        } else {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
        }
    }

    /**
     * Starts the app's own video player with the URI as a string and is_saf_uri set to true. A
     * null context or URI, or a failure to start, ends in a failure toast.
     */
    public final void playVideo(Uri videoUri, String displayFileName) {
        Context ctx = app.util.AppUtils.appContext;
        if (ctx == null || videoUri == null) {
            app.util.AppUtils.showToast(ctx,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
            return;
        }

        try {
            Intent playIntent = new Intent(ctx, VideoPlayerActivity.class);
            playIntent.putExtra("video_path", videoUri.toString());
            playIntent.putExtra("video_title", displayFileName);
            playIntent.putExtra("is_saf_uri", true);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(playIntent);
        } catch (Exception e) {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
        }
    }

    /**
     * The same flow as playVideo, but with the audio player and the audio_* extra keys.
     */
    public final void playAudio(Uri audioUri, String displayFileName) {
        Context ctx = app.util.AppUtils.appContext;
        if (ctx == null || audioUri == null) {
            app.util.AppUtils.showToast(ctx,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
            return;
        }

        try {
            Intent playIntent = new Intent(ctx, AudioPlayerActivity.class);
            playIntent.putExtra("audio_path", audioUri.toString());
            playIntent.putExtra("audio_title", displayFileName);
            playIntent.putExtra("is_saf_uri", true);
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            playIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(playIntent);
        } catch (Exception e) {
            app.util.AppUtils.showToast(app.util.AppUtils.appContext,
                    app.util.AppUtils.getStringSafe(R.string.failed_to_open_file));
        }
    }

    /**
     * Returns without action for an empty path or a missing extension. A plain apk on API 30 and
     * later is probed by opening a read stream. If the file exists but cannot be read and no
     * storage-access URI can be built for it, the folder-access dialog takes over with callback
     * mode 1. A file that does not exist goes straight to startInMainActivity. apks and xapk use
     * UI action 2 and install mode 1.
     */
    public final void installOrOpenApk() {
        if (filePath == null || filePath.isEmpty()) return;

        int dotIdx = filePath.lastIndexOf('.');
        if (dotIdx < 0 || dotIdx >= filePath.length() - 1) return;
        String ext = filePath.substring(dotIdx + 1).toLowerCase();

        if (ext.equals("apk")) {
            MainActivity content = MainActivity.instance;
            if (content != null && !content.isFinishing()) {
                if (Build.VERSION.SDK_INT >= 30 && !DownloadUtils.isSafPath(filePath)) {
                    boolean fileReadable = true;
                    File apkFile = new File(filePath);
                    if (apkFile.exists()) {
                        try {
                            FileInputStream fis = new FileInputStream(apkFile);
                            fis.close();
                        } catch (Exception ex) {
                            fileReadable = false;
                        }
                    } else {
                        fileReadable = false;
                    }
                    if (apkFile.exists() && !fileReadable) {
                        Context ctx = app.util.AppUtils.appContext;
                        if (ctx == null
                                || DownloadUtils.getFileUriWithSaf(ctx, filePath) == null) {
                            DownloadUtils.showFolderAccessDialog(content, filePath,
                                    new FolderAccessCallback(this, 1));
                            return;
                        }
                    }
                }
                startInMainActivity();
            }
        } else if (ext.equals("apks") || ext.equals("xapk")) {
            MainActivity content = MainActivity.instance;
            if (content != null && !content.isFinishing()) {
                Handler mainH = new Handler(Looper.getMainLooper());
                mainH.post(new ActivityActionTask(content, 2));
                new Thread(new ApkInstallTask(this, 1)).start();
            }
        }
    }

    /**
     * Posts UI action 4 to the main activity and starts ApkInstallTask in mode 0 on a new thread.
     * It does nothing if no live activity exists.
     */
    public final void startInMainActivity() {
        MainActivity content = MainActivity.instance;
        if (content != null && !content.isFinishing()) {
            Handler mainH = new Handler(Looper.getMainLooper());
            mainH.post(new ActivityActionTask(content, 4));
            new Thread(new ApkInstallTask(this, 0)).start();
        }
    }

    /**
     * Needs a live main activity and an application context. It stores filePath in the shared
     * static before building the dialog, and if building or showing the dialog throws, it clears
     * that path again so no stale path is left behind.
     */
    public final void showInstallPermissionDialog() {
        MainActivity act = MainActivity.instance;
        if (act == null || act.isFinishing() || app.util.AppUtils.appContext == null) return;

        pendingInstallPath = filePath;

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            builder.setTitle(app.util.AppUtils.getStringSafe(R.string.install_permission_required));
            builder.setMessage(app.util.AppUtils.getStringSafe(R.string.install_permission_message));
            builder.setPositiveButton(
                    app.util.AppUtils.getStringSafe(R.string.allow),
                    new DialogClickListener(10));
            builder.setNegativeButton(
                    app.util.AppUtils.getStringSafe(R.string.canc),
                    new DialogClickListener(11));
            builder.setOnCancelListener(new CancelHandler(1));
            builder.show();
        } catch (Exception ex) {
            pendingInstallPath = null;
        }
    }
}
