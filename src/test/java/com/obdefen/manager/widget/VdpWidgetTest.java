/*
 * Robolectric tests for the VdpWidget receiver and the DownloadService it works with. The first
 * test checks the manifest entry and builds a widget over a queue of one finished and one queued
 * task. It then starts and stops the queue with charger broadcasts to the started service,
 * refreshes the widget with its update action and reads the inflated views, and ends with a click
 * that must open MainActivity. The second test calls onReceive directly with schedule, battery and
 * boot intents. Both tests change static SettingsPref fields, and tearDown resets the switches
 * they turn on.
 */
package com.obdefen.manager.widget;

import static com.obdefen.manager.service.DownloadJobSupport.body;
import static com.obdefen.manager.service.DownloadJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadJobSupport;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;

/** J16: the home-screen widget shows the queue's state; the service's power and schedule broadcasts start and stop the queue. */
@RunWith(RobolectricTestRunner.class)
public class VdpWidgetTest {

    private Application app;
    private ServiceController<DownloadService> service;

    /**
     * Static SettingsPref fields outlive the test instance, so without this reset a later test
     * would start with power auto-start, the schedule or a battery stop level already active.
     */
    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
        SettingsPref.powerAutoStart = false;
        SettingsPref.scheduleEnabled = false;
        SettingsPref.powerStopLevel = 0;
    }

    /**
     * Under Robolectric the start call only records the intent. Taking it with
     * getNextStartedService and building the controller is what creates the service and runs its
     * start command with flags 0 and start id 1, so app must be set first.
     */
    private void startService() {
        AppUtils.startDownloadService(app);
        service = Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Adds one task with the given status to DownloadQuery. The tests then change and read status
     * on the returned object, so they rely on the queue holding this same instance.
     */
    private static DownloadTask task(String url, String name, int status) {
        DownloadTask task = new DownloadTask();
        task.setUrlAndName(url, name);
        task.status = status;
        DownloadQuery.addItems(new ArrayList<>(List.of(task)));
        return task;
    }

    /**
     * Throws if the id is missing or is not a TextView, so a layout change shows up as an error
     * rather than a wrong value.
     */
    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void widgetShowsTheQueueAndPowerStartsAndStopsIt() throws Exception {
        app = DownloadJobSupport.freshApp();
        ComponentName provider = new ComponentName(app, VdpWidget.class);
        // The manifest declares the receiver as a widget provider with its xml.
        assertEquals(R.xml.widget_info, app.getPackageManager().getReceiverInfo(provider, PackageManager.GET_META_DATA)
                .metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));

        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/w/big.bin", body(3_000_000), "application/octet-stream");
            // The first assertions expect status 2 to count as finished and only status 1 in the
            // queue count: the status-0 task shows "0" before the start and "1" once it reaches 1.
            task("http://127.0.0.1:9/w/old.bin", "old.bin", 2);
            DownloadTask queued = task(server.url("/w/big.bin"), "big.bin", 0);
            queued.flags = 48;
            ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
            // Robolectric runs the provider's update when it creates the widget, so the views can
            // be read straight away.
            int id = widgets.createWidget(VdpWidget.class, R.layout.widget_layout);
            View widget = widgets.getViewFor(id);
            assertEquals("0", text(widget, R.id.widget_queue_count));
            assertEquals("1", text(widget, R.id.widget_finished_count));
            assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_empty_icon).getVisibility());

            // With the service up, plugging in the charger starts the queue ("start on power").
            startService();
            SettingsPref.powerAutoStart = true;
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
            // The start happens off the test thread, so the status is polled within the limit
            // rather than checked once.
            waitFor("the queue to start", 5, () -> queued.status == 1);
            // The views are refreshed with the widget's update action, sent only to this package,
            // before they are read again.
            app.sendBroadcast(new Intent("com.obdefen.manager.ACTION_WIDGET_UPDATE").setPackage(app.getPackageName()));
            waitFor("the widget to show it", 5, () -> "1".equals(text(widgets.getViewFor(id), R.id.widget_queue_count)));
            widget = widgets.getViewFor(id);
            assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_item1).getVisibility());
            assertEquals("big.bin", text(widget, R.id.widget_name1));
            assertEquals(View.GONE, widget.findViewById(R.id.widget_item2).getVisibility());
            assertEquals(View.GONE, widget.findViewById(R.id.widget_empty_icon).getVisibility());

            // Unplugging stops it.
            app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
            // Going back to 0 instead of finishing relies on the 3,000,000-byte download still
            // running when the charger is unplugged.
            waitFor("the queue to stop", 5, () -> queued.status == 0);
            app.sendBroadcast(new Intent("com.obdefen.manager.ACTION_WIDGET_UPDATE").setPackage(app.getPackageName()));
            waitFor("the widget to show it", 5, () -> "0".equals(text(widgets.getViewFor(id), R.id.widget_queue_count)));

            // A tap on the widget opens the main screen.
            shadowOf(app).clearNextStartedActivities();
            // The click sends the widget's pending intent, and Robolectric records the activity it
            // starts for the check below.
            widgets.getViewFor(id).findViewById(R.id.widget_container).performClick();
            assertEquals(MainActivity.class.getName(), DownloadJobSupport.nextActivity(app, MainActivity.class).getComponent().getClassName());
        }
    }

    @Test
    public void scheduleBatteryAndBootRulesActOnce() {
        app = DownloadJobSupport.freshApp();
        DownloadTask queued = task("http://127.0.0.1:9/s/a.bin", "a.bin", 3);
        VdpWidget widget = new VdpWidget();
        // The current minute as "HH:mm", for example "14:05", becomes the stop time. A minute
        // change between here and onReceive would move the clock past it.
        String now = new SimpleDateFormat("HH:mm", Locale.ENGLISH).format(new Date());

        // At the stop time the queue pauses once; with "once" set the schedule turns itself off.
        SettingsPref.scheduleEnabled = true;
        SettingsPref.scheduleStart = "99:99";
        SettingsPref.scheduleStop = now;
        SettingsPref.scheduleRepeat = true;
        widget.onReceive(app, new Intent("com.obdefen.manager.ACTION_SERVICE_SCHD"));
        assertEquals(0, queued.status);
        assertFalse(SettingsPref.scheduleEnabled);
        // The default true makes this fail when "SCHD_FLAG" was never written, so it checks that
        // false reached the preferences and not only SettingsPref.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SCHD_FLAG", true));

        // A low battery pauses unless charging.
        queued.status = 3;
        SettingsPref.powerStopLevel = 25;
        // Level 45 of scale 200 is 22.5%, below the stop level of 25, yet the charging status
        // keeps the task at 3.
        widget.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        assertEquals(3, queued.status);
        widget.onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45)
                .putExtra(BatteryManager.EXTRA_SCALE, 200).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        assertEquals(0, queued.status);

        // After boot the service starts only when auto-start is on.
        widget.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // SERV_AUTO is not set yet, so the boot intent starts no service and Robolectric reports
        // null.
        assertTrue(shadowOf(app).getNextStartedService() == null);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SERV_AUTO", true).commit();
        widget.onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
