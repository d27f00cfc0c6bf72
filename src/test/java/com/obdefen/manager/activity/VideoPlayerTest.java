/*
 * Robolectric tests open VideoPlayerActivity the ways the app does: a tdmvideo: view link, a
 * finished download's document, a file path extra, and a stream URL with title, referer and
 * cookies. They check playback, the on-screen controls, saved positions, the MediaPlayer fallback
 * and the error and retry paths. Media files are made by PlayerMedia.make from ffmpeg arguments,
 * and streams come from a local HTTP server whose hit counts show retries. Playback runs
 * asynchronously, so most checks poll with PlayerMedia.waitFor under a timeout in seconds, and
 * timed behaviour is stepped forward with ShadowLooper.
 */
package com.obdefen.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.decoder.ffmpeg.FfmpegVideoRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.RendererCapabilities;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.player.VerticalSlider;
import com.obdefen.manager.testing.PlayerMedia;
import com.obdefen.manager.testing.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.action2.VideoGestureListener;
import app.action2.VideoPlayerCallbacks;
import app.action2.VideoPlayerListener;
import app.download2.DownloadTask;
import app.util.AppUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** J21: the video player, opened by a tdmvideo: link, a finished download, the file sheet or the browser. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    /**
     * Set anew before each test by setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestSupport.playInstalledApp();
        // Granted up front so local videos open without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
    }

    /** A 64x48 MPEG-4 video with AAC sound, SECONDS long. */
    private static File clip(String name, int seconds) throws Exception {
        // A 64x48 lavfi test picture at 5 frames per second and a 440 Hz sine at 8000 Hz, cut to
        // the given seconds, with MPEG-4 video keyed every 50 frames (10 s at 5 fps) and AAC sound
        // at 8 kbit/s.
        return PlayerMedia.make(name, "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5", "-f", "lavfi", "-i",
                "sine=frequency=440:sample_rate=8000", "-t", String.valueOf(seconds), "-c:v", "mpeg4", "-g", "50",
                "-c:a", "aac", "-b:a", "8k", "-shortest");
    }

    private static VideoPlayerActivity open(Intent intent) {
        // setup() runs create, start and resume, so the player has begun loading when this
        // returns.
        return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
    }

    private static boolean playing(VideoPlayerActivity a) {
        // Counts only a player that is both ready and actually playing; the null check covers the
        // time before the player is built.
        return a.exoPlayer != null && a.exoPlayer.getPlaybackState() == Player.STATE_READY && a.exoPlayer.isPlaying();
    }

    private Intent file(File f) {
        // As the file sheet opens a downloaded video.
        return new Intent(app, VideoPlayerActivity.class).putExtra("video_path", f.getPath()).putExtra("video_title", f.getName());
    }

    @Test
    public void tdmvideoLinkPlaysTheStream() throws Exception {
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            // A 12 s clip, so the duration check below expects about 12000 ms.
            server.serve("/clip.mp4", Files.readAllBytes(clip("clip.mp4", 12).toPath()), "video/mp4");
            // The stream URL is encoded as a query parameter so its own colon and slashes survive;
            // the title parameter becomes the on-screen title.
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("tdmvideo://play?url=" + Uri.encode(server.url("/clip.mp4")) + "&title=Clip"));
            // Resolving through the package manager checks that the manifest routes the tdmvideo
            // scheme to the player.
            ResolveInfo target = app.getPackageManager().resolveActivity(view, PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(VideoPlayerActivity.class.getName(), target.activityInfo.name);
            VideoPlayerActivity a = open(view.setClassName(app, target.activityInfo.name));
            assertTrue(PlayerMedia.waitFor(() -> playing(a), 15));
            assertEquals("Clip", ((TextView) a.findViewById(R.id.txt_title)).getText().toString());
            // A 300 ms tolerance allows for the container's rounding of the duration.
            assertEquals(12000, a.exoPlayer.getDuration(), 300);

            a.findViewById(R.id.btn_play_pause).performClick();
            assertFalse(a.exoPlayer.getPlayWhenReady());
            // The position is taken after pausing, so forward gives at+10000 and rewind returns
            // exactly to at.
            long at = a.exoPlayer.getCurrentPosition();
            a.findViewById(R.id.btn_forward).performClick();
            assertEquals(at + 10000, a.exoPlayer.getCurrentPosition());
            a.findViewById(R.id.btn_rewind).performClick();
            assertEquals(at, a.exoPlayer.getCurrentPosition());
            a.findViewById(R.id.btn_play_pause).performClick();
            assertTrue(PlayerMedia.waitFor(() -> playing(a), 5));
        }
    }

    @Test
    public void finishedDownloadPlaysAndTheControlsWork() throws Exception {
        AppUtils.appContext = app; // as the download service's start leaves it
        // A document URI makes the started intent carry is_saf_uri=true; that intent is read back
        // instead of being launched.
        new DownloadTask().playVideo(PlayerMedia.document(clip("movie.mp4", 12)), "movie.mp4");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("is_saf_uri", false));
        VideoPlayerActivity a = open(intent);
        assertTrue(PlayerMedia.waitFor(() -> playing(a), 15));
        // No MediaCodec decoder under Robolectric and no FFmpeg library: the video track is found but not
        // decodable, and the player plays on the clock.
        Tracks.Group video = a.exoPlayer.getCurrentTracks().getGroups().stream()
                .filter(g -> g.getType() == C.TRACK_TYPE_VIDEO).findFirst().get();
        // The video track is present but not supported, so playing() being true shows playback
        // does not need a video decoder.
        assertFalse(video.isSupported());

        // The screenshot pauses, captures after 150 ms (no frame on this host) and plays on.
        a.findViewById(R.id.btn_screenshot).performClick();
        assertFalse(a.exoPlayer.getPlayWhenReady());
        // The wait ends once hideOverlayRunnable has been cleared and playback has resumed.
        assertTrue(PlayerMedia.waitFor(() -> a.hideOverlayRunnable == null && a.exoPlayer.getPlayWhenReady(), 5));

        a.findViewById(R.id.btn_lock).performClick();
        assertTrue(a.controlsLocked);
        // Locking hides the controls and confirms with a toast; unlock restores them.
        assertEquals(app.getString(R.string.screen_locked), ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.btn_unlock).performClick();
        assertFalse(a.controlsLocked);

        a.findViewById(R.id.btn_speed).performClick();
        ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.option_container)).getChildAt(7).performClick();
        assertEquals(2f, a.exoPlayer.getPlaybackParameters().speed, 0f);

        ((VerticalSlider) a.findViewById(R.id.brightness_slider)).updateValue(30, true);
        // A value of 30 becomes 0.3, so the slider is read as a percent of full brightness; 100 on
        // the volume slider sets maxVolume.
        assertEquals(0.3f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        ((VerticalSlider) a.findViewById(R.id.volume_slider)).updateValue(100, true);
        assertEquals(a.maxVolume, a.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));
        a.findViewById(R.id.btn_mute).performClick();
        // Mute sets the music stream to 0.
        assertEquals(0, a.audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC));

        // Gestures as the detector reports them: a double tap on the right third seeks 10 s on, a swipe up
        // on the left half raises the brightness.
        VideoGestureListener gestures = new VideoGestureListener(a);
        // Width is used to place touches at 90% (right third) and 20% (left half) of the view.
        int w = a.playerView.getWidth();
        long at = a.exoPlayer.getCurrentPosition();
        gestures.onDoubleTap(touch(w * 0.9f, 100));
        // Allows 50 ms because playback keeps moving between reading the position and the seek.
        assertEquals(at + 10000, a.exoPlayer.getCurrentPosition(), 50);
        MotionEvent down = touch(w * 0.2f, 300);
        // onDown comes first so the listener has a starting point; the scroll from y=300 to y=200
        // is an upward move of 100 pixels.
        gestures.onDown(down);
        gestures.onScroll(down, touch(w * 0.2f, 200), 0, 100);
        assertTrue(a.getWindow().getAttributes().screenBrightness > 0.3f);

        a.findViewById(R.id.btn_rotate).performClick();
        // Each click toggles the requested orientation between portrait and landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
        a.findViewById(R.id.btn_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());

        a.findViewById(R.id.btn_pip).performClick();
        // Without the picture-in-picture feature the button only shows a toast; once the feature
        // is declared, the same click enters the mode.
        assertEquals(app.getString(R.string.pip_not_supported), ShadowToast.getTextOfLatestToast());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        a.findViewById(R.id.btn_pip).performClick();
        assertTrue(a.isInPictureInPictureMode());

        // The settings dialog switches swipes for the two sliders, and keeps the choice.
        a.findViewById(R.id.btn_settings).performClick();
        // Picking sliders shows the slider panel and stores "sliders" under control_mode in
        // player_settings.
        ShadowDialog.getLatestDialog().findViewById(R.id.option_control_sliders).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.slider_panel).getVisibility());
        assertEquals("sliders", app.getSharedPreferences("player_settings", 0).getString("control_mode", null));

        // The player has the FFmpeg renderer right after the platform video renderer; without its native
        // library it declines every format.
        assertEquals(C.TRACK_TYPE_VIDEO, a.exoPlayer.getRendererType(0));
        // Renderer 0 is the video renderer and index 1 holds the FFmpeg one.
        Renderer ffmpeg = a.exoPlayer.getRenderer(1);
        assertTrue(ffmpeg instanceof FfmpegVideoRenderer);
        // Even H.265 gets FORMAT_UNSUPPORTED_TYPE, as the native library is not loaded.
        assertEquals(C.FORMAT_UNSUPPORTED_TYPE, RendererCapabilities.getFormatSupport(
                ((FfmpegVideoRenderer) ffmpeg).supportsFormat(new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H265).build())));
    }

    private static MotionEvent touch(float x, float y) {
        // Every point uses the same time and ACTION_MOVE; the tests vary only x and y.
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0);
    }

    @Test
    public void savedPositionIsOfferedAgain() throws Exception {
        File f = clip("saved.mp4", 12);
        // Positions are keyed by the file path; the saved length of 12000 matches the 12 s clip,
        // so 6000 is offered.
        app.getSharedPreferences("video_positions", 0).edit().putLong("pos_" + f.getPath(), 6000)
                .putLong("dur_pos_" + f.getPath(), 12000).apply();
        VideoPlayerActivity a = open(file(f));
        assertTrue(PlayerMedia.waitFor(() -> a.dialog != null && a.dialog.isShowing(), 15));
        // The player is held paused while the resume offer is open.
        assertFalse(a.exoPlayer.getPlayWhenReady());
        // 6000 ms is shown as 00:06 in the title.
        assertEquals(app.getString(R.string.resume_playback_title, "00:06"),
                ((TextView) a.dialog.findViewById(R.id.dialog_title)).getText().toString());
        ((LinearLayout) a.dialog.findViewById(R.id.option_container)).getChildAt(0).performClick();
        assertEquals(6000, a.exoPlayer.getCurrentPosition());
        assertTrue(PlayerMedia.waitFor(() -> playing(a), 5));

        // Left alone, the offer counts down 20 s and starts over from the beginning, forgetting the position.
        VideoPlayerActivity b = open(file(f));
        assertTrue(PlayerMedia.waitFor(() -> b.dialog != null && b.dialog.isShowing(), 15));
        LinearLayout options = b.dialog.findViewById(R.id.option_container);
        // After one second of looper time, the third option's countdown text reads 18.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.resume_playback_auto_restart, 18), ((TextView) options.getChildAt(2)).getText().toString());
        // Twenty more seconds run past the countdown: the dialog is closed, playback starts and
        // the saved position is removed.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertNull(b.dialog);
        assertTrue(b.exoPlayer.getPlayWhenReady());
        assertFalse(app.getSharedPreferences("video_positions", 0).contains("pos_" + f.getPath()));

        // A position saved for media of another length is dropped.
        app.getSharedPreferences("video_positions", 0).edit().putLong("pos_" + f.getPath(), 6000)
                .putLong("dur_pos_" + f.getPath(), 60000).apply();
        // The saved length of 60000 does not match the 12 s clip, so no offer appears and playback
        // starts directly.
        VideoPlayerActivity c = open(file(f));
        assertTrue(PlayerMedia.waitFor(() -> playing(c), 15));
        assertNull(c.dialog);
    }

    @Test
    public void unparsableLocalFileFallsBackToMediaPlayer() throws Exception {
        File bad = new File(app.getCacheDir(), "broken.mp4");
        // Text bytes that no container parser accepts, so ExoPlayer fails to parse the file.
        Files.write(bad.toPath(), "this is no container ExoPlayer knows".getBytes(StandardCharsets.UTF_8));
        // ShadowMediaPlayer plays only sources it has media info for; this one lasts 4000 ms and
        // prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(bad)), new ShadowMediaPlayer.MediaInfo(4000, 0));
        VideoPlayerActivity a = open(file(bad));
        assertTrue(PlayerMedia.waitFor(() -> a.fallbackMode, 15));
        assertNull(a.exoPlayer);
        // On fallback this field holds the ExoPlayer error code that caused it, here the
        // unsupported-container parse error.
        assertEquals(androidx.media3.common.PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED, a.lastSeekDirection);
        assertEquals(View.GONE, a.playerView.getVisibility());
        assertEquals(View.VISIBLE, a.textureView.getVisibility());
        // The TextureView's surface arrives as the view system hands it over.
        a.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 64, 48);
        assertTrue(PlayerMedia.waitFor(() -> a.isPlayingSafely(), 5));
        // The fallback's 4000 ms duration is shown as 00:04.
        assertEquals("00:04", a.durationText.getText().toString());
        a.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(a.mediaPlayer.isPlaying());
        a.findViewById(R.id.btn_forward).performClick();
        ShadowLooper.idleMainLooper();
        // A 10 s jump on a 4 s file ends at the 4000 ms end, within 100 ms.
        assertEquals(4000, a.getSafePosition(), 100);
        // The fallback player failing too ends on the error overlay.
        shadowOf(a.mediaPlayer).invokeErrorListener(1, 0);
        // The failed fallback player is released and set to null before the error overlay is
        // shown.
        assertNull(a.mediaPlayer);
        assertEquals(View.VISIBLE, a.findViewById(R.id.error_overlay).getVisibility());
        assertEquals(app.getString(R.string.stream_error_retry), ((TextView) a.findViewById(R.id.txt_error)).getText().toString());

        // A file that is gone is reported as such, with no fallback.
        VideoPlayerActivity gone = open(file(new File(app.getCacheDir(), "gone.mp4")));
        assertTrue(PlayerMedia.waitFor(() -> gone.findViewById(R.id.error_overlay).getVisibility() == View.VISIBLE, 15));
        // A missing file goes straight to its own message and never switches to fallback.
        assertFalse(gone.fallbackMode);
        assertEquals(app.getString(R.string.local_file_missing), ((TextView) gone.findViewById(R.id.txt_error)).getText().toString());
    }

    @Test
    public void streamErrorsAreRetriedThenShownAndRetryRecovers() throws Exception {
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            // Nothing is served at this path yet, so every request fails.
            VideoPlayerActivity a = open(new Intent(app, VideoPlayerActivity.class).putExtra("video_url", server.url("/later.mp4")));
            assertTrue(PlayerMedia.waitFor(() -> a.exoPlayer != null, 10));
            Object first = a.exoPlayer;
            View overlay = a.findViewById(R.id.error_overlay);
            // The 40 s limit leaves room for all retries to run before the overlay stays up.
            assertTrue(PlayerMedia.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 40));
            // Five retries: three prepares, a new player, a prepare; then the error stays.
            assertEquals(5, a.retryCount);
            // A new player instance shows that one of the retries rebuilt the player.
            assertNotSame(first, a.exoPlayer);
            // At least six requests: the first load plus five retries.
            assertTrue(server.hits.get("/later.mp4").get() >= 6);

            server.serve("/later.mp4", Files.readAllBytes(clip("later.mp4", 1).toPath()), "video/mp4");
            a.findViewById(R.id.btn_retry).performClick();
            // Retry hides the overlay at once and resets retryCount, so the now-served file plays
            // from a fresh count.
            assertEquals(View.GONE, overlay.getVisibility());
            assertTrue(PlayerMedia.waitFor(() -> a.exoPlayer.getPlaybackState() == Player.STATE_READY, 15));
            assertEquals(0, a.retryCount);
        }
    }

    @Test
    public void liveStreamEndingIsRetriedAndStallsAreWatched() throws Exception {
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/live.mp4", Files.readAllBytes(clip("live.mp4", 12).toPath()), "video/mp4");
            ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class,
                    new Intent(app, VideoPlayerActivity.class).putExtra("video_url", server.url("/live.mp4"))).setup();
            VideoPlayerActivity a = player.get();
            assertTrue(PlayerMedia.waitFor(() -> playing(a), 15));
            // The download button stays visible until the live check answers.
            assertEquals(View.VISIBLE, a.findViewById(R.id.btn_download).getVisibility());
            // The live check answers: a live stream offers no download.
            new VideoPlayerCallbacks(a, 0).onComplete(true);
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, a.findViewById(R.id.btn_download).getVisibility());

            // The player's events as ExoPlayer reports them for a live stream.
            VideoPlayerListener events = new VideoPlayerListener(a);
            events.onPlaybackStateChanged(Player.STATE_READY);
            // Kept so the same runnable can be looked for after destroy.
            Runnable monitor = a.liveStallMonitor;
            assertTrue(a.liveStallHandler.hasCallbacks(monitor));
            // After 1.2 s of looper time the monitor is still scheduled.
            ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
            assertTrue(a.liveStallHandler.hasCallbacks(monitor));

            // Clears the log so only this retry's message can match.
            ShadowLog.clear();
            events.onPlaybackStateChanged(Player.STATE_ENDED);
            assertEquals(1, a.retryCount);
            // Two seconds let the delayed prepare run and log attempt 1.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            assertTrue(ShadowLog.getLogsForTag("VideoPlayerActivity").stream()
                    .anyMatch(l -> l.msg.equals("Live ENDED retry: player.prepare() attempt 1")));
            // With the count at zero, five ENDED events are retried quietly and the sixth shows
            // the error, so the limit is five retries.
            a.retryCount = 0;
            for (int i = 0; i < 5; i++) events.onPlaybackStateChanged(Player.STATE_ENDED);
            assertEquals(View.GONE, a.findViewById(R.id.error_overlay).getVisibility());
            events.onPlaybackStateChanged(Player.STATE_ENDED);
            assertEquals(View.VISIBLE, a.findViewById(R.id.error_overlay).getVisibility());
            assertEquals(app.getString(R.string.stream_error_retry), ((TextView) a.findViewById(R.id.txt_error)).getText().toString());

            // Closing the player ends the monitor.
            player.pause().stop().destroy();
            // Destroy clears the monitor field and removes its pending callback from the handler.
            assertNull(a.liveStallMonitor);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertFalse(a.liveStallHandler.hasCallbacks(monitor));
        }
    }

    @Test
    public void hlsMasterPlaylistOffersQualitiesAndTheirDownload() throws Exception {
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            byte[] clip = Files.readAllBytes(clip("variant.mp4", 1).toPath());
            // Two variants: hi.mp4 is relative and /show/lo.mp4 is host-relative; both resolve
            // against the master URL, as the asserted URLs show.
            server.serve("/show/master.m3u8", ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhi.mp4\n"
                    + "#EXT-X-STREAM-INF:BANDWIDTH=500000,RESOLUTION=640x360\n/show/lo.mp4\n").getBytes(StandardCharsets.UTF_8),
                    "application/vnd.apple.mpegurl");
            server.serve("/show/hi.mp4", clip, "video/mp4").serve("/show/lo.mp4", clip, "video/mp4");
            // As the browser hands a detected stream to the player.
            VideoPlayerActivity a = open(new Intent(app, VideoPlayerActivity.class)
                    .putExtra("video_url", server.url("/show/master.m3u8")).putExtra("video_title", "Show")
                    .putExtra("referer", "https://site.test/").putExtra("cookies", "k=v"));
            View quality = a.findViewById(R.id.btn_quality);
            assertTrue(PlayerMedia.waitFor(() -> quality.getVisibility() == View.VISIBLE, 15));
            // Variants keep playlist order, and 1280x720 is labelled 720p.
            assertEquals("720p", a.qualityOptions.get(0).quality);
            assertEquals(server.url("/show/hi.mp4"), a.qualityOptions.get(0).url);
            assertEquals(server.url("/show/lo.mp4"), a.qualityOptions.get(1).url);
            // HLS itself does not play on its stand-in: the master playlist ends on the player's source error.
            View overlay = a.findViewById(R.id.error_overlay);
            assertTrue(PlayerMedia.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 15));
            // The master playlist itself ends on a source error, while its variants can still be
            // picked.
            assertEquals("Source error", ((TextView) a.findViewById(R.id.txt_error)).getText().toString());
            assertEquals(View.VISIBLE, a.findViewById(R.id.btn_retry).getVisibility());

            quality.performClick();
            LinearLayout options = ShadowDialog.getLatestDialog().findViewById(R.id.option_container);
            // The check mark marks Auto as the current choice.
            assertEquals("\u2713  " + app.getString(R.string.quality_auto), ((TextView) options.getChildAt(0)).getText().toString());
            assertEquals("360p (640x360)", ((TextView) options.getChildAt(2)).getText().toString());
            options.getChildAt(2).performClick();
            // Picking the 640x360 entry stores 1 here, and going back to Auto later stores -1.
            assertEquals(1, a.lastKeyAction);
            assertTrue(PlayerMedia.waitFor(() -> a.exoPlayer.getPlaybackState() == Player.STATE_READY, 15));
            assertEquals(Uri.parse(server.url("/show/lo.mp4")), a.exoPlayer.getCurrentMediaItem().localConfiguration.uri);

            // Download from the player: the download dialog, then the variant picker, then the editor.
            a.findViewById(R.id.btn_download).performClick();
            Dialog download = ShadowDialog.getLatestDialog();
            LinearLayout choices = download.findViewById(R.id.option_container);
            // Child 1 of the download dialog opens the variant picker, which lists both variants.
            choices.getChildAt(1).performClick();
            assertTrue(PlayerMedia.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10));
            ListView variants = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            assertEquals(2, variants.getAdapter().getCount());
            // Row 0 is the 720p variant: its URL goes to the editor, the file is named from the
            // title plus " (720p).mp4", and the referer and cookies pass as BackUP and Cookies.
            variants.performItemClick(null, 0, 0);
            Intent edit = shadowOf(app).getNextStartedActivity();
            assertEquals(DownloadEditor.class.getName(), edit.getComponent().getClassName());
            assertEquals(server.url("/show/hi.mp4"), edit.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("Show (720p).mp4", edit.getStringExtra("com.android.extra.filename"));
            assertEquals("https://site.test/", edit.getStringExtra("BackUP"));
            assertEquals("k=v", edit.getStringExtra("Cookies"));

            // Back to Auto, the master playlist: the same source error, and nothing escapes the click.
            quality.performClick();
            ((LinearLayout) ShadowDialog.getLatestDialog().findViewById(R.id.option_container)).getChildAt(0).performClick();
            // Auto sets the field back to -1 and reloads the master playlist, which fails the same
            // way.
            assertEquals(-1, a.lastKeyAction);
            assertTrue(PlayerMedia.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 15));
            assertEquals("Source error", ((TextView) a.findViewById(R.id.txt_error)).getText().toString());
        }
    }
}
