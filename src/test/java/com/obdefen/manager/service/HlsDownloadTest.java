/*
 * Builds a short HLS stream with ffmpeg, serves its playlist and segments from a local HTTP
 * server, and hands the playlist to DownloadEditor as the stream quality dialog would, then waits
 * on DownloadService to fetch and merge it. Each test calls appWithStream first, because that
 * method creates the stream, the server and a fresh app saving into a temporary Videos folder. The
 * server field is shared with tearDown, which closes it after stopAll. One test checks a plain
 * merge into show.mp4 and the cache cleanup. The other records the duration of an unpaused
 * download, then pauses a second download from its notification, resumes it, and compares the
 * duration and the per-segment hit counts.
 */
package com.obdefen.manager.service;

import static com.obdefen.manager.service.DownloadJobSupport.followServiceStart;
import static com.obdefen.manager.service.DownloadJobSupport.freshApp;
import static com.obdefen.manager.service.DownloadJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J10: an HLS stream (m3u8 with TS segments) downloaded by FFmpeg into parts and merged into one mp4. */
@RunWith(RobolectricTestRunner.class)
public class HlsDownloadTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File dir;
    /**
     * Set only by appWithStream, so it stays null when a test fails before the stream exists; the
     * null check in tearDown covers that.
     */
    private TestSupport.LocalHttpServer server;

    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
        if (server != null) server.close();
    }

    /**
     * Runs an external tool with stderr merged into stdout, gathers all of its output, requires it
     * to end within 30 seconds and returns the trimmed text; ffmpeg's output is ignored, while
     * ffprobe's is parsed as a number.
     */
    private static String run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained before waiting, so a process that prints a lot cannot fill its
        // pipe and stall until the 30-second limit.
        process.getInputStream().transferTo(out);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return out.toString(StandardCharsets.UTF_8).trim();
    }

    /** A stream in 1 s TS segments, made by ffmpeg from the given lavfi source and served as /hls/index.m3u8. */
    private Application appWithStream(String source, String... encoding) throws Exception {
        File hls = folder.newFolder("hls");
        // With the rate=10 sources used here, -g 10 puts a keyframe every 10 frames, that is every
        // second, which lets -hls_time 1 cut one-second segments.
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("/usr/bin/ffmpeg", "-hide_banner",
                "-loglevel", "error", "-f", "lavfi", "-i", source, "-c:v", "libx264", "-g", "10"));
        // Extra encoder options go after the codec choice and before the HLS muxer options, as the
        // constant-bitrate settings of the pause test do.
        command.addAll(java.util.List.of(encoding));
        // A list size of 0 and the vod type keep every segment in the playlist. Segments are named
        // seg0.ts, seg1.ts and so on, which the pause test checks by name.
        command.addAll(java.util.List.of("-f", "hls", "-hls_time", "1", "-hls_list_size", "0", "-hls_playlist_type", "vod",
                "-hls_segment_filename", new File(hls, "seg%d.ts").getPath(), new File(hls, "index.m3u8").getPath()));
        run(command.toArray(new String[0]));
        server = new TestSupport.LocalHttpServer();
        // Each file ffmpeg wrote is served under /hls/, so the playlist's relative segment names
        // resolve against /hls/index.m3u8.
        for (File f : hls.listFiles()) {
            server.serve("/hls/" + f.getName(), Files.readAllBytes(f.toPath()),
                    f.getName().endsWith(".ts") ? "video/mp2t" : "application/vnd.apple.mpegurl");
        }
        dir = folder.newFolder("Videos");
        Application app = freshApp();
        // commit writes synchronously, so the refreshAll that follows reads the new download
        // folder.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_DIRS", dir.getPath()).commit();
        SettingsPref.refreshAll();
        return app;
    }

    /**
     * ffprobe prints only the container duration as a bare number, with no section wrapper and no
     * key, so it parses directly as seconds.
     */
    private static double seconds(File video) throws Exception {
        return Double.parseDouble(run("/usr/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "default=nw=1:nk=1", video.getPath()));
    }

    private static Intent handOff(Application app, String url) {
        // What the stream quality dialog sends for the chosen stream.
        return new Intent(app, DownloadEditor.class).setAction(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, url)
                .putExtra("com.android.extra.filename", "show.m3u8").putExtra("com.android.extra.is_hls", true)
                .putExtra("com.android.extra.hls_referer", "").putExtra("com.android.extra.hls_cookies", "")
                .putExtra("com.android.extra.hls_duration", 3000L);
    }

    @Test
    public void streamHandedToTheEditorIsDownloadedAndMergedIntoOneVideo() throws Exception {
        // A 3 s source at 10 frames a second gives about three one-second segments.
        Application app = appWithStream("testsrc=duration=3:size=64x48:rate=10");
        AppUtils.startDownloadService(app);
        followServiceStart(app, null);
        DownloadEditor editor = Robolectric.buildActivity(DownloadEditor.class, handOff(app, server.url("/hls/index.m3u8"))).setup().get();
        // Unlike a plain shared link, the HLS hand-off enables the download button without waiting
        // for an information request.
        assertTrue(DownloadEditor.loadButton.isEnabled());
        editor.findViewById(R.id.edit_load).performClick();
        DownloadTask task = DownloadQuery.findByUrl(server.url("/hls/index.m3u8"));
        assertTrue(task.isHls);

        waitFor("the stream to be merged", 60, () -> task.status == 2 || task.status == 4);
        // The remark is the assertion message, so a failed task shows its reason; status 2 is
        // finished and 4 is an error.
        assertEquals(task.remark, 2, task.status);
        File video = new File(task.filePath);
        // The name comes from the filename extra show.m3u8, with the merged container's extension.
        assertEquals(new File(dir, "show.mp4"), video);
        assertEquals(3.0, seconds(video), 0.3);
        // The parts are gone from the cache once merged.
        assertEquals(0, app.getCacheDir().list((d, name) -> name.startsWith("hls_" + task.taskId + "_part_")).length);
    }

    @Test
    public void pausedStreamResumesFromItsBoundaryThroughTheLocalPlaylist() throws Exception {
        // 8 s at 2 Mbit/s, so that FFmpeg writes its part while the stream still comes in.
        Application app = appWithStream("testsrc=duration=8:size=320x240:rate=10",
                "-x264-params", "nal-hrd=cbr", "-b:v", "2M", "-minrate", "2M", "-maxrate", "2M", "-bufsize", "2M");
        AppUtils.startDownloadService(app);
        ServiceController<DownloadService> service = followServiceStart(app, null);
        // This first, unpaused run gives the reference duration that the resumed download must
        // match.
        DownloadTask whole = download(app, service);
        waitFor("the unpaused stream to be merged", 60, () -> whole.status == 2 || whole.status == 4);
        double unpaused = seconds(new File(whole.filePath));
        // Clearing the queue and the hit counts lets the second download be found by the same URL
        // and its segments be counted from zero.
        DownloadQuery.clear();
        server.hits.clear();

        server.delayMillis = 1000;
        DownloadTask task = download(app, service);
        // Waiting for seg5 to be requested places the pause after several segments have arrived
        // and before the last, seg7.
        waitFor("five segments", 20, () -> server.hits.containsKey("/hls/seg5.ts"));
        // Pause, from the download's notification.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(nm).getNotification(task.taskId).actions[0].actionIntent.send();
        // Paused means the task is back at status 0, with retryAttempt at 1.
        waitFor("the pause", 20, () -> task.retryAttempt == 1 && task.status == 0);
        assertTrue("a part was kept", task.downloadedBytes > 0);

        service.withIntent(new Intent().putExtra("pos", DownloadQuery.indexOfItem(task))).startCommand(0, 3);
        waitFor("the stream to be merged", 60, () -> task.status == 2 || task.status == 4);
        assertEquals(task.remark, 2, task.status);
        // The 0.1 s tolerance is tighter than in the first test: resuming at a segment boundary
        // must neither lose nor repeat footage.
        assertEquals(unpaused, seconds(new File(task.filePath)), 0.1);
        // The kept segments were not fetched again; the rest came through the playlist the app served on 127.0.0.1.
        assertEquals(1, server.hits.get("/hls/seg0.ts").get());
        assertEquals(1, server.hits.get("/hls/seg7.ts").get());
    }

    /** Adds the stream in the editor, as the quality dialog hands it over, and has the service start it. */
    private DownloadTask download(Application app, ServiceController<DownloadService> service) {
        Robolectric.buildActivity(DownloadEditor.class, handOff(app, server.url("/hls/index.m3u8"))).setup();
        DownloadEditor.createdInstance.findViewById(R.id.edit_adds).performClick();
        DownloadTask task = DownloadQuery.findByUrl(server.url("/hls/index.m3u8"));
        // Start ID 3 and the queue position are what a tap on an idle Queue row sends.
        service.withIntent(new Intent().putExtra("pos", DownloadQuery.indexOfItem(task))).startCommand(0, 3);
        return task;
    }

}
