/*
 * Deletes download tasks and their files on a background thread, or, with keepRecords, resets them
 * and restarts them from zero. Each task with stage -1 is taken out of every favorite list and
 * cancelled. Its file is then removed by trying SAF, direct file, MediaStore and DownloadUtils
 * deletion in turn. Without keepRecords, tasks whose file is gone leave DownloadQuery, and the
 * rest are reported and dropped from the deleted list. After the loop a mode-4 DatabaseWriteThread
 * deletes the links rows of whatever remains in that list, and the UI refresh always runs last.
 */
package app.download2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.obdefen.manager.R;

import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;
import app.log.AppLog;
import app.util.AppUtils;
import app.util.DownloadUtils;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.util.ArrayList;

public final class LinkDeleteThread extends Thread {

    /**
     * Tasks to examine; only those whose stage is -1 are touched.
     */
    public final ArrayList links;
    /**
     * Collects the tasks handled in this run and is passed as is to the mode-4 database delete, so
     * a task removed from it keeps its links row.
     */
    public final ArrayList deleted;
    /**
     * When true, each task is reset and restarted instead of removed, and the database delete is
     * skipped.
     */
    public final boolean keepRecords;

    public LinkDeleteThread(ArrayList links, ArrayList deleted, boolean keepRecords) {
        super();
        this.links = links;
        this.deleted = deleted;
        this.keepRecords = keepRecords;
    }

    @Override
    public final void run() {
        ArrayList links = this.links;
        int size = links.size();
        for (int index = 0; index < size; index++) {
            DownloadTask downloadTask = (DownloadTask) links.get(index);
            if (downloadTask.stage == -1) {
                try {
                    FavoriteListManager instance = FavoriteListManager.getInstance(AppUtils.appContext);
                    int priority = downloadTask.taskId;
                    ArrayList items = (ArrayList) instance.items;
                    int count = items.size();
                    for (int i = 0; i < count; i++) {
                        // Removes this task's id from each list. Any exception is ignored so
                        // file deletion still goes ahead.
                        instance.removeItem(priority, ((FavoriteEntry) items.get(i)).id);
                    }
                } catch (Exception ignored) {
                }
                this.deleted.add(downloadTask);
                downloadTask.cancelDownload();
                // The temporary stage, 14 when resetting and 12 when removing, stands in for -1
                // while the file work runs and is set back to -1 afterwards.
                if (this.keepRecords) {
                    downloadTask.stage = 14;
                } else {
                    downloadTask.stage = 12;
                }
                // A task in status 1 or 3 is set to 0, and the file work only starts after a
                // two-second pause.
                if (downloadTask.status == 1 || downloadTask.status == 3) {
                    downloadTask.status = 0;
                    AppUtils.sleep(2000L);
                }
                boolean fileDeleted;
                // A null or empty path leaves no file to remove, so the else branch counts the
                // task as deleted.
                if (downloadTask.filePath != null && !downloadTask.filePath.isEmpty()) {
                    AppLog.appendAndLog(new StringBuilder("Attempting to delete file: "), downloadTask.filePath, "Links");
                    String path = downloadTask.filePath;
                    try {
                        if (path != null && !path.isEmpty()) {
                            Log.d("Utils", "deleteFile: attempting to delete: ".concat(path));
                            // SAF paths are deleted only through DocumentFile; a null uri, a null
                            // context or a missing document all count as not deleted.
                            if (DownloadUtils.isSafPath(path)) {
                                try {
                                    Uri uri = DownloadUtils.parseSafUri(path);
                                    Log.d("Utils", "deleteFile: SAF path, uri=" + uri);
                                    fileDeleted = false;
                                    if (uri != null) {
                                        Context context = AppUtils.appContext;
                                        if (context != null) {
                                            try {
                                                DocumentFile document = DocumentFile.fromSingleUri(context, uri);
                                                fileDeleted = document.exists() ? document.delete() : false;
                                            } catch (Exception e) {
                                                Log.e("SdCardHelper", "deleteFile: Exception: " + e.getMessage());
                                                fileDeleted = false;
                                            }
                                        }
                                    }
                                    Log.d("Utils", "deleteFile: SAF delete result=" + fileDeleted);
                                } catch (Exception e) {
                                    Log.e("Utils", "deleteFile: SAF delete error: " + e.getMessage());
                                    fileDeleted = false;
                                }
                            } else {
                                // Non-SAF paths try up to three methods, each only if the earlier
                                // ones failed: File.delete, then a MediaStore delete on API 29 and
                                // above, then DownloadUtils.deleteFile on API 30 and above. A file
                                // that does not exist fails the direct step, so the later steps
                                // still run.
                                boolean done = false;
                                try {
                                    File file = new File(path);
                                    Log.d("Utils", "deleteFile: file exists=" + file.exists() + ", canWrite=" + file.canWrite());
                                    if (file.exists()) {
                                        if (file.delete()) {
                                            Log.d("Utils", "deleteFile: direct delete SUCCESS");
                                            done = true;
                                        } else {
                                            Log.d("Utils", "deleteFile: direct delete FAILED");
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.e("Utils", "deleteFile: direct delete error: " + e.getMessage());
                                }
                                if (!done) {
                                    int sdk = Build.VERSION.SDK_INT;
                                    if (sdk >= 29 && AppUtils.appContext != null) {
                                        try {
                                            Log.d("Utils", "deleteFile: trying MediaStore delete");
                                            boolean removed;
                                            try {
                                                Uri uri = AppUtils.getMediaStoreUri(path);
                                                // Counts as removed only when the resolver reports
                                                // at least one deleted row.
                                                removed = uri != null
                                                        && AppUtils.appContext.getContentResolver().delete(uri, null, null) > 0;
                                            } catch (Exception e) {
                                                Log.e("Utils", "deleteFileMediaStore error: " + e.getMessage());
                                                removed = false;
                                            }
                                            if (removed) {
                                                Log.d("Utils", "deleteFile: MediaStore delete SUCCESS");
                                                done = true;
                                            } else {
                                                Log.d("Utils", "deleteFile: MediaStore delete FAILED");
                                            }
                                        } catch (Exception e) {
                                            Log.e("Utils", "deleteFile: MediaStore delete error: " + e.getMessage());
                                        }
                                    }
                                }
                                if (!done && Build.VERSION.SDK_INT >= 30 && AppUtils.appContext != null) {
                                    try {
                                        Log.d("Utils", "deleteFile: trying SAF Legacy delete");
                                        if (DownloadUtils.deleteFile(AppUtils.appContext, path)) {
                                            Log.d("Utils", "deleteFile: SAF Legacy delete SUCCESS");
                                            done = true;
                                        } else {
                                            Log.d("Utils", "deleteFile: SAF Legacy delete FAILED");
                                        }
                                    } catch (Exception e) {
                                        Log.e("Utils", "deleteFile: SAF Legacy delete error: " + e.getMessage());
                                    }
                                }
                                if (!done) {
                                    Log.d("Utils", "deleteFile: ALL methods FAILED for: ".concat(path));
                                }
                                fileDeleted = done;
                            }
                        } else {
                            Log.d("Utils", "deleteFile: path is null or empty");
                            fileDeleted = false;
                        }
                    } catch (Exception e) {
                        app.log.AppLog.logError(e, new StringBuilder("deleteFile: unexpected error: "), "Utils");
                        fileDeleted = false;
                    }
                    Log.d("Links", "Delete result: " + fileDeleted);
                    if (fileDeleted) {
                        try {
                            AppUtils.scanMediaFile(downloadTask, false);
                        } catch (Exception e) {
                            app.log.AppLog.logError(e, new StringBuilder("Error scanning file: "), "Links");
                        }
                    } else {
                        // A failed delete of a file that no longer exists counts as success, and
                        // an error while checking also counts as not existing, so such tasks are
                        // treated as deleted.
                        boolean exists;
                        try {
                            if (!DownloadUtils.isSafPath(downloadTask.filePath)) {
                                exists = new File(downloadTask.filePath).exists();
                            } else {
                                Uri uri = DownloadUtils.parseSafUri(downloadTask.filePath);
                                exists = false;
                                if (uri != null) {
                                    Context context = AppUtils.appContext;
                                    if (context != null) {
                                        exists = app.download2.AppUtils.createDocumentFile(context, uri).exists();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            exists = false;
                        }
                        if (!exists) {
                            Log.d("Links", "File doesn't exist, marking as deleted");
                            fileDeleted = true;
                        }
                    }
                } else {
                    fileDeleted = true;
                }
                downloadTask.stage = -1;
                if (this.keepRecords) {
                    // Clears the progress counters and, under the list's own lock, the segment
                    // list, so tryStartDownload restarts the task from zero bytes.
                    downloadTask.downloaded = 0L;
                    downloadTask.size = 0L;
                    downloadTask.elapsed = 0L;
                    downloadTask.lastBytes = 0L;
                    downloadTask.lastTime = 0L;
                    SegmentManager favoriteListManager = downloadTask.segmentManager;
                    if (favoriteListManager != null) {
                        ArrayList arrayList = (ArrayList) favoriteListManager.items;
                        synchronized (arrayList) {
                            ((ArrayList) favoriteListManager.items).clear();
                        }
                    }
                    downloadTask.tryStartDownload();
                } else if (fileDeleted) {
                    DownloadQuery.remove(downloadTask);
                } else {
                    // A task whose file still exists is reported by name with the error_deleting
                    // text and taken out of deleted, so its links row survives the database delete
                    // below.
                    AppUtils.sendMessage(AppUtils.getStringSafe(R.string.error_deleting) + " " + downloadTask.fileName, true);
                    this.deleted.remove(downloadTask);
                }
            }
        }
        if (!this.keepRecords) {
            // Removes the links rows of every task still in deleted, by the row id kept in
            // resumeOffset; with keepRecords the rows are kept because the tasks restart.
            new DatabaseWriteThread(this.deleted, 4).start();
        }
        DownloadQuery.refreshUi();
    }
}
