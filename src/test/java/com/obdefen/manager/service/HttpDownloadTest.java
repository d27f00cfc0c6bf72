/*
 * Runs DownloadService against a local HTTP server: a link added from the main screen through a
 * redirect, a link shared while the app is closed, a segmented download paused and resumed with
 * Range requests, Basic credentials carried across a relative redirect, three ways to fail, and a
 * download written into a document tree served by FolderProvider. Each test starts from freshApp
 * with DOWN_DIRS pointing at a temporary folder. Tasks are looked up by URL and started either by
 * tapping their Queue row or through start, which sends the service the same intent. waitFor then
 * polls the task's status: 2 is finished, 4 is an error and 0 is paused.
 */
package com.obdefen.manager.service;

import static com.obdefen.manager.service.DownloadJobSupport.addLink;
import static com.obdefen.manager.service.DownloadJobSupport.body;
import static com.obdefen.manager.service.DownloadJobSupport.followServiceStart;
import static com.obdefen.manager.service.DownloadJobSupport.freshApp;
import static com.obdefen.manager.service.DownloadJobSupport.nextActivity;
import static com.obdefen.manager.service.DownloadJobSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.download2.SiteRules;
import app.util.AppUtils;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** J9: plain and segmented HTTP downloads run by DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {

    /**
     * Each test gets its own folders, so the fixed names Downloads, Parts, Auth, Errors and Tree
     * cannot clash between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        DownloadJobSupport.stopAll();
    }

    /**
     * Resets the app's static state, then sets the download folder. commit is synchronous, so
     * refreshAll reads the new value.
     */
    private Application appSavingTo(File dir) {
        Application app = freshApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_DIRS", dir.getPath()).commit();
        SettingsPref.refreshAll();
        return app;
    }

    /**
     * The adapter is refreshed first so that its items include a task just added. indexOf
     * returning -1 means the task is not listed in Queue, which fails the assertion. The click
     * passes the row as both position and id.
     */
    private static void tapInQueue(DownloadTask task) {
        MainActivity.fragments[0].adapter.notifyDataSetChanged();
        ListView list = MainActivity.fragments[0].listView;
        int row = MainActivity.fragments[0].adapter.items.indexOf(task);
        assertTrue("listed in Queue", row >= 0);
        list.performItemClick(null, row, row);
    }

    @Test
    public void addedLinkIsDownloadedWholeByTheServiceAndMovesToFinished() throws Exception {
        File dir = folder.newFolder("Downloads");
        Application app = appSavingTo(dir);
        byte[] data = body(300_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/dl/data.bin", data, "application/octet-stream").redirect("/go/data.bin", server.url("/dl/data.bin"));
            // Opening the main screen starts the service itself; following that start with no
            // controller builds the service, and its running flag is set.
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ServiceController<DownloadService> service = followServiceStart(app, null);
            assertTrue(DownloadService.running);

            // The editor is started from the app's own threads, so nextActivity polls for its
            // intent.
            main.findViewById(R.id.action_add).performClick();
            Robolectric.buildActivity(DownloadEditor.class, nextActivity(app, DownloadEditor.class)).setup();
            // The typed address is the redirecting /go/ path, so the editor's request has to
            // follow the redirect to learn the 300,000-byte size.
            DownloadEditor.addressField.setText(server.url("/go/data.bin"));
            // The editor asks the server for the size (a HEAD request through the redirect) and shows it.
            waitFor("the size from the information request", 5, () -> DownloadEditor.expectedSize == data.length);
            assertEquals(AppUtils.formatSize(data.length), DownloadEditor.sizeText.getText().toString());
            DownloadEditor.createdInstance.findViewById(R.id.edit_adds).performClick();
            // The task keeps the URL as typed, not the redirect target.
            DownloadTask task = DownloadQuery.findByUrl(server.url("/go/data.bin"));

            tapInQueue(task);
            // The row tap asks for another service start, which is run in the service already
            // built, not in a new one.
            followServiceStart(app, service);
            waitFor("the download to finish", 20, () -> task.status == 2);

            File file = new File(task.filePath);
            // The file lands directly in the chosen folder.
            assertEquals(dir, file.getParentFile());
            assertArrayEquals(data, Files.readAllBytes(file.toPath()));
            // filter(1, 7, null) is the same query that the error test uses to count its three
            // ended tasks.
            assertTrue(DownloadQuery.filter(1, 7, null).contains(task));
            // The service runs in the foreground and the finished task has its notification, on channels that exist.
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification foreground = shadowOf(service.get()).getLastForegroundNotification();
            assertNotNull(nm.getNotificationChannel(foreground.getChannelId()));
            Notification done = shadowOf(nm).getNotification(task.taskId);
            assertNotNull(nm.getNotificationChannel(done.getChannelId()));
        }
    }

    /**
     * No service exists until the editor's download button asks for one, which followServiceStart
     * then builds.
     */
    @Test
    public void linkSharedWhileTheAppIsClosedIsDownloadedFromTheEditor() throws Exception {
        File dir = folder.newFolder("Downloads");
        Application app = appSavingTo(dir);
        byte[] data = body(200_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/dl/shared.bin", data, "application/octet-stream");
            // SEND text from another app; the main screen never opened, so no service runs.
            Robolectric.buildActivity(DownloadEditor.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, server.url("/dl/shared.bin"))).setup();
            // Download is enabled once the information request has named the link.
            waitFor("the information request", 5, () -> DownloadEditor.loadButton.isEnabled());
            DownloadEditor.loadButton.performClick();
            // The editor closes itself as soon as it hands off the download.
            assertTrue(DownloadEditor.createdInstance.isFinishing());

            followServiceStart(app, null);
            DownloadTask task = DownloadQuery.findByUrl(server.url("/dl/shared.bin"));
            waitFor("the download to finish", 20, () -> task.status == 2);
            assertArrayEquals(data, Files.readAllBytes(new File(task.filePath).toPath()));
        }
    }

    /**
     * Start ID 3 with the task's index in the queue under "pos".
     */
    private static void start(ServiceController<DownloadService> service, DownloadTask task) {
        // What a tap on an idle row in Queue sends.
        service.withIntent(new Intent().putExtra("pos", DownloadQuery.indexOfItem(task))).startCommand(0, 3);
    }

    @Test
    public void segmentedDownloadPausedFromItsNotificationResumesByRangeAndEndsWhole() throws Exception {
        // Parts are set to at least 64 KiB, so a 300,000-byte file is split several ways; the slow
        // speed keeps parts running long enough to pause them.
        Application app = appSavingTo(folder.newFolder("Parts"));
        // Parts of at least 64 KiB, at the slowest speed, so the pause comes mid-way.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_MINSIZE_3GWF", "64")
                .putInt("_DOWN_SPEED_3GWF", 48).commit();
        byte[] data = body(300_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/dl/big.bin", data, "application/octet-stream");
            AppUtils.startDownloadService(app);
            ServiceController<DownloadService> service = followServiceStart(app, null);
            DownloadTask task = addLink(app, server.url("/dl/big.bin"));
            start(service, task);

            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // The test expects five parts, at least 20,000 bytes already received, and a
            // notification that shows some progress before it pauses.
            waitFor("parts in progress", 20, () -> task.segmentManager.size2() == 5 && task.segmentManager.downloadedBytes() > 20_000
                    && shadowOf(nm).getNotification(task.taskId) != null
                    && shadowOf(nm).getNotification(task.taskId).extras.getInt(Notification.EXTRA_PROGRESS) > 0);
            // Most of the file is still to come at this speed: the remaining time, in milliseconds, is over a second.
            waitFor("a remaining time", 10, () -> task.lastTime > 0);
            assertTrue("remaining " + task.lastTime, task.lastTime > 1000);
            Notification progress = shadowOf(nm).getNotification(task.taskId);
            // Progress is counted in KiB: 300,000 / 1024 gives 292 with integer division.
            assertEquals(300_000 / 1024, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
            // The first notification action is the pause.
            progress.actions[0].actionIntent.send();
            // The pause is complete only once status is 0, no part is active and the notification
            // is gone.
            waitFor("the pause", 10, () -> task.status == 0 && task.segmentManager.activeSegments() == 0
                    && shadowOf(nm).getNotification(task.taskId) == null);
            long kept = task.segmentManager.downloadedBytes();
            assertTrue(kept < data.length);

            // Raising the speed before resuming keeps the second half within the 20 s wait.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("_DOWN_SPEED_3GWF", 961).commit();
            SettingsPref.refreshAll();
            // The number of Range headers seen so far marks where the resumed requests begin.
            int asked = server.ranges.size();
            start(service, task);
            waitFor("the download to finish", 20, () -> task.status == 2);
            assertArrayEquals(data, Files.readAllBytes(new File(task.filePath).toPath()));
            // The parts went on where they had stopped, not from their first byte.
            assertTrue(server.ranges.subList(asked, server.ranges.size()).stream()
                    .anyMatch(r -> Long.parseLong(r.substring(6, r.indexOf('-'))) % 65536 != 0));
        }
    }

    @Test
    public void relativeRedirectOnTheServersPortIsFollowedWithTheSavedCredentials() throws Exception {
        Application app = appSavingTo(folder.newFolder("Auth"));
        // A 64-character token, as sites hand out for downloads.
        String token = "9f86d081884c7d659a2feaa0c55ad015a3bf4f1b2b0b822cd15d6c15b0f00a08";
        // The credentials are saved for the host alone, with no port, and the server runs on
        // 127.0.0.1.
        SiteRules.saveCredentials("127.0.0.1", "reader", token);
        byte[] data = body(150_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            // The redirect target is a bare path, so it has to resolve against the server's own
            // host and port.
            server.serve("/dl/auth.bin", data, "application/octet-stream").redirect("/go/auth.bin", "/dl/auth.bin");
            AppUtils.startDownloadService(app);
            ServiceController<DownloadService> service = followServiceStart(app, null);
            DownloadTask task = addLink(app, server.url("/go/auth.bin"));
            start(service, task);
            waitFor("the download to finish", 20, () -> task.status == 2);
            assertArrayEquals(data, Files.readAllBytes(new File(task.filePath).toPath()));
            // The expected header is "Basic " followed by the Base64 of "reader:" plus the token.
            // Every request that carried one must match it, and the empty check requires at least
            // one.
            String basic = "Basic " + java.util.Base64.getEncoder().encodeToString(("reader:" + token).getBytes());
            assertTrue(server.auths.toString(), !server.auths.isEmpty() && server.auths.stream().allMatch(basic::equals));
        } finally {
            // SiteRules.rules is static, so the saved credentials would reach later tests unless
            // cleared here even on failure.
            SiteRules.rules.clear();
        }
    }

    @Test
    public void missingFileServerErrorAndUnsupportedLinkEndInErrorAsTheCodeSays() throws Exception {
        Application app = appSavingTo(folder.newFolder("Errors"));
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            // /dl/missing.bin is never served, and /dl/broken.bin always answers 500.
            server.status("/dl/broken.bin", 500);
            AppUtils.startDownloadService(app);
            ServiceController<DownloadService> service = followServiceStart(app, null);
            DownloadTask missing = addLink(app, server.url("/dl/missing.bin"));
            DownloadTask broken = addLink(app, server.url("/dl/broken.bin"));
            DownloadTask ftp = addLink(app, "ftp://127.0.0.1/pub/file.zip");
            start(service, missing);
            start(service, broken);
            start(service, ftp);
            // The three start one after another, and the wait ends only when all of them are in
            // error.
            waitFor("all three to fail", 30, () -> missing.status == 4 && broken.status == 4 && ftp.status == 4);

            assertTrue(missing.remark, missing.remark.contains(app.getString(R.string.file_not_found)));
            // A 5xx answer is asked again twice before giving up, in each phase that asks (the editor's information
            // request, when it gets to ask before the download starts, the size request and the download).
            assertTrue(broken.remark, broken.remark.contains(app.getString(R.string.internal_server_error)));
            int asked = server.hits.get("/dl/broken.bin").get();
            // Each asking phase sends three requests, one plus two retries. The size request and
            // the download give 6, or 9 when the editor's request also ran, so the count is at
            // least 6 and a multiple of 3.
            assertTrue(String.valueOf(asked), asked >= 6 && asked % 3 == 0);
            assertTrue(ftp.remark, ftp.remark.startsWith(app.getString(R.string.unsupported_protocol)));
            assertEquals(3, DownloadQuery.filter(1, 7, null).size());
        }
    }

    @Test
    public void downloadIntoAFolderChosenThroughTheSystemPickerIsWrittenAsADocument() throws Exception {
        File root = folder.newFolder("Tree");
        // The provider reads this static root, so it is set before the provider is created.
        FolderProvider.root = root;
        Robolectric.setupContentProvider(FolderProvider.class, "test.documents");
        // The tree's document ID "Tree" matches the root folder's name, which is what
        // FolderProvider.file maps back to the folder.
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "Tree");
        Application app = freshApp();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DOWN_DIRS", "SAF:" + tree).commit();
        SettingsPref.refreshAll();
        byte[] data = body(120_000);
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/dl/doc.bin", data, "application/octet-stream");
            AppUtils.startDownloadService(app);
            ServiceController<DownloadService> service = followServiceStart(app, null);
            DownloadTask task = addLink(app, server.url("/dl/doc.bin"));
            start(service, task);
            waitFor("the download to finish", 20, () -> task.status == 2);
            // A file saved as a document keeps its content URI, marked with the SAF: prefix, in
            // place of a file path.
            assertTrue(task.filePath, task.filePath.startsWith("SAF:content://test.documents/"));
            // The bytes are read back through the folder behind the provider, which shows the
            // document writes reached disk.
            assertArrayEquals(data, Files.readAllBytes(new File(root, "doc.bin").toPath()));
        }
    }

    /**
     * The documents of one folder, as a storage app serves a tree the user picked: queries, type, create (the
     * contract's call) and open. Document ids are "Tree" for the folder and "Tree/name" for a file in it.
     */
    public static class FolderProvider extends ContentProvider {
        /**
         * Set by the test before setupContentProvider; every document ID resolves under it.
         */
        static File root;
        private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

        /**
         * Tree URIs take the form /tree/{tree id}/document/{document id}[/children], so with four
         * or more segments the document ID is at index 3; /tree/{id} and /document/{id} have it at
         * index 1. An ID such as "Tree/doc.bin" is one encoded segment, so it comes back whole.
         */
        private static String id(Uri uri) {
            List<String> path = uri.getPathSegments();
            return path.size() >= 4 ? path.get(3) : path.get(1);
        }

        private static File file(String id) {
            // "Tree" maps to the root, and "Tree/doc.bin" drops the five characters "Tree/" to
            // give root/doc.bin.
            return id.equals(root.getName()) ? root : new File(root, id.substring(root.getName().length() + 1));
        }

        private static void add(MatrixCursor cursor, File f) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.equals(root) ? root.getName() : root.getName() + "/" + f.getName())
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName()).add(Document.COLUMN_MIME_TYPE, type(f))
                    .add(Document.COLUMN_FLAGS, f.isDirectory() ? Document.FLAG_DIR_SUPPORTS_CREATE : Document.FLAG_SUPPORTS_WRITE)
                    .add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
        }

        private static String type(File f) {
            return f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A null projection returns every column.
            MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
            File f = file(id(uri));
            // A URI ending in /children lists the folder's files. Otherwise a file that does not
            // exist gives an empty cursor, which is how a caller sees that it is missing.
            if (uri.getPath().endsWith("/children")) {
                for (File child : f.listFiles()) add(cursor, child);
            } else if (f.exists()) {
                add(cursor, f);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return type(file(id(uri)));
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // The parent's URI arrives under "uri" and the new file's name under the display-name
            // key. The file is created empty, and its document URI within the same tree is
            // returned under "uri"; a failed create returns null.
            Uri parent = extras.getParcelable("uri");
            String id = id(parent) + "/" + extras.getString(Document.COLUMN_DISPLAY_NAME);
            try {
                file(id).createNewFile();
            } catch (IOException e) {
                return null;
            }
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, id));
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The caller's mode string, such as "w" or "rw", is turned into open flags on the
            // backing file.
            return ParcelFileDescriptor.open(file(id(uri)), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
