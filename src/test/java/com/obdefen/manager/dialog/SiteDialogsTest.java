/*
 * Tests DialogSite's per-host rules, DialogFine, DialogNote and DialogBook as reached from
 * DownloadEditor. Two tests run real downloads against a TestSupport.LocalHttpServer, with
 * DownloadService started by hand, and wait in finished() until the DownloadQuery task for a URL
 * reaches status 2; the others check the static fields the dialogs leave on DownloadEditor and on
 * SiteRule objects. Each test must call start() first, and tearDown stops the download jobs and
 * clears SiteRules, DownloadQuery and TaskRegistry, which are static and shared between tests.
 */
package com.obdefen.manager.dialog;

import static com.obdefen.manager.dialog.FileActionSheetTest.nextStarted;
import static com.obdefen.manager.dialog.FileActionSheetTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.service.DownloadJobSupport;
import com.obdefen.manager.service.DownloadService;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import app.dialog.IndexedFlag;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.download2.LineRecord;
import app.download2.SiteRule;
import app.download2.SiteRules;
import app.download2.TaskRegistry;
import app.util.AppUtils;

/** J14: DialogSite's per-host rule used by a matching download, DialogFine, DialogNote and DialogBook. */
@RunWith(RobolectricTestRunner.class)
public class SiteDialogsTest {

    private Application app;
    private File root;

    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
        SiteRules.rules.clear();
        DownloadQuery.items.clear();
        TaskRegistry.clear();
    }

    /**
     * Points the default download folder at files/dl and clears the rule and task lists, so a file
     * found outside root can only have been placed there by a rule.
     */
    private void start() {
        app = DownloadJobSupport.freshApp();
        root = new File(app.getFilesDir(), "dl");
        root.mkdirs();
        SettingsPref.downloadDirs = root.getPath();
        SettingsPref.removeFlag = false;
        SettingsPref.catalogingEnabled = false;
        SiteRules.rules.clear();
        DownloadQuery.items.clear();
    }

    private DownloadEditor editor(String url) {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
                .setClass(app, DownloadEditor.class);
        return Robolectric.buildActivity(DownloadEditor.class, share).setup().get();
    }

    /**
     * Clicks the editor's site button and builds DialogSite from the intent that click started.
     */
    private ActivityController<DialogSite> siteOf(DownloadEditor editor) {
        editor.findViewById(R.id.edit_site).performClick();
        return Robolectric.buildActivity(DialogSite.class, nextStarted(app)).setup();
    }

    /**
     * Seeding Random with the size gives the same bytes for a given size on every run, and the
     * byte comparisons catch a truncated or wrong file.
     */
    private static byte[] body(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /**
     * The one-element array lets the lambda hand out the task it found; waitFor polls until a task
     * for the URL exists and its status is 2, the state these tests treat as finished.
     */
    private DownloadTask finished(String url) {
        DownloadTask[] found = new DownloadTask[1];
        waitFor(() -> (found[0] = DownloadQuery.findByUrl(url)) != null && found[0].status == 2);
        return found[0];
    }

    @Test
    public void siteRuleFolderIsUsedByMatchingDownloads() throws Exception {
        start();
        // A folder apart from root, so a file landing here proves the rule's path was used rather
        // than the default.
        File ruleDir = new File(app.getFilesDir(), "site");
        byte[] song = body(70_000);
        byte[] clip = body(30_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/files/song.bin", song, "application/octet-stream").serve("/files/clip.bin", clip, "application/octet-stream");
            // The download service runs, as the app starts it.
            AppUtils.startDownloadService(app);
            // startDownloadService only records the start intent under Robolectric, so the service
            // is built from that intent and its start command run by hand.
            Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            DownloadEditor editor = editor(server.url("/files/song.bin"));
            ActivityController<DialogSite> site = siteOf(editor);
            ((EditText) site.get().findViewById(R.id.site_path_edit)).setText(ruleDir.getPath());
            // site_host_add stores a rule for the link's host with the typed path, which is then
            // found by the host of the server's URL.
            site.get().findViewById(R.id.site_host_add).performClick();
            SiteRule rule = SiteRules.findByHost(AppUtils.extractHost(server.url("/")));
            assertEquals(ruleDir.getPath(), rule.savePath);
            site.get().findViewById(R.id.site_canc).performClick();
            assertTrue(site.get().isFinishing());

            editor.findViewById(R.id.edit_load).performClick();
            DownloadTask first = finished(server.url("/files/song.bin"));
            assertArrayEquals(song, Files.readAllBytes(new File(ruleDir, "song.bin").toPath()));

            // A later link from the same host goes to the rule's folder too.
            editor(server.url("/files/clip.bin")).findViewById(R.id.edit_load).performClick();
            finished(server.url("/files/clip.bin"));
            assertArrayEquals(clip, Files.readAllBytes(new File(ruleDir, "clip.bin").toPath()));
            assertFalse(new File(root, "clip.bin").exists());
            assertTrue(first.filePath.startsWith(ruleDir.getPath()));
        }
    }

    @Test
    public void siteRuleIsMatchedEditedAndRemoved() {
        start();
        SiteRule wild = new SiteRule();
        // A leading "*." pattern matches subdomains such as cdn.example.com, but not a different
        // domain such as example.org.
        wild.hostPattern = "*.example.com";
        wild.savePath = "/x";
        SiteRules.addRule(wild);
        assertSame(wild, SiteRules.findByHost("cdn.example.com"));
        assertNull(SiteRules.findByHost("example.org"));

        // Opened for a link of that host, the dialog shows the rule; an edit saves into it, the next tap removes it.
        DialogSite site = siteOf(editor("http://cdn.example.com/a/tune.mp3")).get();
        assertEquals("*.example.com", ((EditText) site.findViewById(R.id.site_host_name)).getText().toString());
        assertEquals("/x", ((EditText) site.findViewById(R.id.site_path_edit)).getText().toString());
        ((EditText) site.findViewById(R.id.site_user_edit)).setText("TestAgent/1");
        ((SeekBar) site.findViewById(R.id.site_thrd_seek)).setProgress(5);
        site.findViewById(R.id.site_host_add).performClick();
        assertEquals("TestAgent/1", wild.source);
        assertEquals(6, wild.chunkCount);
        // The editor's target becomes the rule's folder joined with the file name: "/x" +
        // "/tune.mp3".
        assertEquals("/x/tune.mp3", DownloadEditor.currentFolder);

        // With a rule shown, the same button removes it; the editor then falls back to root +
        // "/tune.mp3" and its referer field holds the string "false".
        site.findViewById(R.id.site_host_add).performClick();
        assertTrue(SiteRules.rules.isEmpty());
        assertEquals(root.getPath() + "/tune.mp3", DownloadEditor.currentFolder);
        assertEquals("false", DownloadEditor.currentReferer);

        // An empty host adds nothing.
        ((EditText) site.findViewById(R.id.site_host_name)).setText("");
        site.findViewById(R.id.site_host_add).performClick();
        assertTrue(SiteRules.rules.isEmpty());
    }

    @Test
    public void fineTuningIsHandedToTheEditor() throws Exception {
        start();
        byte[] zip = body(90_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/f/a.zip", zip, "application/zip");
            SiteRule rule = new SiteRule();
            rule.hostPattern = "127.0.0.1";
            // The rule's chunkCount of 2 shows in DialogFine as progress 1, the inverse of the +1
            // mapping.
            rule.chunkCount = 2;
            rule.source = "RuleAgent/2";
            rule.savePath = root.getPath();
            rule.maxLoads = 2;
            SiteRules.addRule(rule);
            AppUtils.startDownloadService(app);
            Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            DownloadEditor editor = editor(server.url("/f/a.zip"));
            // The editor's tuning button opens DialogFine for its link.
            editor.findViewById(R.id.edit_fine).performClick();
            DialogFine fine = Robolectric.buildActivity(DialogFine.class, nextStarted(app)).setup().get();
            assertEquals("RuleAgent/2", ((EditText) fine.findViewById(R.id.fine_user_edit)).getText().toString());
            assertEquals(1, ((SeekBar) fine.findViewById(R.id.fine_thrd_seek)).getProgress());

            ((SeekBar) fine.findViewById(R.id.fine_thrd_seek)).setProgress(3);
            ((SeekBar) fine.findViewById(R.id.fine_sped_seek)).setProgress(52);
            fine.findViewById(R.id.fine_canc).performClick();
            assertTrue(fine.isFinishing());
            // Thread progress 3 is handed on as mode 4, and speed progress 52 as quality 100.
            assertEquals(4, DownloadEditor.currentMode);
            assertEquals(100, DownloadEditor.currentQuality);
            // An agent left equal to the rule's own is handed on as an empty string, so the rule's
            // agent still applies.
            assertEquals("the rule's own agent is no override", "", DownloadEditor.currentUserAgent);

            // Cancel hands nothing on.
            editor.findViewById(R.id.edit_fine).performClick();
            DialogFine again = Robolectric.buildActivity(DialogFine.class, nextStarted(app)).setup().get();
            ((SeekBar) again.findViewById(R.id.fine_thrd_seek)).setProgress(9);
            ((Button) again.findViewById(R.id.fine_okay)).performClick();
            assertEquals(4, DownloadEditor.currentMode);

            // An agent of its own, 3 threads and no speed limit, then Download: the server sees that agent.
            editor.findViewById(R.id.edit_fine).performClick();
            DialogFine tuned = Robolectric.buildActivity(DialogFine.class, nextStarted(app)).setup().get();
            ((EditText) tuned.findViewById(R.id.fine_user_edit)).setText("TuneAgent/3");
            ((SeekBar) tuned.findViewById(R.id.fine_thrd_seek)).setProgress(2);
            ((SeekBar) tuned.findViewById(R.id.fine_sped_seek)).setProgress(913);
            tuned.findViewById(R.id.fine_canc).performClick();
            // Requests the server saw before Download are skipped; only those sent by the download
            // itself must carry the tuned agent.
            int probed = server.agents.size();
            editor.findViewById(R.id.edit_load).performClick();
            DownloadTask task = finished(server.url("/f/a.zip"));
            assertEquals(3, task.threadCount);
            assertArrayEquals(zip, Files.readAllBytes(new File(task.filePath).toPath()));
            List<String> sent = server.agents.subList(probed, server.agents.size());
            assertFalse(sent.isEmpty());
            assertEquals(Collections.nCopies(sent.size(), "TuneAgent/3"), sent);
        }
    }

    @Test
    public void noteIsShownOnceAndBookLineIsEdited() {
        start();
        SettingsPref.notifyUrlBrowser = true;
        // With the URL-browser notify setting on and the note handler enabled, opening the editor
        // for this share starts DialogNote.
        DownloadEditor.noteShown = true;
        DownloadEditor.noteDialogHandler.enabled = true;
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://127.0.0.1:9/u/n.zip")
                .putExtra("BackUP", "http://127.0.0.1:9/page").setClass(app, DownloadEditor.class);
        Robolectric.buildActivity(DownloadEditor.class, share).setup();
        Intent note = nextStarted(app);
        assertEquals(DialogNote.class.getName(), note.getComponent().getClassName());
        DialogNote shown = Robolectric.buildActivity(DialogNote.class, note).setup().get();
        assertEquals(app.getString(R.string.update_links_warning), ((TextView) shown.findViewById(R.id.note_text)).getText().toString());
        // note_okay closes the note and stores NOTE_URLBROW as false in the default preferences,
        // so the note is not shown again.
        shown.findViewById(R.id.note_okay).performClick();
        assertTrue(shown.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NOTE_URLBROW", true));
        IndexedFlag again = new IndexedFlag(6);
        // With the note turned off, tryShowNote returns true and, after a second of looper time,
        // no activity has been started.
        assertTrue("a turned-off note lets the caller go on", DialogNote.tryShowNote(again));
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(shadowOf(app).getNextStartedActivity());

        // DialogBook edits the line WebActivity's edit button hands it ("pos").
        LineRecord line = new LineRecord();
        line.text = "http://127.0.0.1:9/home";
        line.source = "Home";
        TaskRegistry.add(line);
        // DialogBook takes the record's position in TaskRegistry from the "pos" extra and edits
        // that record.
        Intent edit = new Intent(app, DialogBook.class).putExtra("pos", TaskRegistry.indexOf(line));
        DialogBook book = Robolectric.buildActivity(DialogBook.class, edit).setup().get();
        EditText name = book.findViewById(R.id.book_name);
        assertEquals("Home", name.getText().toString());
        name.setText("");
        // folder_canc is the save button and is disabled while the name is empty.
        assertFalse(book.findViewById(R.id.folder_canc).isEnabled());
        name.setText("Start page");
        book.findViewById(R.id.folder_canc).performClick();
        assertTrue(book.isFinishing());
        assertEquals("Start page", line.source);
        // Started without a "pos" extra, DialogBook finishes at once.
        assertTrue(Robolectric.buildActivity(DialogBook.class, new Intent(app, DialogBook.class)).setup().get().isFinishing());
    }
}
