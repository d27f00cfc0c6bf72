/*
 * Exercises the audio player on a generated tone: opened from a finished download with its play,
 * seek, repeat and speed controls; opened on a stream the browser hands over, whose Download
 * button passes URL, file name, referer and cookies to the download editor; and closing when it
 * has no source or is refused the audio permission.
 */
package com.obdefen.manager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.testing.PlayerMedia;
import com.obdefen.manager.testing.TestSupport;

import java.io.File;
import java.nio.file.Files;

import app.download2.DownloadTask;
import app.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J22: the audio player, opened on a finished download or on a stream the browser hands over. */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Takes the activity through its whole setup (create, start, resume, visible) before the test
     * touches it.
     */
    private static AudioPlayerActivity open(Application app, Intent intent) {
        return Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
    }

    @Test
    public void finishedDownloadPlaysWithItsControls() throws Exception {
        Application app = TestSupport.playInstalledApp();
        // Granted up front, so the player opens the local file without asking.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // A 12-second 440 Hz sine tone at 8 kHz and 8 kbit/s, kept small yet long enough for two
        // 10-second seeks.
        File tone = PlayerMedia.make("tone.mp3", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000",
                "-t", "12", "-c:a", "libmp3lame", "-b:a", "8k");
        AppUtils.appContext = app; // as the download service's start leaves it
        // The download task starts the player itself; its intent is read back and then built into
        // the activity.
        new DownloadTask().playAudio(PlayerMedia.document(tone), "tone.mp3");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), intent.getComponent().getClassName());
        AudioPlayerActivity a = open(app, intent);
        // Playback must be both ready and running.
        assertTrue(PlayerMedia.waitFor(() -> a.player.getPlaybackState() == Player.STATE_READY && a.player.isPlaying(), 10));
        // Duration of the 12-second file, allowing 300 ms for the encoder's padding.
        assertEquals(12000, a.player.getDuration(), 300);
        // A local file has nothing to download: no Download button.
        assertEquals(View.GONE, a.downloadButton.getVisibility());

        // Pausing first keeps the position still while the seek steps are measured.
        a.playPauseButton.performClick();
        assertFalse(a.player.isPlaying());
        long at = a.player.getCurrentPosition();
        a.forwardButton.performClick();
        // Forward moves exactly 10,000 ms.
        assertEquals(at + 10000, a.player.getCurrentPosition());
        a.forwardButton.performClick();
        // A second forward would pass the end, so it stops at the duration, within 5 ms.
        assertEquals(a.player.getDuration(), a.player.getCurrentPosition(), 5);
        a.rewindButton.performClick();
        a.rewindButton.performClick();
        // From the end, two rewinds of 10 seconds reach the start and stop at 0 rather than going
        // negative.
        assertEquals(0, a.player.getCurrentPosition());
        a.playPauseButton.performClick();
        assertTrue(PlayerMedia.waitFor(() -> a.player.isPlaying(), 5));

        a.repeatButton.performClick();
        // One tap turns on repeating the current item and shows a toast.
        assertEquals(Player.REPEAT_MODE_ONE, a.player.getRepeatMode());
        assertEquals(app.getString(R.string.repeat_on), ShadowToast.getTextOfLatestToast());

        a.speedText.performClick();
        ListView speeds = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Row 5 of the speed list is 2x, which sets the playback speed and the label.
        speeds.performItemClick(null, 5, 5);
        assertEquals(2f, a.player.getPlaybackParameters().speed, 0f);
        assertEquals("2x", a.speedText.getText().toString());
    }

    @Test
    public void browserStreamPlaysAndDownloadsThroughTheEditor() throws Exception {
        Application app = TestSupport.playInstalledApp();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File tone = PlayerMedia.make("song.mp3", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000",
                "-t", "1", "-c:a", "libmp3lame", "-b:a", "8k");
        // The local server is closed when the block ends.
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/song.mp3", Files.readAllBytes(tone.toPath()), "audio/mpeg");
            // As the browser's download button hands an audio URL to the player.
            Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("audio_url", server.url("/song.mp3"))
                    .putExtra("referer", "https://site.test/").putExtra("cookies", "a=1").putExtra("audio_title", "My: Song");
            AudioPlayerActivity a = open(app, intent);
            // The stream is awaited until ready; the one-second tone must load over HTTP.
            assertTrue(PlayerMedia.waitFor(() -> a.player.getPlaybackState() == Player.STATE_READY, 10));
            assertEquals(1000, a.player.getDuration(), 300);

            // A stream, unlike a local file, offers a Download button.
            assertEquals(View.VISIBLE, a.downloadButton.getVisibility());
            a.downloadButton.performClick();
            Intent edit = shadowOf(app).getNextStartedActivity();
            assertEquals(DownloadEditor.class.getName(), edit.getComponent().getClassName());
            // The stream URL goes to the editor as the shared text.
            assertEquals(server.url("/song.mp3"), edit.getStringExtra(Intent.EXTRA_TEXT));
            // The title becomes the file name: ":" is replaced by "_", and ".mp3" is added, so
            // "My: Song" gives "My_ Song.mp3".
            assertEquals("My_ Song.mp3", edit.getStringExtra("com.android.extra.filename"));
            // The referer travels under the "BackUP" extra and the cookies under "Cookies".
            assertEquals("https://site.test/", edit.getStringExtra("BackUP"));
            assertEquals("a=1", edit.getStringExtra("Cookies"));
        }
    }

    @Test
    public void withoutPermissionOrSourceThePlayerCloses() {
        Application app = TestSupport.playInstalledApp();
        AudioPlayerActivity none = open(app, new Intent(app, AudioPlayerActivity.class));
        // With no audio path or URL the player finishes at once.
        assertTrue(none.isFinishing());

        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("audio_path", "/sdcard/Music/x.mp3");
        AudioPlayerActivity a = open(app, intent);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining the permission request for a local file closes the player.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the posted toast and finish run.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.cannot_play_without_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        // No player is ever created when permission is refused.
        assertTrue(a.player == null);
        // A local file has nothing to download.
        a.downloadButton.performClick();
        // The Download button still answers, with a toast saying nothing can be downloaded.
        assertEquals(app.getString(R.string.download_not_available), ShadowToast.getTextOfLatestToast());
    }
}
