/*
 * Checks the sheet MainActivity shows for a finished download. Open and share go through the app's
 * FileProvider, Edit reopens DownloadEditor whose save renames the file on disk, and Delete
 * removes task and file. For an APK the action button installs through PackageInstaller, and
 * ApkInstallReceiver writes the outcome into InstallerHelper's dialog views. Each test makes a
 * fresh app, writes a file into the files directory and registers it as a finished task before
 * launching MainActivity, then taps the task's row on the Finished page. tearDown empties the
 * static DownloadQuery.items and dismisses the installer dialog, so nothing carries into the next
 * test.
 */
package com.obdefen.manager.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadJobSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.dialog.FileActionSheet;
import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.installer.InstallerHelper;
import com.obdefen.manager.receiver.ApkInstallReceiver;
import app.util.AppUtils;

/** J12: the Finished page's item opens FileActionSheet; open, share, rename (editor), delete and APK install. */
@RunWith(RobolectricTestRunner.class)
public class FileActionSheetTest {

    /**
     * Set by startMain and read by finished and launchMain, which must run after it in that order.
     */
    private Application app;
    /**
     * Set by launchMain.
     */
    private MainActivity main;

    @After
    public void tearDown() {
        DownloadQuery.items.clear();
        InstallerHelper.dismissDialog();
    }

    /**
     * Up to 200 rounds, each advancing the looper 50 ms and sleeping 50 ms (about 10 s of wall
     * time); an interrupt ends the loop early and also ends in "timed out".
     */
    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) return;
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                break;
            }
        }
        throw new AssertionError("timed out");
    }

    static Intent nextStarted(Application app) {
        // A one-element array lets the lambda keep the intent, which getNextStartedActivity
        // removes from the queue when it returns it.
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private DownloadTask finished(String name, byte[] body) throws Exception {
        File file = new File(app.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        DownloadTask task = new DownloadTask();
        // The URL only gives the task a name; the file itself is written locally.
        task.setUrlAndName("http://127.0.0.1:9/" + name, name);
        task.filePath = file.getAbsolutePath();
        task.size = body.length;
        // Status 2 puts the task on the Finished page, where openSheet looks for it.
        task.status = 2;
        ArrayList<DownloadTask> list = new ArrayList<>();
        list.add(task);
        DownloadQuery.addItems(list);
        return task;
    }

    /** Starts MainActivity as the completion notification does (stat 1 = the Finished page). */
    private void startMain() {
        // Only the fresh app is made here; MainActivity starts in launchMain once the tasks exist.
        app = DownloadJobSupport.freshApp();
    }

    private void launchMain() {
        // The shadow hands back the intent wrapped in the launcher PendingIntent, so the activity
        // starts as that intent would start it.
        Intent intent = shadowOf(AppUtils.getLauncherPendingIntent()).getSavedIntent();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Drops starts made during launch, so nextStarted only sees those caused by taps in the
        // sheet.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Taps the Finished page's row of the task, as the user does; returns the sheet shown. */
    private View openSheet(DownloadTask task) {
        waitFor(() -> MainActivity.fragments[1] != null && MainActivity.listAdapter != null);
        // Switches to the Finished tab only when the active adapter is not already that page's.
        if (MainActivity.listAdapter != MainActivity.fragments[1].adapter) main.findViewById(R.id.action_fin).performClick();
        waitFor(() -> MainActivity.listAdapter == MainActivity.fragments[1].adapter);
        // Refreshes the adapters so tasks added after launch, or changed by a rename, appear in
        // the list.
        MainActivity.refreshAdapters();
        ShadowLooper.idleMainLooper();
        ListView list = MainActivity.fragments[1].listView;
        int pos = MainActivity.fragments[1].adapter.items.indexOf(task);
        assertTrue("task on the Finished page", pos >= 0);
        // Clicks with a null view, using the task's adapter index as both position and id.
        list.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
        FileActionSheet sheet = (FileActionSheet) main.getSupportFragmentManager().findFragmentByTag("FileActionBottomSheet");
        assertNotNull(sheet);
        return sheet.getView();
    }

    @Test
    public void finishedFileSheetOpensSharesRenamesAndDeletes() throws Exception {
        startMain();
        DownloadTask task = finished("notes.txt", "hello".getBytes());
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View");
        // A fake viewer that accepts VIEW for text/plain, so the open action resolves to an
        // activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        launchMain();

        View sheet = openSheet(task);
        assertEquals("notes.txt", ((TextView) sheet.findViewById(R.id.file_name)).getText().toString());
        sheet.findViewById(R.id.btn_share).performClick();
        Intent chooser = nextStarted(app);
        // Sharing starts a chooser; the SEND intent it wraps is in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.obdefen.manager.fileprovider", shared.getAuthority());
        // The file is shared as a content URI from the app's fileprovider authority, not as a file
        // path.
        assertTrue(shared.getPath().endsWith("/notes.txt"));

        sheet.findViewById(R.id.action_button).performClick();
        Intent view = nextStarted(app);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.obdefen.manager.fileprovider", view.getData().getAuthority());
        assertTrue("the task stays in the list", DownloadQuery.items.contains(task));

        // Edit opens the editor for this task; a new name there renames the file.
        openSheet(task).findViewById(R.id.btn_edit).performClick();
        Intent edit = nextStarted(app);
        assertEquals(DownloadEditor.class.getName(), edit.getComponent().getClassName());
        // The editor gets the task's current index in DownloadQuery as "pos", so saving edits this
        // task.
        assertEquals(DownloadQuery.indexOfItem(task), edit.getIntExtra("pos", -1));
        DownloadEditor editor = Robolectric.buildActivity(DownloadEditor.class, edit).setup().get();
        ((EditText) editor.findViewById(R.id.edit_name)).setText("renamed.txt");
        editor.findViewById(R.id.edit_adds).performClick();
        File renamed = new File(app.getFilesDir(), "renamed.txt");
        // The rename runs off the main thread; task.filePath is updated after the file moves, so
        // both are awaited.
        waitFor(renamed::exists);
        assertFalse(new File(app.getFilesDir(), "notes.txt").exists());
        waitFor(() -> renamed.getAbsolutePath().equals(task.filePath));

        // Delete asks first; "with file" removes the task and its file.
        openSheet(task).findViewById(R.id.btn_delete).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor(() -> !renamed.exists() && !DownloadQuery.items.contains(task));
    }

    @Test
    public void apkInstallsThroughPackageInstallerAndShowsTheResult() throws Exception {
        startMain();
        // Unknown-sources installs are allowed, so the button goes straight to a session instead
        // of the permission dialog.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        byte[] apk = {'P', 'K', 3, 4, 1, 2, 3};
        DownloadTask task = finished("tool.apk", apk);
        launchMain();

        View sheet = openSheet(task);
        // For an .apk file the action button reads Install instead of Open.
        assertEquals(main.getString(R.string.install), ((TextView) sheet.findViewById(R.id.action_button_text)).getText().toString());
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        // A one-element array lets the callback report success to the test thread.
        boolean[] finished = new boolean[1];
        installer.registerSessionCallback(new PackageInstaller.SessionCallback() {
            @Override public void onCreated(int id) { }
            @Override public void onBadgingChanged(int id) { }
            @Override public void onActiveChanged(int id, boolean active) { }
            @Override public void onProgressChanged(int id, float progress) { }
            @Override public void onFinished(int id, boolean success) {
                finished[0] = success;
            }
        }, new android.os.Handler(Looper.getMainLooper()));
        sheet.findViewById(R.id.action_button).performClick();
        // Waits for the session to finish with success and for the installing dialog's message
        // view to exist.
        waitFor(() -> finished[0] && InstallerHelper.messageView != null);
        assertTrue("still in the task list", DownloadQuery.items.contains(task));

        // The committed session's status receiver, answered as the system installer does (Robolectric's sends no status).
        PendingIntent status = PendingIntent.getBroadcast(app, 0, new Intent(app, ApkInstallReceiver.class),
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_NO_CREATE);
        assertNotNull(status);
        // Being mutable, the PendingIntent takes these extras as fill-in, the way the system
        // installer reports a result.
        status.send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "org.example.tool"));
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.installation_completed), InstallerHelper.messageView.getText().toString());
        // On success the dialog shows an open button next to the message.
        assertEquals(View.VISIBLE, InstallerHelper.openButton.getVisibility());
    }

    @Test
    public void installFailuresAndMissingFilesAreReported() throws Exception {
        startMain();
        // Without the unknown-sources grant the permission dialog comes first, no session.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        DownloadTask task = finished("tool.apk", new byte[] {1, 2});
        launchMain();
        openSheet(task).findViewById(R.id.action_button).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.install_permission_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // No session exists, so the permission dialog stopped the install before one was created.
        assertTrue(app.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());

        // A failure status from the installer is shown in the installing dialog with its detail.
        InstallerHelper.showInstallingDialog(main);
        Intent failed = new Intent(app, ApkInstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "older signature");
        new ApkInstallReceiver().onReceive(app, failed);
        // The conflict status maps to the conflict error string, inserted into
        // installation_failed_error.
        assertEquals(app.getString(R.string.installation_failed_error, app.getString(R.string.error_installation_conflict)),
                InstallerHelper.messageView.getText().toString());
        assertEquals("older signature", InstallerHelper.detailView.getText().toString());

        // A confirmation is launched only when it resolves to a known installer, without URI grants.
        ComponentName system = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        ComponentName other = new ComponentName("org.example.other", "org.example.other.Install");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(system);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app).clearNextStartedActivities();
        // The unknown installer is sent first and the system one second; both ask for read URI
        // grants.
        for (ComponentName target : new ComponentName[] {other, system}) {
            new ApkInstallReceiver().onReceive(app, new Intent()
                    .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                    .putExtra(Intent.EXTRA_INTENT, new Intent().setComponent(target).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)));
        }
        // The first start is the system installer, so the other target's confirmation was dropped,
        // and the read grant flag was cleared.
        Intent confirm = shadowOf(app).getNextStartedActivity();
        assertEquals(system, confirm.getComponent());
        assertEquals(0, confirm.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertNull(shadowOf(app).getNextStartedActivity());

        // A finished file that is gone from disk closes the sheet with a toast.
        new File(task.filePath).delete();
        MainActivity.refreshAdapters();
        ShadowLooper.idleMainLooper();
        ListView list = MainActivity.fragments[1].listView;
        int pos = MainActivity.fragments[1].adapter.items.indexOf(task);
        // Taps the row directly instead of through openSheet, which asserts that a sheet appears.
        list.performItemClick(null, pos, pos);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.file_not_found), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("FileActionBottomSheet"));
    }
}
