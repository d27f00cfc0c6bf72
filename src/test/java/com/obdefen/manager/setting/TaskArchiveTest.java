/*
 * Checks the settings entries that save the task list archive, load it back and import a text list
 * of links. openSettings builds a new app with empty site rules and task registry, points
 * DOWN_DIRS at a folder under the app's files dir and opens SettingsPref. entry finds a
 * PathPreference by its title string, and load and the import drive it by setting currentPath and
 * pressing OK. Results are checked only once the matching toast appears. A small ContentProvider
 * registered under the MediaStore authority answers the save's insert, and the output stream for
 * the inserted entry is routed to a real file.
 */
package com.obdefen.manager.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.obdefen.manager.R;
import com.obdefen.manager.service.DownloadJobSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.download2.LineRecord;
import app.download2.SiteRule;
import app.download2.SiteRules;
import app.download2.TaskRegistry;
import app.preference.PathPreference;

/** J15: the settings screen saves the task list archive and loads it back (round trip), and imports a list of links. */
@RunWith(RobolectricTestRunner.class)
public class TaskArchiveTest {

    /**
     * Set by openSettings, which every helper below needs to have run first.
     */
    private Application app;
    private SettingsPref settings;

    @After
    public void tearDown() {
        // The site rules and the registry are static, so they are cleared here to keep one test's
        // entries out of the next.
        DownloadJobSupport.stopAll();
        SiteRules.rules.clear();
        TaskRegistry.clear();
    }

    /** The settings screen, as the main screen's Settings button opens it. */
    private void openSettings(File downloads) {
        app = DownloadJobSupport.freshApp();
        // Cleared here as well as in tearDown, so each test starts empty even if something before
        // it left entries.
        SiteRules.rules.clear();
        TaskRegistry.clear();
        // The folder is created up front because the tests write the archive and the link list
        // into it.
        downloads.mkdirs();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_DIRS", downloads.getPath()).commit();
        SettingsPref.refreshAll();
        // setup runs the activity through create, start and resume, so rootScreen is built before
        // entry searches it.
        settings = Robolectric.buildActivity(SettingsPref.class, new Intent(app, SettingsPref.class)).setup().get();
    }

    /**
     * Searches breadth-first. Groups it finds are appended to the list the outer loop is still
     * reading, so nested screens are searched too. The first non-group whose title equals the
     * string is returned as a PathPreference, and a miss fails the test.
     */
    private PathPreference entry(int title) {
        List<PreferenceGroup> groups = new ArrayList<>();
        groups.add(settings.rootScreen);
        for (int g = 0; g < groups.size(); g++) {
            for (int i = 0; i < groups.get(g).getPreferenceCount(); i++) {
                Preference p = groups.get(g).getPreference(i);
                if (p instanceof PreferenceGroup) groups.add((PreferenceGroup) p);
                else if (app.getString(title).equals(String.valueOf(p.getTitle()))) return (PathPreference) p;
            }
        }
        throw new AssertionError("no entry " + app.getString(title));
    }

    /** "Load downloads list": its dialog opens on the download folder, OK takes it. */
    private void load(File folder) {
        PathPreference load = entry(R.string.load_downloads_list);
        load.currentPath = folder.getPath();
        // BUTTON_POSITIVE acts as pressing OK; the dialog argument is null because no dialog is
        // shown.
        load.onClick(null, DialogInterface.BUTTON_POSITIVE);
    }

    private void waitForToast(int text) {
        // The expected text is the app name, a colon and a space, then the message.
        String expected = app.getString(R.string.app_main) + ": " + app.getString(text);
        // Polls for up to ten seconds for the latest toast to have exactly that text. An older
        // toast with the same text would also match, which is why repeated loads reset ShadowToast
        // first.
        DownloadJobSupport.waitFor(expected, 10, () -> expected.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void savedTaskListLoadsBackWithHostsAndLines() throws Exception {
        File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/TDM");
        openSettings(downloads);
        DownloadTask done = new DownloadTask();
        // The finished task carries a path, size 1234 and status 2 so the round trip can be
        // checked field by field; the waiting task has only a URL and a name.
        done.setUrlAndName("http://127.0.0.1:9/a/movie.mp4", "movie.mp4");
        done.filePath = downloads.getPath() + "/movie.mp4";
        done.size = 1234;
        done.status = 2;
        DownloadTask waiting = new DownloadTask();
        waiting.setUrlAndName("http://127.0.0.1:9/b/book.pdf", "book.pdf");
        ArrayList<DownloadTask> tasks = new ArrayList<>(List.of(done, waiting));
        DownloadQuery.addItems(tasks);
        SiteRule rule = new SiteRule();
        // A wildcard host, which cdn.example.com has to match after loading.
        rule.hostPattern = "*.example.com";
        rule.savePath = "/x/site";
        SiteRules.addRule(rule);
        LineRecord line = new LineRecord();
        line.text = "http://127.0.0.1:9/home";
        line.source = "Home";
        TaskRegistry.add(line);

        // The device's MediaStore: its new Downloads/TDM entry is the file in the download folder.
        File archive = new File(downloads, app.getString(R.string.app_main) + ".db");
        // Registers the Downloads provider under the MediaStore authority, so an insert there
        // returns entry 1.
        Robolectric.setupContentProvider(Downloads.class, MediaStore.AUTHORITY);
        // A stream opened for entry 1 writes into the archive file, which lets the test measure
        // what saving wrote.
        shadowOf(app.getContentResolver()).registerOutputStreamSupplier(Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1"), () -> {
            try {
                return new FileOutputStream(archive);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
        entry(R.string.save_downloads_list).onClick(null, DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.successfully_saved);
        assertTrue(Files.size(archive.toPath()) > 0);

        // All three stores are emptied, so everything found after loading must come from the
        // archive.
        DownloadQuery.clear();
        SiteRules.rules.clear();
        TaskRegistry.clear();
        load(downloads);
        waitForToast(R.string.successfully_loaded);
        DownloadTask back = DownloadQuery.findByUrl(done.url);
        assertNotNull(back);
        assertEquals("movie.mp4", back.fileName);
        assertEquals(done.filePath, back.filePath);
        assertEquals(2, back.status);
        assertEquals(1234, back.size);
        assertNotNull(DownloadQuery.findByUrl(waiting.url));
        assertEquals("/x/site", SiteRules.findByHost("cdn.example.com").savePath);
        assertEquals("Home", TaskRegistry.find(0, line.text).source);

        // Loading it again adds no second copy.
        ShadowToast.reset();
        // A second load of the same archive must leave two tasks, so entries already present are
        // not added again.
        load(downloads);
        waitForToast(R.string.successfully_loaded);
        assertEquals(2, DownloadQuery.count());

        // Without an archive in the folder, loading reports an error.
        archive.delete();
        ShadowToast.reset();
        load(downloads);
        waitForToast(R.string.error_loading);
    }

    @Test
    public void linkListImportQueuesNewLinksOnce() throws Exception {
        File downloads = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Download/TDM");
        openSettings(downloads);
        DownloadTask known = new DownloadTask();
        known.setUrlAndName("http://127.0.0.1:9/k/known.zip", "known.zip");
        DownloadQuery.addItems(new ArrayList<>(List.of(known)));
        File list = new File(downloads, app.getString(R.string.app_main) + ".txt");
        // Four lines: the already-queued URL, a blank line, and two new URLs whose file names
        // differ only in letter case.
        Files.writeString(list.toPath(), "http://127.0.0.1:9/k/known.zip\n\nhttp://127.0.0.1:9/n/new.zip\nhttp://127.0.0.1:9/m/NEW.ZIP\n");
        PathPreference importEntry = entry(R.string.import_downloads);
        importEntry.currentPath = list.getPath();
        importEntry.onClick(null, DialogInterface.BUTTON_POSITIVE);
        waitForToast(R.string.successfully_loaded);
        // A count of 3 means the known link and the blank line added nothing, and both new links
        // were queued.
        assertEquals(3, DownloadQuery.count());
        assertEquals("new.zip", DownloadQuery.findByUrl("http://127.0.0.1:9/n/new.zip").fileName);
        // The expected name 2_NEW.ZIP shows that the import gives a new name to a file that
        // matches new.zip apart from case.
        assertEquals("2_NEW.ZIP", DownloadQuery.findByUrl("http://127.0.0.1:9/m/NEW.ZIP").fileName);
    }

    /** Stands in for the device's MediaStore Downloads (Robolectric's refuses the archive's type): entry 1 is inserted. */
    public static final class Downloads extends ContentProvider {

        @Override public boolean onCreate() { return true; }
        /**
         * Whatever is inserted, the answer is the given URI plus /1, the URI whose output stream
         * the test sends to the archive file.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return Uri.withAppendedPath(uri, "1"); }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
