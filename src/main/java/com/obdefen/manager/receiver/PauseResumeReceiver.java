/*
 * Pauses a download from a notification action. onReceive reads the task id from the download_note
 * extra, finds the matching DownloadTask in DownloadQuery.snapshot(), and calls handlePause only
 * for the pause action. handlePause moves a task from status 1 or 3 to 0, cancels and detaches an
 * HLS task's downloader, and refreshes the summary notification through DownloadService only when
 * the status changed. Each step catches and logs its own exceptions, so none propagate out of the
 * receiver.
 */
package com.obdefen.manager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.log.AppLog;

import com.obdefen.manager.service.DownloadService;

import java.util.ArrayList;

import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.download2.HlsDownloader;

public class PauseResumeReceiver extends BroadcastReceiver {
    public static void handlePause(DownloadTask dt) {
        try {
            String logFileName = (dt.fileName != null) ? dt.fileName : "unknown";
            Log.d("PauseResumeReceiver", "Pausing download: " + logFileName);
            boolean shouldUpdate = false;
            // Only statuses 1 and 3 are moved to 0; any other status leaves the task, its
            // downloader and the notification untouched.
            if (dt.status == 1 || dt.status == 3) {
                dt.status = 0;
                shouldUpdate = true;
                if (dt.isHls) {
                    // A failed HLS cancel is logged but does not stop the notification refresh
                    // below.
                    try {
                        HlsDownloader observer = dt.observer;
                        if (observer != null) {
                            observer.cancel();
                            dt.observer = null;
                        }
                    } catch (Exception e) {
                        String err = e.getMessage();
                        Log.e("PauseResumeReceiver", "Error canceling HLS download: " + err);
                    }
                }
            }
            if (shouldUpdate) {
                try {
                    DownloadService.updateSummaryNotification();
                } catch (Exception e) {
                    String err = e.getMessage();
                    Log.e("PauseResumeReceiver", "Error updating summary notification: " + err);
                }
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in handlePause: "), "PauseResumeReceiver");
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) return;
        try {
            String action = intent.getAction();
            if (action == null) return;
            // -1 marks a missing extra and ends the call before any lookup.
            int noteId = intent.getIntExtra("download_note", -1);
            Log.d("PauseResumeReceiver", "Received action: " + action + ", noteId: " + noteId);
            if (noteId == -1) {
                Log.e("PauseResumeReceiver", "Invalid note ID");
                return;
            }
            DownloadTask dt = null;
            try {
                // Searches a snapshot linearly and takes the first task whose taskId equals the
                // note id; a lookup error is logged and leaves dt null, which then ends the call.
                ArrayList<DownloadTask> snapshot = DownloadQuery.snapshot();
                if (snapshot != null) {
                    int size = snapshot.size();
                    for (int i = 0; i < size; i++) {
                        DownloadTask task = snapshot.get(i);
                        if (task != null && task.taskId == noteId) {
                            dt = task;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                String err = e.getMessage();
                Log.e("PauseResumeReceiver", "Error finding download: " + err);
            }
            if (dt == null) {
                Log.e("PauseResumeReceiver", "Download not found for note ID: " + noteId);
                return;
            }
            // Any other action finds the task but does nothing with it.
            if ("com.obdefen.manager.ACTION_PAUSE_DOWNLOAD".equals(action)) {
                handlePause(dt);
            }
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in onReceive: "), "PauseResumeReceiver");
        }
    }
}
