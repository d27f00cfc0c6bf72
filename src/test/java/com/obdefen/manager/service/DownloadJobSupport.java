package com.obdefen.manager.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.download2.AppHelpers;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * What the download job tests share. The app's download state lives in static fields that outlive one test's
 * application, so each test begins from the app as Play installed it with those fields pointed at it.
 */
public final class DownloadJobSupport {

    private DownloadJobSupport() {
    }

    public static Application freshApp() {
        Application app = TestSupport.playInstalledApp();
        stopAll();
        AppUtils.appContext = app;
        AppUtils.notificationManager = null;
        AppUtils.connectivityManager = null;
        AppUtils.alarmManager = null;
        AppUtils.widgetAlarmManager = null;
        DownloadService.serviceIntent = null;
        AppHelpers.sqliteHelper = null;
        DownloadQuery.clear();
        SettingsPref.refreshAll();
        return app;
    }

    /**
     * Ends what a test left running: the service flag the download threads watch, the queue, and the tickers of
     * the service and the main list, which look at their flags once a second (else the next test's start would
     * keep them going).
     */
    public static void stopAll() {
        MainActivity.isSelectionActive = false;
        MainActivity.isResumed = false;
        DownloadService.running = false;
        DownloadService.foreground = false;
        DownloadQuery.clear();
        try {
            Thread.sleep(1100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Random bytes of the given length (the same for the same length). */
    public static byte[] body(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next activity the app starts whose class is the given one (the app starts them from its own threads). */
    public static Intent nextActivity(Application app, Class<?> type) {
        Intent[] found = new Intent[1];
        waitFor(type.getSimpleName() + " to start", 5, () -> {
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Adds a link as the share sheet hands it to DownloadEditor, with its Add button. */
    public static DownloadTask addLink(Application app, String url) {
        Robolectric.buildActivity(DownloadEditor.class, new Intent(app, DownloadEditor.class).putExtra(Intent.EXTRA_TEXT, url)).setup();
        DownloadEditor.createdInstance.findViewById(R.id.edit_adds).performClick();
        return DownloadQuery.findByUrl(url);
    }

    /** Follows the next start of DownloadService the app asked for, and runs that command in a service built for it. */
    public static ServiceController<DownloadService> followServiceStart(Application app, ServiceController<DownloadService> running) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertTrue("the app started DownloadService", intent != null
                && DownloadService.class.getName().equals(intent.getComponent().getClassName()));
        ServiceController<DownloadService> controller = running != null ? running
                : Robolectric.buildService(DownloadService.class, intent).create();
        controller.withIntent(intent).startCommand(0, 1);
        return controller;
    }
}
