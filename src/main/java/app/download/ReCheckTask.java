/*
 * Runs a once-per-second background loop for the download service while
 * MainActivity.isSelectionActive stays set. Each pass publishes a tick, refreshes link lines on a
 * fixed cadence, stops the service after a configured idle time, and watches the clipboard for a
 * new URL to pass to DownloadEditor. Each tick reaches onProgressUpdate on the UI thread. There it
 * draws up to five overlay rows for status-1 records, then rebuilds the service notification,
 * entering foreground state when such records exist. Both threads share mutable static counters
 * and views on DownloadService, and this task's public fields serve as scratch state between
 * ticks.
 */
package app.download;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.obdefen.manager.App;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.download2.DownloadTask;
import app.download2.AppHelpers;
import app.download2.DownloadQuery;

/**
 * The public fields carry no results. Each tick of onProgressUpdate overwrites them as working
 * state.
 */
public final class ReCheckTask extends AsyncTask<Void, Void, Void> {

    /**
     * The record chosen by the round-robin pass for the notification. It is reset to null on every
     * tick.
     */
    public DownloadTask currentRecord;
    /**
     * Number of status-1 records. Summary mode zeroes it, which hides the notification number and
     * progress bar.
     */
    public int count;
    public int finishedCount;
    public int queuedCount;
    /**
     * Shared cursor for both the overlay row loop and the round-robin loop. Each loop resets it
     * before use.
     */
    public int index;
    public final DownloadService service;
    public String title;
    /**
     * Reused buffer, first for each overlay row's text and then for the notification text. It is
     * cleared with setLength(0) before each use.
     */
    public final StringBuilder content = new StringBuilder();

    /**
     * The service is later used for stopSelf, its notification builder, its handler and
     * startForeground.
     */
    public ReCheckTask(DownloadService service) {
        this.service = service;
    }

    @Override
    protected Void doInBackground(Void... voids) {

        Log.d("DownloadService", "ReCheck: doInBackground started");

        // Last clipboard value seen, so the same clip is not acted on twice. Seeding it before the
        // loop keeps text already on the clipboard at start from counting as new.
        String text = "";

        // Reset counters
        DownloadService.refreshCycles = DownloadService.refreshTicks = DownloadService.rotateTicks = DownloadService.rotateIndex = DownloadService.idleSeconds = 0;

        if (DownloadService.clipboardManager != null && App.isAppInForeground) {
            try {
                if (DownloadService.clipboardManager.hasText()) {
                    CharSequence charSequence = DownloadService.clipboardManager.getText();
                    if (charSequence != null) text = charSequence.toString();
                }
            } catch (Throwable e) {
                // Any clipboard failure nulls the shared manager, which turns off clipboard
                // reading from then on, since every later use checks it for null.
                DownloadService.clipboardManager = null;
            }
        }

        // Sleep comes before publishProgress, so the first UI tick lands about a second after
        // start.
        while (MainActivity.isSelectionActive && !isCancelled()) {
            try {
                TimeUnit.SECONDS.sleep(1);
                publishProgress();

                // Every 9 ticks the link lines of status-1 records are refreshed, and every third
                // such refresh uses a full snapshot instead. For example, ticks 9 and 18 refresh
                // status 1, tick 27 refreshes the snapshot and resets the cycle counter.
                if (++DownloadService.refreshTicks == 9) {
                    DownloadService.refreshTicks = 0;
                    if (++DownloadService.refreshCycles == 3) {
                        DownloadService.refreshCycles = 0;
                        AppHelpers.updateLinkLines(DownloadQuery.snapshot());
                    } else AppHelpers.updateLinkLines(DownloadQuery.getByStatus(1));
                }

                // Idle auto-stop applies only when a stop time is set and scheduling is off.
                if (SettingsPref.serviceStopMinutes != 0 && !SettingsPref.scheduleEnabled) {
                    if (!MainActivity.isResumed && DownloadQuery.countByStatus(1) == 0) {
                        // idleSeconds counts consecutive ticks with MainActivity not resumed and
                        // no status-1 records, and any other tick resets it. With
                        // serviceStopMinutes = 2, the service stops after 120 such ticks, and the
                        // flag is cleared first so the loop condition also fails.
                        if (++DownloadService.idleSeconds >= SettingsPref.serviceStopMinutes * 60) {
                            MainActivity.isSelectionActive = false;
                            service.stopSelf();
                            return null;
                        }
                    } else DownloadService.idleSeconds = 0;
                }

                // The flag can be cleared elsewhere during the sleep, so it is checked again
                // before the clipboard work.
                if (!MainActivity.isSelectionActive) {
                    service.stopSelf();
                    return null;
                }

                if (SettingsPref.interceptLinksEnabled && DownloadService.clipboardManager != null && App.isAppInForeground) {
                    try {
                        if (DownloadService.clipboardManager.hasText()) {
                            final CharSequence charSequence = DownloadService.clipboardManager.getText();
                            // A clip must have at least 7 characters and differ, ignoring case,
                            // from the last value seen.
                            if (charSequence != null && charSequence.length() >= 7 && charSequence.toString().compareToIgnoreCase(text) != 0) {
                                String link = charSequence.toString();
                                text = link + " ";

                                // Clean up link line break
                                link = link.replace("\r", "");
                                // Only the first line is kept. Because of i > 0, a clip that
                                // begins with a newline is left whole.
                                final int i = link.indexOf("\n");
                                if (i > 0) link = link.substring(0, i).trim();

                                // Call add download if link is valid
                                if (AppUtils.isUrl(link)) {

                                    // The value passed on is whatever extractFileName returns for
                                    // the link, and the editor opens only when its type index is
                                    // nonzero.
                                    final String domain = AppUtils.extractFileName(link);
                                    if (AppUtils.getFileTypeIndex(domain) != 0) {
                                        DownloadService.clipboardManager.setText(text);
                                        // The editor is started only when neither MainActivity nor
                                        // DownloadEditor is resumed, with the link passed as
                                        // EXTRA_TEXT.
                                        if (!MainActivity.isResumed && !DownloadEditor.isResumed) {
                                            final Intent activityIntent = new Intent(AppUtils.appContext, DownloadEditor.class);
                                            activityIntent.putExtra(Intent.EXTRA_TEXT, link);
                                            AppUtils.startIntentThread(activityIntent);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        DownloadService.clipboardManager = null;
                    }
                }
            } catch (InterruptedException ignore) {
                // An interrupt during the sleep, such as from cancel(true), ends the loop.
                Log.d("DownloadService", "ReCheck: interrupted");
                break;
            }
        }
        Log.d("DownloadService", "ReCheck: doInBackground ended");
        return null;
    }

    /**
     * Runs on the UI thread once per tick. It first updates the overlay, then the notification.
     */
    @Override
    protected void onProgressUpdate(Void... voids) {

        // Handle overlay view
        if (SettingsPref.topWindowEnabled && DownloadService.overlayView != null) {

            // One-time setup of the five rows, guarded by overlayAdded. Setting that flag back to
            // false forces a rebuild on the next tick. Each bitmap is width × 1 pixel and gets
            // stretched to the row height by FIT_XY.
            if (!DownloadService.overlayAdded) {

                DownloadService.overlayAdded = true;

                for (index = 0; index < 5; ++index) {

                    DownloadService.topTexts[index].setWidth(SettingsPref.topWindowWidth);
                    DownloadService.topTexts[index].setTextSize(SettingsPref.topWindowTextSize);
                    DownloadService.topTexts[index].setTextColor(SettingsPref.topWindowTextColor);

                    DownloadService.bitmaps[index] = Bitmap.createBitmap(SettingsPref.topWindowWidth, 1, Bitmap.Config.ARGB_8888);
                    DownloadService.canvases[index] = new Canvas(DownloadService.bitmaps[index]);

                    DownloadService.topBars[index].setMaxWidth(SettingsPref.topWindowWidth);
                    DownloadService.topBars[index].setMinimumWidth(SettingsPref.topWindowWidth);
                    DownloadService.topBars[index].setScaleType(ImageView.ScaleType.FIT_XY);

                    DownloadService.textPaint.setColor(SettingsPref.topWindowBackColor);
                    DownloadService.barPaint.setColor(SettingsPref.topWindowProgressColor);
                }

                // Gravity combines the horizontal and vertical settings. Alpha is a percentage
                // scaled to 0–1, so 80 becomes 0.8.
                DownloadService.overlayLayoutParams.gravity = (SettingsPref.topWindowHorizontal == 0 ? Gravity.START : Gravity.END);
                DownloadService.overlayLayoutParams.gravity |= (SettingsPref.topWindowVertical == 0 ? Gravity.TOP : Gravity.BOTTOM);
                DownloadService.overlayLayoutParams.alpha = SettingsPref.topWindowAlpha / 100f;
                DownloadService.overlayLayoutParams.x = SettingsPref.topWindowX;
                DownloadService.overlayLayoutParams.y = SettingsPref.topWindowY;
                DownloadService.windowManager.updateViewLayout(DownloadService.overlayView, DownloadService.overlayLayoutParams);
            }

            index = 0;
            // Rows fill in list order from status-1 records, null entries are skipped, and at most
            // five are drawn.
            final ArrayList<DownloadTask> linkRecords = DownloadQuery.getByStatus(1);
            for (DownloadTask record : linkRecords) {
                if (record == null) continue;

                // A missing bitmap or canvas stops drawing and marks the overlay for rebuild.
                // Resetting index to 0 then hides the overlay below.
                if (DownloadService.bitmaps[index] == null || DownloadService.canvases[index] == null) {
                    DownloadService.overlayAdded = false;
                    index = 0;
                    break;
                }

                content.setLength(0);
                // The background colour fills the whole row first, and the progress bar is drawn
                // over it. A record not in stage -1 shows only background and file name.
                DownloadService.canvases[index].drawRect(0, 0, SettingsPref.topWindowWidth - 1, 1, DownloadService.textPaint);

                if (record.stage == -1) {

                    if (SettingsPref.topWindowOption1 && record.size != 0) {
                        try {
                            content.append(" ");
                            // The percentage is capped at 100 for downloaded counts that run past
                            // size. For example, 750 of 1000 gives 75.
                            long progress = record.downloaded * 100 / record.size;
                            if (progress > 100) progress = 100;
                            content.append(progress);
                            content.append("%");
                        } catch (Throwable ignore) {
                        }
                    }

                    if (SettingsPref.topWindowOption2) {
                        content.append(" ");
                        content.append(AppUtils.formatSize(record.segmentManager.downloadedBytes()));
                    }

                    if (SettingsPref.topWindowOption3 && record.size != 0) {
                        // "/" joins total size to downloaded size when both are shown, as in " 1.2
                        // MB/4 MB". The time options follow the same rule.
                        content.append(SettingsPref.topWindowOption2 ? "/" : " ");
                        content.append(AppUtils.formatSize(record.size));
                    }

                    if (SettingsPref.topWindowOption4) {
                        content.append(" ");
                        content.append(AppUtils.formatSpeed(record.elapsed));
                    }

                    if (SettingsPref.topWindowOption5) {
                        content.append(" ");
                        content.append(AppUtils.formatDuration(record.lastBytes));
                    }

                    if (SettingsPref.topWindowOption6 && record.size != 0) {
                        content.append(SettingsPref.topWindowOption5 ? "/" : " ");
                        content.append(AppUtils.formatDuration(record.lastTime));
                    }

                    if (record.size != 0) {
                        try {
                            // Bar length is scaled to width − 1 and capped there. For example,
                            // width 201 with 50 of 100 downloaded draws 100 of 200 pixels.
                            float progress = (SettingsPref.topWindowWidth - 1) * record.downloaded / record.size;
                            if (progress > SettingsPref.topWindowWidth - 1) progress = SettingsPref.topWindowWidth - 1;
                            DownloadService.canvases[index].drawRect(0, 0, progress, 1, DownloadService.barPaint);
                        } catch (Throwable ignore) {
                        }
                    }
                }

                DownloadService.topBars[index].setMinimumHeight(SettingsPref.topWindowHeight);
                DownloadService.topBars[index].setMaxHeight(SettingsPref.topWindowHeight);
                DownloadService.topBars[index].setImageBitmap(DownloadService.bitmaps[index]);

                DownloadService.topTexts[index].setHeight(SettingsPref.topWindowHeight);
                content.append(" ");
                content.append(record.fileName);
                DownloadService.topTexts[index].setText(content);

                if (++index == 5) break;
            }

            // The overlay is hidden when no row was filled, or when MainActivity is both resumed
            // and started. Otherwise the leftover rows are collapsed to zero height.
            if (index == 0 || (MainActivity.isResumed && MainActivity.isStarted)) {
                DownloadService.overlayView.setVisibility(View.GONE);
            } else {
                // Clear the unused rows
                for (; index < 5; ++index) {
                    DownloadService.topTexts[index].setText(null);
                    DownloadService.topTexts[index].setHeight(0);
                    DownloadService.topBars[index].setMaxHeight(0);
                    DownloadService.topBars[index].setMinimumHeight(0);
                    DownloadService.topBars[index].setImageBitmap(null);
                }
                DownloadService.overlayView.setVisibility(View.VISIBLE);
            }

        } else if (!DownloadService.overlayAdded && DownloadService.overlayView != null) {
            // With the overlay turned off it is hidden once, and overlayAdded is reused as a done
            // flag so this does not repeat each tick.
            DownloadService.overlayAdded = true;
            DownloadService.overlayView.setVisibility(View.GONE);
        }

        // Handle notification
        if (service.notificationBuilder == null) return;

        // Enter foreground state
        if ((count = DownloadQuery.countByStatus(1)) > 0 && !DownloadService.foreground) {
            // refreshAll runs before entering foreground. timeoutRunnable is posted five seconds
            // later. On failure both foreground flags are reset, so the next tick with status-1
            // records tries again.
            try {
                DownloadQuery.refreshAll();
                DownloadService.foreground = true;
                DownloadService.foregroundStartTime = SystemClock.elapsedRealtime();
                service.startForeground(AppUtils.maxValue, service.notificationBuilder.build());
                Log.d("DownloadService", "Entered foreground via ReCheck at time: " + DownloadService.foregroundStartTime);
                service.handler.postDelayed(service.timeoutRunnable, 5000);
            } catch (Exception e) {
                Log.e("DownloadService", "Cannot enter foreground mode", e);
                DownloadService.foreground = false;
                DownloadService.foregroundStartTime = 0;
            }
        }

        // Update notification
        currentRecord = null;
        content.setLength(0);
        // Each tick starts from the service's default title and a fresh count. The branches below
        // then pick schedule text, summary text or one record.
        title = DownloadService.title;
        count = DownloadQuery.countByStatus(1);

        // Determine notify title text and content text
        if (SettingsPref.scheduleEnabled) {

            final Date time = new Date();
            // Setting rotateTicks to 5 makes the first round-robin tick after this mode roll
            // straight over to record 1.
            DownloadService.rotateTicks = 5;
            DownloadService.rotateIndex = 0;
            content.append(AppUtils.timeFormat.format(time));
            content.append("  ٠  ").append(SettingsPref.scheduleStart);
            content.append("  ٠  ").append(SettingsPref.scheduleStop);

        } else if (SettingsPref.notifyShowSummary || count == 0) {
            DownloadService.rotateTicks = 5;
            DownloadService.rotateIndex = 0;
            // Zeroing count hides the notification number and, further down, the progress bar.
            count = 0;

            queuedCount = DownloadQuery.filter(0, 7, null).size();
            finishedCount = DownloadQuery.filter(1, 7, null).size();

            // The default subtitle appears only when both the queued and the finished counts are
            // zero.
            if (queuedCount == 0 && finishedCount == 0)
                content.append(DownloadService.subtitle);

            if (queuedCount != 0) {
                content.append(AppUtils.getStringSafe(R.string.queue)).append(" ").append(queuedCount);
            }

            if (finishedCount != 0) {
                if (queuedCount != 0) {
                    content.append("  ٠  ");
                }
                content.append(AppUtils.getStringSafe(R.string.finished)).append(" ").append(finishedCount);
            }

        } else {
            // Keep iterate in round-robin
            if (++DownloadService.rotateTicks > 5) {
                DownloadService.rotateTicks = 1;
                ++DownloadService.rotateIndex;
            }

            // rotateIndex wraps to 1 once it passes the shown range. With count 3 it runs 1, 2, 3,
            // then 4 resets to 1. Only the first five records ever take part.
            if (DownloadService.rotateIndex < 1 || DownloadService.rotateIndex > Math.min(count, 5)) {
                DownloadService.rotateIndex = 1;
            }
            index = 0;

            for (DownloadTask record : DownloadQuery.getByStatus(1)) {
                if (record == null) continue;

                // Round-robin: display current download only
                if (++index != DownloadService.rotateIndex) {
                    if (index == 5) break;
                    continue;
                }

                // Update notification title text
                currentRecord = record;
                title = currentRecord.fileName;
                // With more than one record the title carries its position, as in "2. file.zip".
                if (count != 1) {
                    title = index + ". " + title;
                }

                switch (currentRecord.stage) {
                    case -1:
                        if (currentRecord.paused) {
                            service.notificationBuilder.setProgress(0, 0, true);
                            content.append(AppUtils.getStringSafe(R.string.waiting_for_connection));
                            break;
                        }

                        // Update notification progress bar
                        if (currentRecord.size == 0) {
                            service.notificationBuilder.setProgress(0, 0, true);
                        } else {
                            final long progress = Math.min(currentRecord.downloaded, currentRecord.size);
                            // Size and progress are passed in KiB, which keeps them within int
                            // range. For example, 3 GiB becomes 3,145,728.
                            service.notificationBuilder.setProgress((int) (currentRecord.size / 1024L), (int) (progress / 1024L), false);
                        }

                        if (SettingsPref.notifyWindow1) {
                            if (currentRecord.size != 0) {
                                try {
                                    content.append("  ٠  ");
                                    long progress = currentRecord.downloaded * 100 / currentRecord.size;
                                    if (progress > 100) progress = 100;
                                    content.append(progress);
                                    content.append("%");
                                } catch (Throwable ignore) {
                                }
                            }
                        }

                        if (SettingsPref.notifyWindow2) {
                            try {
                                content.append("  ٠  ");
                                content.append(AppUtils.formatSize(currentRecord.segmentManager.downloadedBytes()));
                            } catch (Throwable ignore) {
                            }
                        }

                        if (SettingsPref.notifyWindow3 && currentRecord.size != 0) {
                            try {
                                content.append(SettingsPref.notifyWindow2 ? "/" : "  ٠  ");
                                content.append(AppUtils.formatSize(currentRecord.size));
                            } catch (Throwable ignore) {
                            }
                        }

                        if (SettingsPref.notifyWindow4) {
                            try {
                                content.append("  ٠  ");
                                content.append(AppUtils.formatSpeed(currentRecord.elapsed));
                            } catch (Throwable ignore) {
                            }
                        }

                        if (SettingsPref.notifyWindow5) {
                            try {
                                content.append("  ٠  ");
                                content.append(AppUtils.formatDuration(currentRecord.lastBytes));
                            } catch (Throwable ignore) {
                            }
                        }

                        if (SettingsPref.notifyWindow6 && currentRecord.size != 0) {
                            try {
                                content.append(SettingsPref.notifyWindow5 ? "/" : "  ٠  ");
                                content.append(AppUtils.formatDuration(currentRecord.lastTime));
                            } catch (Throwable ignore) {
                            }
                        }
                        // Remove the leading separator
                        content.delete(0, 5);
                        break;

                    case 10:
                        service.notificationBuilder.setProgress(0, 0, true);
                        content.append(AppUtils.getStringSafe(currentRecord.paused ? R.string.waiting_for_connection : R.string.request_for_info));
                        break;

                    case 11:
                        service.notificationBuilder.setProgress(0, 0, true);
                        content.append(AppUtils.getStringSafe(R.string.creating_file));
                        break;

                    case 18:
                        service.notificationBuilder.setProgress(0, 0, true);
                        // Stage 18 shows a resume countdown taken from spareInt2, in seconds.
                        content.append(AppUtils.getStringSafe(R.string.download_resume_after)).append(" ").append(currentRecord.spareInt2).append(" ").append(AppUtils.getStringSafe(R.string.seconds));
                        break;

                    // Any other stage leaves the content empty and the progress bar as last set.
                    default:
                        break;
                }
            }
        }

        // Update notification title, text and number
        service.notificationBuilder.setContentTitle(title);
        service.notificationBuilder.setContentText(content);
        // The number shows count, which summary mode has already set to zero.
        service.notificationBuilder.setNumber(count);

        // Hide notification progress if required
        if (count == 0 || SettingsPref.notifyShowSummary || SettingsPref.scheduleEnabled) {
            // Schedule mode, summary mode or no status-1 records all clear the progress bar.
            service.notificationBuilder.setProgress(0, 0, false);
        }

        // While the service runs, the notification is re-posted under the same id. It goes through
        // startForeground when in foreground and through the notification manager otherwise.
        // Failures are swallowed so the tick still completes.
        if (DownloadService.running) try {
            if (DownloadService.foreground) service.startForeground(AppUtils.maxValue, service.notificationBuilder.build());
            else {
                AppUtils.initNotification();
                AppUtils.notificationManager.notify(AppUtils.maxValue, service.notificationBuilder.build());
            }
        } catch (Throwable e) {
        }
    }
}
