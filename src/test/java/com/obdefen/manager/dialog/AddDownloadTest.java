/*
 * Exercises DownloadEditor as the entry point for new downloads. The main screen's add button
 * opens it, and typed, shared, deep-linked and handed-off links fill its static address and name
 * fields. Its Add button stores a DownloadTask in DownloadQuery. The first test also rebuilds the
 * query from storage through AppBootstrap to show the task persists, and the last checks that an
 * empty link is refused. tearDown runs DownloadJobSupport.stopAll after every test.
 */
package com.obdefen.manager.dialog;

import static com.obdefen.manager.service.DownloadJobSupport.freshApp;
import static com.obdefen.manager.service.DownloadJobSupport.nextActivity;
import static com.obdefen.manager.service.DownloadJobSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadJobSupport;
import com.obdefen.manager.testing.TestSupport;

import java.util.ArrayList;
import java.util.List;

import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import base.AppBootstrap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J8: a link is added through DownloadEditor, stored, and listed in Queue. */
@RunWith(RobolectricTestRunner.class)
public class AddDownloadTest {

    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
    }

    @Test
    public void plusButtonAddsTheTypedLinkToQueueAndItComesBackAtNextStart() throws Exception {
        Application app = freshApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.action_add).performClick();
            Intent opened = nextActivity(app, DownloadEditor.class);
            // pos is -1 for a new link, whereas editing an existing task passes its index in
            // DownloadQuery.
            assertEquals(-1, opened.getIntExtra("pos", 0));

            DownloadEditor editor = Robolectric.buildActivity(DownloadEditor.class, opened).setup().get();
            String link = server.url("/files/report.pdf");
            // The address field is static; setting it derives the name from the URL's last path
            // segment, "report.pdf".
            DownloadEditor.addressField.setText(link);
            assertEquals("report.pdf", DownloadEditor.getNameText());
            editor.findViewById(R.id.edit_adds).performClick();

            assertTrue(editor.isFinishing());
            DownloadTask added = DownloadQuery.findByUrl(link);
            assertEquals("report.pdf", added.fileName);
            // A newly added task has status 0 and sits in the queue, not in the finished list.
            assertEquals(0, added.status);
            assertTrue(DownloadQuery.filter(0, 7, null).contains(added));

            // The line was written on its own thread; the next start reads it back into the queue.
            waitFor("the link's row", 5, () -> {
                DownloadQuery.clear();
                AppBootstrap.init(app);
                return DownloadQuery.findByUrl(link) != null;
            });
            assertEquals("report.pdf", DownloadQuery.findByUrl(link).fileName);
        }
    }

    @Test
    public void shareViewAndHandOffIntentsFillTheEditorAsTheManifestRoutesThem() {
        Application app = freshApp();
        // SEND text/plain from another app: the manifest offers it to DownloadEditor (the chooser offers WebActivity too).
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "look at https://files.example/a/movie.mp4 now");
        List<String> offered = new ArrayList<>();
        // Collects every activity that resolves the SEND intent, so the assertion message shows
        // all candidates on failure.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(send, 0)) offered.add(info.activityInfo.name);
        assertTrue(offered.toString(), offered.contains(DownloadEditor.class.getName()));
        Robolectric.buildActivity(DownloadEditor.class, send).setup();
        // Only the URL is taken out of the surrounding text, and the name is its last path
        // segment.
        assertEquals("https://files.example/a/movie.mp4", DownloadEditor.getAddressText());
        assertEquals("movie.mp4", DownloadEditor.getNameText());

        // A tmdownloader: link carries the address in "url" and the name in "app_name".
        Intent view = new Intent(Intent.ACTION_VIEW,
                Uri.parse("tmdownloader://add?url=https%3A%2F%2Ffiles.example%2Fb%2Fsong.mp3&app_name=Song%20one.mp3"));
        assertEquals(DownloadEditor.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Robolectric.buildActivity(DownloadEditor.class, view).setup();
        assertEquals("https://files.example/b/song.mp3", DownloadEditor.getAddressText());
        // The space in "Song one.mp3" becomes an underscore; the same rule turns "clip seven.mp4"
        // into "clip_seven.mp4" below.
        assertEquals("Song_one.mp3", DownloadEditor.getNameText());

        // The browser and the players hand over the page as backup, its cookies and the file name.
        Intent handOff = new Intent(app, DownloadEditor.class)
                .putExtra(Intent.EXTRA_TEXT, "https://cdn.example/v?id=7")
                .putExtra("BackUP", "https://site.example/watch/7")
                .putExtra("Cookies", "sid=42")
                .putExtra("com.android.extra.filename", "clip seven.mp4");
        DownloadEditor editor = Robolectric.buildActivity(DownloadEditor.class, handOff).setup().get();
        editor.findViewById(R.id.edit_adds).performClick();
        DownloadTask task = DownloadQuery.findByUrl("https://cdn.example/v?id=7");
        assertEquals("clip_seven.mp4", task.fileName);
        // "BackUP" is stored as the task's sourceUrl and "Cookies" in its referer field.
        assertEquals("https://site.example/watch/7", task.sourceUrl);
        assertEquals("sid=42", task.referer);
        // With a backup page the requests carry it as Referer.
        assertEquals(1, task.errorCode);
    }

    @Test
    public void emptyLinkIsRefusedAndTheEditorStaysOpen() {
        freshApp();
        // The same extras the plus button sends, but with no link in the intent.
        DownloadEditor editor = Robolectric.buildActivity(DownloadEditor.class,
                new Intent().putExtra("pos", -1).putExtra("FROM_PLUS_BUTTON", true)).setup().get();
        assertEquals("", DownloadEditor.getAddressText());
        // Add and Download are disabled without a link, and a press that gets through adds nothing and keeps the
        // editor open.
        assertFalse(DownloadEditor.addButton.isEnabled());
        assertFalse(DownloadEditor.loadButton.isEnabled());
        editor.findViewById(R.id.edit_adds).performClick();
        editor.findViewById(R.id.edit_load).performClick();
        assertFalse(editor.isFinishing());
        // snapshot() is compared with an empty list, so neither press stored a task.
        assertEquals(new ArrayList<>(), DownloadQuery.snapshot());
    }
}
