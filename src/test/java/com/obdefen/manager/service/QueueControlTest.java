/*
 * Drives the download queue through each way it can be started or ended from outside the screens:
 * the service notification's actions, a boot broadcast, the schedule alarm, the queue running out,
 * and a self-restart near the foreground time limit. Tests that download build their app with
 * slowApp, which sends downloads to a temporary folder and has a local HTTP server offer two files
 * of about 200 kB. Under Robolectric a started service does not run on its own. A test first waits
 * until a start request is queued, then passes it to a service controller with followServiceStart.
 * tearDown stops all jobs and closes the server after every test.
 */
package com.obdefen.manager.service;

import static com.obdefen.manager.service.DownloadJobSupport.addLink;
import static com.obdefen.manager.service.DownloadJobSupport.body;
import static com.obdefen.manager.service.DownloadJobSupport.followServiceStart;
import static com.obdefen.manager.service.DownloadJobSupport.freshApp;
import static com.obdefen.manager.service.DownloadJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.util.Date;

import app.download2.AppHelpers;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;
import base.AppBootstrap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** J11: the queue started, stopped and ended from the service notification, on boot, by schedule and when done. */
@RunWith(RobolectricTestRunner.class)
public class QueueControlTest {

    /**
     * Each test gets a new folder that is deleted afterwards, so files downloaded in one test
     * never turn up in another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by slowApp; the restart test never calls it, so tearDown must allow for null.
     */
    private TestSupport.LocalHttpServer server;

    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
        if (server != null) server.close();
    }

    /** The app saving into a folder of its own, with two 200 kB files to fetch at the slowest speed. */
    private Application slowApp() throws Exception {
        Application app = freshApp();
        // commit, not apply, writes the preferences synchronously, so the folder and the speed
        // value 48 are stored before refreshAll runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_DIRS", folder.newFolder("Queue").getPath())
                .putInt("_DOWN_SPEED_3GWF", 48).commit();
        SettingsPref.refreshAll();
        server = new TestSupport.LocalHttpServer();
        // Sizes of 200,000 and 200,001 bytes keep the two bodies different; serve returns the
        // server, so the calls chain.
        server.serve("/q/one.bin", body(200_000), "application/octet-stream")
                .serve("/q/two.bin", body(200_001), "application/octet-stream");
        return app;
    }

    /**
     * Status 0 alone is not enough: the task also needs zero active segments, so a stop counts
     * only once the transfers have ended, not just when the status changed.
     */
    private static boolean idle(DownloadTask task) {
        return task.status == 0 && task.segmentManager.activeSegments() == 0;
    }

    @Test
    public void serviceNotificationStartsAllStopsAllAndExits() throws Exception {
        Application app = slowApp();
        Robolectric.buildActivity(MainActivity.class).setup();
        ServiceController<DownloadService> service = followServiceStart(app, null);
        DownloadTask one = addLink(app, server.url("/q/one.bin"));
        DownloadTask two = addLink(app, server.url("/q/two.bin"));
        // The actions are read once and used by position: index 0 starts all, 1 stops all and 2
        // exits, as the waits after each send show.
        Notification.Action[] actions = shadowOf(service.get()).getLastForegroundNotification().actions;

        // Sending the pending intent only queues a service start, so the test waits for that start
        // to be queued before handing it to the same controller.
        actions[0].actionIntent.send();
        waitFor("Start all to reach the service", 5, () -> shadowOf(app).peekNextStartedService() != null);
        followServiceStart(app, service);
        // Both tasks must have bytes downloaded as well as status 1, which shows they transfer at
        // the same time.
        waitFor("both downloads to run", 10, () -> one.status == 1 && two.status == 1
                && one.segmentManager.downloadedBytes() > 0 && two.segmentManager.downloadedBytes() > 0);

        actions[1].actionIntent.send();
        waitFor("both downloads to stop", 10, () -> idle(one) && idle(two));
        // Fewer than 200,000 bytes on the first file shows the stop came before it could finish.
        assertTrue(one.segmentManager.downloadedBytes() < 200_000);

        actions[2].actionIntent.send();
        waitFor("the service to end itself", 5, () -> shadowOf(service.get()).isStoppedBySelf());
        // Ending the service also leaves the main screen with no selection active.
        assertFalse(MainActivity.isSelectionActive);
    }

    @Test
    public void bootStartsTheServiceWhenAskedAndResumesWhatWasRunning() throws Exception {
        Application app = slowApp();
        DownloadTask running = addLink(app, server.url("/q/one.bin"));
        DownloadTask waiting = addLink(app, server.url("/q/two.bin"));
        // Waits until both tasks have a positive resumeOffset, which the test takes as both rows
        // being in place before it changes any state.
        waitFor("both rows", 5, () -> running.resumeOffset > 0 && waiting.resumeOffset > 0);
        // The ticker saved the running task's line; then the phone was switched off.
        running.status = 1;
        // Only tasks with status 1 are passed in, so the saved lines mark just the first task as
        // running.
        AppHelpers.updateLinkLines(DownloadQuery.getByStatus(1));

        // Boot without auto-start: the app starts no service.
        DownloadQuery.clear();
        // Clearing the in-memory queue and running init again acts as a new process after the
        // reboot, so whatever resumes must come from the saved lines.
        AppBootstrap.init(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the broadcast is delivered before the test checks that no start
        // was queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // The same boot sequence is repeated with SERV_AUTO true, and this time it has to queue a
        // service start.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SERV_AUTO", true).commit();
        DownloadQuery.clear();
        AppBootstrap.init(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        waitFor("the boot start", 5, () -> shadowOf(app).peekNextStartedService() != null);
        followServiceStart(app, null);
        // Looked up again because the earlier objects belong to the queue that was cleared.
        DownloadTask resumed = DownloadQuery.findByUrl(server.url("/q/one.bin"));
        waitFor("the interrupted download to go on", 10, () -> resumed.status == 1);
        // The second file stays at 0, so boot resumes only what was running, not the whole queue.
        assertEquals(0, DownloadQuery.findByUrl(server.url("/q/two.bin")).status);
    }

    @Test
    public void scheduleStartsTheQueueAtItsStartTimeAndStopsAndExitsAtItsStopTime() throws Exception {
        Application app = slowApp();
        // The service is running before any alarm fires, so the schedule acts on a live instance.
        AppUtils.startDownloadService(app);
        ServiceController<DownloadService> service = followServiceStart(app, null);
        DownloadTask one = addLink(app, server.url("/q/one.bin"));
        DownloadTask two = addLink(app, server.url("/q/two.bin"));

        // The start time is set to this minute and the stop time an hour ahead, so only the start
        // matches now.
        fireScheduleAt(app, "SCHD_START", "SCHD_STOP");
        waitFor("the scheduled start", 10, () -> one.status == 1 && two.status == 1);

        // SCHD_EXIT asks the service to end once the scheduled stop has run.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SCHD_EXIT", true).commit();
        fireScheduleAt(app, "SCHD_STOP", "SCHD_START");
        waitFor("the scheduled stop", 10, () -> idle(one) && idle(two));
        // A one-time schedule switches itself off, and the service ends as asked.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("SCHD_FLAG", true));
        waitFor("the service to end itself", 5, () -> shadowOf(service.get()).isStoppedBySelf());
    }

    /** Sets the schedule's time named by now to the current minute (the other a minute away) and fires the alarm. */
    private static void fireScheduleAt(Application app, String now, String other) {
        // The loop repeats the whole set-and-fire step if the clock has moved to a new minute, so
        // when it ends the stored time still equals the current minute.
        String minute;
        do {
            minute = AppUtils.timeFormat.format(new Date());
            // SCHD_FLAG is set to true on every pass because a one-time schedule turns it off
            // after it fires. The other time is 3,600,000 ms, one hour, ahead.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("SCHD_FLAG", true).putString(now, minute)
                    .putString(other, AppUtils.timeFormat.format(new Date(System.currentTimeMillis() + 3_600_000))).commit();
            SettingsPref.refreshAll();
            ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                // Only alarms whose saved intent carries the schedule action are fired; the rest
                // stay pending.
                if ("com.obdefen.manager.ACTION_SERVICE_SCHD".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                    alarms.fireAlarm(alarm);
                }
            }
            // Idles the main looper so the work the alarm started runs before the minute is
            // checked again.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        } while (!minute.equals(AppUtils.timeFormat.format(new Date())));
    }

    @Test
    public void serviceEndsWhenTheQueueIsDoneIfAskedTo() throws Exception {
        Application app = slowApp();
        // DOWN_NEXT5 true is what the test expects to end the service once the queue is done.
        // Speed 961 replaces slowApp's 48 so the single file can finish within the ten-second
        // wait.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("DOWN_NEXT5", true).putInt("_DOWN_SPEED_3GWF", 961).commit();
        AppUtils.startDownloadService(app);
        ServiceController<DownloadService> service = followServiceStart(app, null);
        DownloadTask one = addLink(app, server.url("/q/one.bin"));
        // The launcher shortcut's "start all" reaches the service through the editor.
        Robolectric.buildActivity(DownloadEditor.class, new Intent("com.obdefen.manager.ACTION_START_ALL")).setup();
        waitFor("start all to reach the service", 5, () -> shadowOf(app).peekNextStartedService() != null);
        followServiceStart(app, service);
        // Status 2 marks the download as finished. With nothing left in the queue, the service
        // then has to stop itself.
        waitFor("the download", 10, () -> one.status == 2);
        waitFor("the service to end itself", 5, () -> shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void restartBeforeTheForegroundLimitStopsTheOldInstanceBeforeAskingForTheNewOne() throws Exception {
        // Needs no server or download folder, since only the restart logic runs.
        Application app = freshApp();
        AppUtils.startDownloadService(app);
        ServiceController<DownloadService> service = followServiceStart(app, null);
        // Fifteen minutes before Android's six-hour limit the service restarts itself.
        DownloadService.foregroundStartTime = SystemClock.elapsedRealtime() - 20_700_000L;
        // Called directly instead of through a timer; the test then needs a new start queued and
        // the old instance stopped by itself.
        DownloadService.checkForegroundTimeout(service.get());
        waitFor("the new instance to be asked for", 5, () -> shadowOf(app).peekNextStartedService() != null);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
