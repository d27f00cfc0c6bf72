/*
 * Tests the check that the app was installed from Play: the app's start runs it, and while it
 * fails each screen finishes and starts BlockedActivity, whose buttons open the store page or exit
 * and kill the process. The install source is set on Robolectric's package manager, and
 * TestSupport.playInstalledApp makes the check pass. The last test feeds ApkInstallReceiver
 * session statuses and reads InstallerHelper's static dialog fields to see how each status changes
 * the installing dialog. tearDown dismisses that static dialog and clears the recorded killed
 * processes so later tests start clean.
 */
package com.obdefen.manager.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.view.View;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.BlockedActivity;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;
import com.obdefen.manager.testing.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import app.installer.InstallerHelper;

/** J27: the installer check at start and on every screen, and its blocked screen; the install session's answers in the installing dialog. */
@RunWith(RobolectricTestRunner.class)
public class InstallerJobTest {

    @After
    public void tearDown() {
        InstallerHelper.dismissDialog();
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void appNotInstalledByPlayIsBlockedAndItsButtonsOpenTheStoreOrExit() {
        // Robolectric's app has no installer recorded, so the check in App.onCreate has already
        // started the blocked screen.
        Application app = RuntimeEnvironment.getApplication();
        // App.onCreate ran the check: sideloaded (no installer) opens the blocked screen over everything.
        Intent blocked = shadowOf(app).getNextStartedActivity();
        assertEquals(BlockedActivity.class.getName(), blocked.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK puts the blocked screen in place of whatever task was there.
        assertTrue((blocked.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Another store is no better than none.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "com.example.store");
        // Rerunning the check after setting another store as installer still starts the blocked
        // screen.
        InstallerHelper.start(app);
        assertEquals(BlockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        BlockedActivity screen = Robolectric.buildActivity(BlockedActivity.class, blocked).setup().get();
        // The Play button opens the app's market details page, then finishes the screen and kills
        // the process.
        screen.findViewById(R.id.btn_play_store).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), store.getDataString());
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // Cleared so the next check of wasKilled is about the exit button alone.
        ShadowProcess.clearKilledProcesses();
        screen = Robolectric.buildActivity(BlockedActivity.class, blocked).setup().get();
        screen.findViewById(R.id.btn_exit).performClick();
        // The exit button starts nothing; it only finishes and kills the process.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(screen.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void whileTheCheckFailsEveryScreenGivesWayToTheBlockedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The process's first start of the blocked screen was dropped (a process woken in the background).
        shadowOf(app).clearNextStartedActivities();
        // The settings as the running app has read them (the editor's folder).
        SettingsPref.refreshAll();
        PackageManager pm = app.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://files.example/a.zip")
                .setClass(app, DownloadEditor.class);
        Intent video = new Intent(Intent.ACTION_VIEW, Uri.parse("tdmvideo://play?url=" + Uri.encode("http://127.0.0.1:9/v.mp4")));
        // Three entries: the launcher activity resolved by the package manager, the share handled
        // by DownloadEditor, and the activity resolved for the tdmvideo link.
        Intent[] launches = {launcher.setClassName(app, pm.resolveActivity(launcher, 0).activityInfo.name), shared,
                video.setClassName(app, pm.resolveActivity(video, 0).activityInfo.name)};
        for (Intent launch : launches) {
            // Only create() runs, which is enough for a screen to run the check and finish.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
            assertTrue(launch.toString(), screen.get().isFinishing());
            assertEquals(BlockedActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
            screen.destroy();
        }
        // The blocked screen itself stays.
        assertFalse(Robolectric.buildActivity(BlockedActivity.class).create().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Installed by Play, none gives way.
        TestSupport.playInstalledApp();
        for (Intent launch : launches) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).create();
            assertFalse(launch.toString(), screen.get().isFinishing());
            Intent next = shadowOf(app).getNextStartedActivity();
            // A screen may still start another activity, but not the blocked one.
            assertTrue(next == null || !BlockedActivity.class.getName().equals(next.getComponent().getClassName()));
            screen.destroy();
        }
    }

    /**
     * The receiver's input: a session status with a fixed package name.
     */
    private static Intent status(Application app, int status) {
        return new Intent(app, ApkInstallReceiver.class).putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, "org.example.tool");
    }

    /**
     * Registers an activity of the given package for a CONFIRM_INSTALL action so the confirmation
     * intent resolves to that package; the intent also carries URI grant flags.
     */
    private static Intent confirmation(Application app, String installerPackage) {
        String action = "android.content.pm.action.CONFIRM_INSTALL_" + installerPackage;
        addActivity(app, new ComponentName(installerPackage, installerPackage + ".InstallConfirm"), action, Intent.CATEGORY_DEFAULT);
        return new Intent(action).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /**
     * The filter gets the given category plus CATEGORY_DEFAULT; the activity is only added if the
     * package manager does not already have it.
     */
    private static void addActivity(Application app, ComponentName component, String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void confirmationGoesOnlyToKnownInstallersAndSuccessOpensTheApp() {
        Application app = TestSupport.playInstalledApp();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity's own starts are run off and cleared so the checks below see only what the
        // receiver starts.
        ShadowLooper.idleMainLooper();
        shadowOf(app).clearNextStartedActivities();
        InstallerHelper.showInstallingDialog(main);
        ApkInstallReceiver receiver = new ApkInstallReceiver();

        // The system asks the user: the confirmation from an unknown package is dropped, the dialog unchanged.
        receiver.onReceive(app, status(app, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation(app, "com.example.fakeinstaller")));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.preparing_installation), InstallerHelper.messageView.getText().toString());
        // The platform's installer gets it, without the URI grants, as a new task.
        receiver.onReceive(app, status(app, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirmation(app, "com.google.android.packageinstaller")));
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.CONFIRM_INSTALL_com.google.android.packageinstaller", asked.getAction());
        // The flags are exactly FLAG_ACTIVITY_NEW_TASK: the read and persistable grant flags of
        // the incoming intent are gone.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, asked.getFlags());
        assertEquals(app.getString(R.string.installing_apk), InstallerHelper.messageView.getText().toString());

        // Installed: "Open" launches the new app and closes the dialog.
        addActivity(app, new ComponentName("org.example.tool", "org.example.tool.Main"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        receiver.onReceive(app, status(app, PackageInstaller.STATUS_SUCCESS));
        assertEquals(app.getString(R.string.installation_completed), InstallerHelper.messageView.getText().toString());
        assertEquals(View.GONE, InstallerHelper.progressBar.getVisibility());
        // Open starts that launcher activity and sets InstallerHelper.installDialog to null.
        InstallerHelper.openButton.performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.tool.Main", opened.getComponent().getClassName());
        assertNull(InstallerHelper.installDialog);

        // Without an installing dialog a failure changes nothing and shows nothing.
        receiver.onReceive(app, status(app, PackageInstaller.STATUS_FAILURE_STORAGE));
        assertNull(InstallerHelper.installDialog);
    }
}
