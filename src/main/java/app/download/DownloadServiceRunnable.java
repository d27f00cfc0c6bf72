/*
 * Runs one of four control actions on the download service, chosen by the action code. Action 0
 * restarts the service: it saves state, then posts actions 2 and 3 to the main looper, pausing
 * between steps, and finally sends a new start intent. Action 1 saves state, removes the
 * foreground notification and stops the service. Action 2 leaves foreground mode but keeps the
 * notification, and any other code calls stopSelf. Actions 1 and 2 both clear the static
 * DownloadService.foreground flag and foregroundStartTime, so later calls see that foreground mode
 * has already ended.
 */
package app.download;

import androidx.core.content.ContextCompat;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;


import com.obdefen.manager.service.DownloadService;

import app.util.AppUtils;

public final class DownloadServiceRunnable implements Runnable {
    /**
     * Selects the branch of run; codes above 2 all take the default branch.
     */
    public final int action;
    public final DownloadService service;

    public DownloadServiceRunnable(DownloadService service, int action) {
        this.action = action;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // Restarts the service as a fresh instance
                DownloadService service = this.service;
                TextView[] texts = DownloadService.topTexts;

                try {
                    Log.d("DownloadService", "Saving download state...");

                    // The save runs on its own thread, and the 200 ms sleep only gives it a head
                    // start, since nothing joins it.
                    try {
                        (new SaveStateThread(8)).start();
                    } catch (Exception e) {
                        Log.e("DownloadService", "Error saving data", e);
                    }

                    Thread.sleep(200L);
                    Log.d("DownloadService", "Exiting foreground mode...");
                    (new Handler(Looper.getMainLooper())).post(new DownloadServiceRunnable(service, 2));
                    // The sleeps only let the posted main-thread work finish first if this action
                    // runs off the main thread, because a sleeping main thread could not run what
                    // it posted.
                    Thread.sleep(300L);
                    // No start intent can be built without the application context, so the restart
                    // ends with a full stop.
                    if (AppUtils.appContext == null) {
                        Log.e("DownloadService", "Utils.This is null, cannot restart");
                        service.forceStop();
                        return;
                    }

                    // The old instance is stopped first: a start request sent while it still
                    // runs would reach it, not a new instance, and its stopSelf would then end
                    // the service.
                    Log.d("DownloadService", "Stopping old service instance...");
                    (new Handler(Looper.getMainLooper())).post(new DownloadServiceRunnable(service, 3));
                    // The wait gives the posted stopSelf time to take effect before the new start
                    // request is sent.
                    Thread.sleep(500L);
                    Log.d("DownloadService", "Starting new service instance...");
                    Intent intent = new Intent(AppUtils.appContext, DownloadService.class);
                    // Marks the new instance's start intent as coming from this restart.
                    intent.putExtra("RESTARTING_FROM_TIMEOUT", true);

                    try {
                        // From API 31 a foreground start can be refused with
                        // ForegroundServiceStartNotAllowedException, typically while the app is in
                        // the background, so a plain startService is tried in that case.
                        if (Build.VERSION.SDK_INT >= 31) {
                            try {
                                ContextCompat.startForegroundService(AppUtils.appContext, intent);
                            } catch (ForegroundServiceStartNotAllowedException e) {
                                Log.e("DownloadService", "ForegroundServiceStartNotAllowedException, trying startService", e);
                                AppUtils.appContext.startService(intent);
                            }
                        } else if (Build.VERSION.SDK_INT >= 26) {
                            ContextCompat.startForegroundService(AppUtils.appContext, intent);
                        } else {
                            AppUtils.appContext.startService(intent);
                        }
                    } catch (Exception e) {
                        // Any other start failure gets one plain startService attempt. If that
                        // also fails, the restart ends with a full stop.
                        Log.e("DownloadService", "Failed to start service, trying fallback", e);

                        try {
                            AppUtils.appContext.startService(intent);
                        } catch (Exception e2) {
                            Log.e("DownloadService", "Fallback also failed", e2);
                            Log.e("DownloadService", "Restart failed, forcing stop to avoid timeout crash");
                            service.forceStop();
                            return;
                        }
                    }
                } catch (Throwable e) {
                    // Any throwable, including an interrupt during the sleeps, ends with forceStop
                    // so the old instance does not stay half stopped.
                    Log.e("DownloadService", "!!! ERROR IN RESTART SEQUENCE !!!", e);
                    service.forceStop();
                }

                return;
            case 1:
                DownloadService svc1 = this.service;
                texts = DownloadService.topTexts;

                try {
                    try {
                        (new SaveStateThread(8)).start();
                    } catch (Exception e) {
                        Log.e("DownloadService", "Error saving data in forceStop", e);
                    }

                    // STOP_FOREGROUND_REMOVE also dismisses the notification, unlike the DETACH
                    // used by action 2.
                    if (DownloadService.foreground) {
                        try {
                            if (Build.VERSION.SDK_INT >= 24) {
                                svc1.stopForeground(android.app.Service.STOP_FOREGROUND_REMOVE);
                            } else {
                                svc1.stopForeground(true);
                            }
                        } catch (Exception e) {
                            Log.e("DownloadService", "Error stopping foreground in forceStop", e);
                        }

                        // Clearing the flag and the start time keeps later stop paths from leaving
                        // foreground a second time.
                        DownloadService.foreground = false;
                        DownloadService.foregroundStartTime = 0L;
                    }

                    svc1.stopSelf();
                } catch (Exception e) {
                    Log.e("DownloadService", "Error in forceStopService", e);

                    // stopSelf is tried again even when saving or leaving foreground threw first.
                    try {
                        svc1.stopSelf();
                    } catch (Exception ignored) {
                    }
                }

                return;
            case 2:
                DownloadService svc2 = this.service;
                texts = DownloadService.topTexts;

                try {
                    if (DownloadService.foreground) {
                        if (Build.VERSION.SDK_INT >= 24) {
                            // DETACH ends foreground mode but leaves the notification showing, no
                            // longer tied to the service.
                            svc2.stopForeground(android.app.Service.STOP_FOREGROUND_DETACH);
                        } else {
                            svc2.stopForeground(false);
                        }

                        DownloadService.foreground = false;
                        DownloadService.foregroundStartTime = 0L;
                    }
                } catch (Throwable e) {
                    Log.e("DownloadService", "Error stopping foreground", e);
                }

                return;
            // Also handles code 3, which the restart sequence posts to stop the old instance.
            default:
                Service svc3 = this.service;
                texts = DownloadService.topTexts;
                svc3.stopSelf();
        }
    }
}
