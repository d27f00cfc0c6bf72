/*
 * Home-screen widget for a download manager, which also takes system and app broadcasts that start
 * or pause downloads. onReceive picks a branch from the action string: boot auto-start, Wi-Fi
 * state, timed schedule ticks, battery level, charger plug and unplug, an open-file action, widget
 * refresh and widget click. The refresh action calls onUpdate for all of this provider's widget
 * ids. onUpdate builds one RemoteViews with queue and finished counts and up to three queued-task
 * rows, then pushes it to each widget. The static start and stop latches persist between
 * broadcasts.
 */
package com.obdefen.manager.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;

import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Date;

public class VdpWidget extends AppWidgetProvider {

    /**
     * These seven arrays are parallel, indexed by row slot 0 to 2, and onUpdate fills at most
     * three slots to match their length.
     */
    public static final int[] itemIds = {
            R.id.widget_item1, R.id.widget_item2, R.id.widget_item3
    };
    public static final int[] iconIds = {
            R.id.widget_icon1, R.id.widget_icon2, R.id.widget_icon3
    };
    public static final int[] nameIds = {
            R.id.widget_name1, R.id.widget_name2, R.id.widget_name3
    };
    public static final int[] progressIds = {
            R.id.widget_progress1, R.id.widget_progress2, R.id.widget_progress3
    };
    public static final int[] sizeIds = {
            R.id.widget_size1, R.id.widget_size2, R.id.widget_size3
    };
    public static final int[] percentIds = {
            R.id.widget_percent1, R.id.widget_percent2, R.id.widget_percent3
    };
    public static final int[] speedIds = {
            R.id.widget_speed1, R.id.widget_speed2, R.id.widget_speed3
    };

    // Latches so the scheduled start and stop run only once while the current time matches
    public static boolean startFired = false;
    public static boolean stopFired = false;

    @Override
    public final void onDisabled(Context context) {
        // Only the first context seen is kept in AppUtils.appContext; later callbacks never
        // replace it.
        if (AppUtils.appContext == null) {
            AppUtils.appContext = context;
        }
        // The widget refresh alarm is cancelled only while DownloadService.running is set;
        // otherwise it is left as is.
        if (DownloadService.running) {
            if (AppUtils.widgetAlarmManager != null) {
                AppUtils.widgetAlarmManager.cancel(AppUtils.widgetPendingIntent);
                AppUtils.widgetAlarmManager = null;
                AppUtils.widgetPendingIntent = null;
            }
        }
        super.onDisabled(context);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);
        if (AppUtils.appContext == null) {
            AppUtils.appContext = context;
        }
        if (DownloadService.running) {
            AppUtils.scheduleWidgetUpdates();
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into onUpdate, onEnabled and
        // onDisabled calls; the app-specific actions are handled below.
        super.onReceive(context, intent);
        if (AppUtils.appContext == null) {
            AppUtils.appContext = context;
        }

        String action = intent.getAction();
        if (action != null) {
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                boolean autoStart = prefs.getBoolean("SERV_AUTO", false);
                if (autoStart) {
                    AppUtils.startDownloadService(context);
                }

            } else if (android.net.wifi.WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {

                // Both Wi-Fi settings must be on. WIFI_STATE_ENABLED starts queued downloads,
                // WIFI_STATE_DISABLING pauses them, and the other states do nothing. A missing
                // extra defaults to 0, which is WIFI_STATE_DISABLING, so it also pauses.
                if (SettingsPref.wifiOnly && SettingsPref.wifiAutoStart) {
                    int wifiState = intent.getIntExtra(android.net.wifi.WifiManager.EXTRA_WIFI_STATE, 0);
                    if (wifiState == android.net.wifi.WifiManager.WIFI_STATE_ENABLED) {
                        DownloadQuery.startQueued(7);
                    } else if (wifiState == android.net.wifi.WifiManager.WIFI_STATE_DISABLING) {
                        DownloadQuery.resetPaused(7);
                    }
                }

            } else if (action.contains("ACTN_")) {
                // Any action containing "ACTN_" lands here, but only ACTN_OPEN does anything, and
                // only when a task matches the title given in down_name.
                String filename = intent.getStringExtra("down_name");
                if (filename != null) {
                    DownloadTask downTask = DownloadQuery.findByTitle(filename);
                    if (downTask != null) {
                        if (action.compareTo("ACTN_OPEN") == 0) {
                            downTask.openFile();
                        }
                    }
                }

            } else if (action.compareTo("com.obdefen.manager.ACTION_SERVICE_SCHD") == 0) {
                if (SettingsPref.scheduleEnabled) {
                    // The set start time is compared, ignoring case, with the current time printed
                    // through AppUtils.timeFormat. It matches only while that printed text equals
                    // it exactly. If several ticks fall within one matching period, only the first
                    // acts; for example, with a minute-level format, ticks at 08:30:00 and
                    // 08:30:30 start downloads once.
                    if (SettingsPref.scheduleStart.compareToIgnoreCase(
                            AppUtils.timeFormat.format(new Date())) == 0) {
                        if (!startFired) {

                            DownloadQuery.startQueued(7);
                            startFired = true;

                            if (SettingsPref.scheduleMobile) {
                                AppUtils.setMobileDataEnabled(true);
                            }
                            if (SettingsPref.scheduleWifi) {
                                AppUtils.setWifiEnabled2(true);
                            }
                        }
                    } else {
                        // Any tick outside the start time clears the latch, so the next matching
                        // period fires again.
                        startFired = false;
                    }
                    if (SettingsPref.scheduleStop.compareToIgnoreCase(
                            AppUtils.timeFormat.format(new Date())) == 0) {
                        if (!stopFired) {

                            // This cancels the AppUtils.alarmManager/alarmIntent pair, which is
                            // separate from the widget refresh alarm cancelled in onDisabled.
                            if (AppUtils.alarmManager != null) {
                                AppUtils.alarmManager.cancel(AppUtils.alarmIntent);
                                AppUtils.alarmManager = null;
                                AppUtils.alarmIntent = null;
                            }

                            DownloadQuery.resetPaused(7);
                            stopFired = true;

                            if (SettingsPref.scheduleMobile) {
                                AppUtils.setMobileDataEnabled(false);
                            }
                            if (SettingsPref.scheduleWifi) {
                                AppUtils.setWifiEnabled2(false);
                            }
                            // With scheduleRepeat set, the schedule turns itself off after this
                            // stop and stays off after restart, because SCHD_FLAG is stored as
                            // false.
                            if (SettingsPref.scheduleRepeat) {
                                SettingsPref.scheduleEnabled = false;
                                SharedPreferences pref =
                                        PreferenceManager.getDefaultSharedPreferences(context);
                                pref.edit().putBoolean("SCHD_FLAG", false).apply();
                            }
                            if (SettingsPref.scheduleExitApp) {
                                MainActivity.isSelectionActive = false;
                            }
                        }
                    } else {
                        stopFired = false;
                    }
                }
            } else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

                // A stop level of 0 turns this check off, and it is also skipped while charging or
                // full. Level is scaled to a percentage: level 45 of scale 200 gives 22, which is
                // below a stop level of 25, so a warning is sent and downloads pause. Missing
                // extras default to 100 of 100, which never triggers. Every battery broadcast
                // below the threshold repeats the warning and the pause.
                if (SettingsPref.powerStopLevel != 0) {
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                            status == BatteryManager.BATTERY_STATUS_FULL;
                    if (!isCharging) {
                        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                        int size = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                        // A zero scale is skipped so the division below cannot divide by zero.
                        if (size != 0) {
                            int batLevel = level * 100 / size;
                            if (batLevel < SettingsPref.powerStopLevel) {
                                String message = AppUtils.getStringSafe(R.string.battery_low_warning);
                                AppUtils.sendMessage(message, SettingsPref.notifyPopups);
                                DownloadQuery.resetPaused(7);
                            }
                        }
                    }
                }

            } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {

                // Plugging in the charger starts queued downloads and unplugging pauses them, but
                // only when powerAutoStart is on.
                if (SettingsPref.powerAutoStart) {
                    DownloadQuery.startQueued(7);
                }

            } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {

                if (SettingsPref.powerAutoStart) {
                    DownloadQuery.resetPaused(7);
                }
            }

            // This check runs separately from the chain above, but its two actions match none of
            // the earlier branches. Any failure during a refresh is swallowed.
            if (action.compareTo("com.obdefen.manager.ACTION_WIDGET_UPDATE") == 0) {
                try {
                    ComponentName thisWidget = new ComponentName(
                            context.getPackageName(), VdpWidget.class.getName());
                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
                    onUpdate(context, appWidgetManager, appWidgetIds);
                } catch (Throwable ignored) {
                }
            } else if (action.compareTo("com.obdefen.manager.ACTION_WIDGET_RECEIVER") == 0) {
                // A tap on the widget container sends this action (see onUpdate), which opens
                // MainActivity through AppUtils.appContext.
                Intent appIntent = new Intent(AppUtils.appContext, MainActivity.class);
                AppUtils.startIntentThread(appIntent);
            }
        }
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        if (AppUtils.appContext == null) {
            AppUtils.appContext = context;
        }
        if (context == null) {
            return;
        }

        // No widget instances remain, so this is treated like the last widget being removed.
        if (appWidgetIds.length == 0) {
            onDisabled(context);
            return;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        // An explicit intent back to this class with a fixed request code, so a tap arrives in
        // onReceive as ACTION_WIDGET_RECEIVER.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, VdpWidget.class).setAction("com.obdefen.manager.ACTION_WIDGET_RECEIVER"),
                PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        int queueCount = 0;
        int doneCount;
        // If the first query throws, both counts show 0; if only the second throws, the queue
        // count is kept.
        try {
            queueCount = DownloadQuery.getByStatus(1).size();
            doneCount = DownloadQuery.getByStatus(2).size();
        } catch (Throwable ignored) {
            doneCount = 0;
        }
        views.setTextViewText(R.id.widget_queue_count, String.valueOf(queueCount));
        views.setTextViewText(R.id.widget_finished_count, String.valueOf(doneCount));

        // Every slot starts hidden, so slots with no task stay hidden in the rebuilt view.
        for (int anItemId : itemIds) {
            views.setViewVisibility(anItemId, View.GONE);
        }
        views.setViewVisibility(R.id.widget_empty_icon, View.GONE);
        views.setViewVisibility(R.id.widget_schedule, View.GONE);

        int activeCount = 0;
        try {
            ArrayList queued = DownloadQuery.getByStatus(1);
            int queuedSize = queued.size();
            for (int index = 0; index < queuedSize; index++) {
                DownloadTask task = (DownloadTask) queued.get(index);
                // Null tasks are skipped without taking a slot, and tasks after the third are read
                // but not shown.
                if (task != null && activeCount < 3) {
                    views.setViewVisibility(itemIds[activeCount], View.VISIBLE);
                    views.setTextViewText(nameIds[activeCount], task.fileName);
                    int iconRes;
                    // Status 0 to 4 each get their own icon, and status 1 also depends on whether
                    // retryCount is zero; any other status gets the generic start icon.
                    if (task.status == 0) {
                        iconRes = R.drawable.stat_stop;
                    } else if (task.status == 1) {
                        iconRes = task.retryCount == 0 ?
                                R.drawable.stat_start_1 : R.drawable.stat_start_2;
                    } else if (task.status == 2) {
                        iconRes = R.drawable.stat_full;
                    } else if (task.status == 3) {
                        iconRes = R.drawable.stat_pause;
                    } else if (task.status == 4) {
                        iconRes = R.drawable.ic_warning;
                    } else {
                        iconRes = R.drawable.stat_start;
                    }
                    views.setImageViewResource(iconIds[activeCount], iconRes);
                    // A percentage is shown only when the size is known and stage is -1. For
                    // example, 750 of 1000 gives 75, and the value is capped at 100. The product
                    // is computed as a long before the cast. Otherwise the bar is indeterminate
                    // and the text is empty.
                    if (task.size != 0 && task.stage == -1) {
                        int pct = (int) ((task.downloaded * 100L) / task.size);
                        if (pct > 100) {
                            pct = 100;
                        }
                        views.setProgressBar(progressIds[activeCount], 100, pct, false);
                        views.setTextViewText(percentIds[activeCount], pct + "%");
                    } else {
                        views.setProgressBar(progressIds[activeCount], 100, 0, true);
                        views.setTextViewText(percentIds[activeCount], "");
                    }
                    // Downloaded bytes come from the segment manager when there is one; the total
                    // is added only when the size is known.
                    if (task.size != 0) {
                        long downloadedSize = task.segmentManager != null ?
                                task.segmentManager.downloadedBytes() : task.downloaded;
                        views.setTextViewText(sizeIds[activeCount],
                                AppUtils.formatSize(downloadedSize) + " / " +
                                        AppUtils.formatSize(task.size));
                    } else {
                        long downloadedSize = task.segmentManager != null ?
                                task.segmentManager.downloadedBytes() : task.downloaded;
                        views.setTextViewText(sizeIds[activeCount],
                                AppUtils.formatSize(downloadedSize));
                    }
                    views.setTextViewText(speedIds[activeCount],
                            AppUtils.formatSpeed(task.elapsed));
                    // If a task throws partway through, the rows already filled stay filled and
                    // the remaining tasks are dropped.
                    activeCount++;
                }
            }
        } catch (Throwable ignored) {
        }

        // With no rows shown, the current time and the schedule window appear if the service is
        // running and a schedule is on; otherwise the empty icon appears.
        if (activeCount == 0) {
            if (DownloadService.running && SettingsPref.scheduleEnabled) {
                views.setTextViewText(R.id.widget_schedule, AppUtils.timeFormat.format(
                        new Date()) + " " + SettingsPref.scheduleStart + " - " + SettingsPref.scheduleStop);
                views.setViewVisibility(R.id.widget_schedule, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widget_empty_icon, View.VISIBLE);
            }
        }

        // The same views go to every widget id, and the first failed update skips the rest.
        for (int widgetId : appWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(widgetId, views);
            } catch (Throwable ignored) {
                return;
            }
        }
    }
}
