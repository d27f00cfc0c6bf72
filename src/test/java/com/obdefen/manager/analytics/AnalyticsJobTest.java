package com.obdefen.manager.analytics;

import static com.obdefen.manager.service.DownloadJobSupport.addLink;
import static com.obdefen.manager.service.DownloadJobSupport.followServiceStart;
import static com.obdefen.manager.service.DownloadJobSupport.freshApp;
import static com.obdefen.manager.service.DownloadJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;

import androidx.startup.InitializationProvider;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.obdefen.manager.service.DownloadJobSupport;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.telemetry.db.TelemetryDatabase;
import com.obdefen.manager.testing.TestSupport;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.android.controller.ServiceController;

import app.analytics.AnalyticsLogger;
import app.analytics.DialogHolder;
import app.analytics.TelemetryEvents;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;
import app.util.DownloadAnalytics;

/** J28: the app's events reach Firebase Analytics (stand-in) and the Room telemetry queue (pending_events), which is uploaded. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
    }

    /**
     * The queued events, oldest first, as their JSON payloads, once the queue's thread is done. The database
     * singleton, like the process, outlives one test's application: events of earlier tests may come first.
     */
    private static List<JSONObject> queued(Application app) throws Exception {
        TelemetryEvents.INSTANCE.getExecutor().submit(() -> { }).get();
        List<JSONObject> events = new ArrayList<>();
        try (Cursor c = TelemetryDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT event_type, payload_json FROM pending_events ORDER BY created_at, rowid")) {
            while (c.moveToNext()) {
                JSONObject payload = new JSONObject(c.getString(1));
                assertEquals(c.getString(0), payload.getString("event_type"));
                events.add(payload);
            }
        }
        return events;
    }

    /** The upload attempts of the queued events of a type, oldest first. */
    private static List<Integer> attempts(Application app, String type) {
        List<Integer> attempts = new ArrayList<>();
        try (Cursor c = TelemetryDatabase.getInstance(app).getOpenHelper().getReadableDatabase()
                .query("SELECT attempts FROM pending_events WHERE event_type = ? ORDER BY id", new Object[] {type})) {
            while (c.moveToNext()) attempts.add(c.getInt(0));
        }
        return attempts;
    }

    private static JSONObject last(List<JSONObject> events, String type) throws Exception {
        for (int i = events.size() - 1; i >= 0; i--) if (events.get(i).getString("event_type").equals(type)) return events.get(i);
        throw new AssertionError("no " + type + " event in " + events);
    }

    private static Bundle firebase(String type, String url) {
        List<Pair<String, Bundle>> logged = FirebaseAnalytics.getInstance(null).getLoggedEvents();
        for (int i = logged.size() - 1; i >= 0; i--) {
            if (logged.get(i).first.equals(type) && url.equals(logged.get(i).second.getString("file_url"))) return logged.get(i).second;
        }
        throw new AssertionError("no " + type + " for " + url + " in Firebase");
    }

    @Test
    public void startAndADownloadAreLoggedToFirebaseAndTheTelemetryQueue() throws Exception {
        Application app = freshApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_DIRS", folder.newFolder("d").getPath()).commit();
        SettingsPref.refreshAll();
        String installId = DialogHolder.getInstallId(app);
        // App.onCreate logged the app's start.
        JSONObject open = last(queued(app), "app_open");
        assertEquals(installId, open.getString("install_id"));
        assertEquals(0, open.getJSONObject("properties").length());

        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            String url = server.url("/files/report.pdf");
            server.serve("/files/report.pdf", new byte[4096], "application/pdf");
            AppUtils.startDownloadService(app);
            ServiceController<DownloadService> service = followServiceStart(app, null);
            DownloadTask task = addLink(app, url);
            // What a tap on the idle row in Queue sends.
            service.withIntent(new Intent().putExtra("pos", DownloadQuery.indexOfItem(task))).startCommand(0, 3);
            waitFor("the download to finish", 20, () -> task.status == 2);
            waitFor("its analytics", 5, () -> {
                try {
                    firebase("download_complete", url);
                    return true;
                } catch (AssertionError e) {
                    return false;
                }
            });

            assertEquals(".pdf", firebase("download_start", url).getString("file_type"));
            assertEquals("127.0.0.1", firebase("download_complete", url).getString("domain"));
            List<JSONObject> events = queued(app);
            assertEquals(url, last(events, "link_added").getJSONObject("properties").getString("file_url"));
            JSONObject done = last(events, "download_complete").getJSONObject("properties");
            assertEquals(installId + ":" + task.taskId, done.getString("download_id"));
            assertEquals(installId + ":" + task.taskId, last(events, "download_start").getJSONObject("properties").getString("download_id"));
            assertEquals(4096, done.getLong("final_size"));
            assertFalse(done.getBoolean("is_hls"));
        }
    }

    @Test
    // WorkManager's clock (System.currentTimeMillis) follows the looper's, so its backoffs pass as the test idles.
    @Config(instrumentedPackages = "androidx.work")
    public void queuedEventsAreUploadedWhenTheServerTakesThem() throws Exception {
        Application app = TestSupport.playInstalledApp();
        // The host as a device online: a validated network, the app in its own process (Android names it after the
        // package), and the manifest's provider that initialises WorkManager created (Android does that as the
        // process starts, Robolectric leaves it to the test).
        ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), validated);
        app.getApplicationInfo().processName = app.getPackageName();
        Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
        // A queued event schedules the upload; telemetry.url is a closed port here: the attempts count up as
        // WorkManager retries, and the rows stay.
        AnalyticsLogger.logEvent("J28-down", null);
        // (The oldest row, the app's first start, is in every batch.)
        waitFor("a failed upload", 20, () -> attempts(app, "app_open").get(0) >= 1);
        // The retry comes after a 30 s backoff.
        ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
        waitFor("its retry", 20, () -> attempts(app, "app_open").get(0) >= 2);
        assertEquals(1, attempts(app, "J28-down").size());
        String closed = System.getProperty("telemetry.url");
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/events", new byte[0], "application/json");
            System.setProperty("telemetry.url", server.url("/events"));
            AnalyticsLogger.logEvent("J28-upload", new JSONObject().put("n", 1));
            // The next try, after 60 s, delivers every queued payload, as one JSON array, and empties the table.
            ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
            waitFor("the upload", 20, () -> attempts(app, "J28-down").isEmpty() && attempts(app, "J28-upload").isEmpty());
            List<String> types = new ArrayList<>();
            for (String body : server.posted) {
                JSONArray batch = new JSONArray(body);
                for (int i = 0; i < batch.length(); i++) types.add(batch.getJSONObject(i).getString("event_type"));
            }
            assertTrue(types.toString(), types.containsAll(List.of("app_open", "J28-down", "J28-upload")));
            assertTrue(queued(app).isEmpty());
        } finally {
            System.setProperty("telemetry.url", closed);
        }
    }

    @Test
    public void failureReasonsPlayerErrorDedupAndOversizedEventsAreHandled() throws Exception {
        Application app = TestSupport.playInstalledApp();
        String url = "http://files.example/x.bin";
        // The failure's reason: the HTTP status first, then the exception's kind, then words of its message.
        DownloadAnalytics.logDownloadFailed(app, url, 7, null, null, 404, false, "x.bin", 10, 100);
        assertEquals("File not found (404) - The requested file does not exist", firebase("download_failed", url).getString("failure_reason"));
        DownloadAnalytics.logDownloadFailed(app, url, 7, null, new UnknownHostException(), 0, false, "x.bin", 0, 100);
        assertTrue(firebase("download_failed", url).getString("failure_reason").startsWith("DNS resolution failed"));
        DownloadAnalytics.logDownloadFailed(app, url, 7, "write failed: No space left on device", null, 0, false, "x.bin", 0, 100);
        assertTrue(firebase("download_failed", url).getString("failure_reason").startsWith("Disk full"));
        JSONObject failed = last(queued(app), "download_failed").getJSONObject("properties");
        assertEquals("write failed: No space left on device", failed.getString("failure_message"));
        assertEquals("none", failed.getString("error_class"));
        assertEquals(7, failed.getInt("note"));

        // A player error is logged once per code and terminal flag within a session; a new session starts over.
        DownloadAnalytics.logPlayerError("J28-s1", "IOException", 2001, "net", 5, true, false, false, 0, url);
        DownloadAnalytics.logPlayerError("J28-s1", "IOException", 2001, "net", 9, true, false, false, 1, url);
        DownloadAnalytics.logPlayerError("J28-s1", "IOException", 2001, "net", 9, true, false, true, 2, url);
        DownloadAnalytics.logPlayerError("J28-s2", "IOException", 2001, "net", 1, true, false, false, 0, url);
        // An event whose JSON passes 32768 characters is dropped.
        AnalyticsLogger.logEvent("J28-huge", new JSONObject().put("blob", new String(new char[40_000]).replace('\0', 'x')));
        List<String> sessions = new ArrayList<>();
        for (JSONObject e : queued(app)) {
            assertFalse(e.getString("event_type").equals("J28-huge"));
            String session = e.getJSONObject("properties").optString("player_session_id");
            if (session.startsWith("J28-")) sessions.add(session + "/" + e.getJSONObject("properties").getBoolean("terminal"));
        }
        assertEquals(List.of("J28-s1/false", "J28-s1/true", "J28-s2/false"), sessions);
    }
}
