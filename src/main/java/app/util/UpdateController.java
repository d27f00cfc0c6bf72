package app.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import app.update.UpdateClient;
import app.update.UpdateInfo;

/**
 * MainActivity's in-app update: checks Play for an update at start, runs it as a flexible
 * update, installs it once downloaded and resumes it when the activity comes back.
 */
public final class UpdateController {
    private static final String TAG = "UpdateManager";

    public final Activity activity;
    /**
     * Only Play Store installs are checked; for others there is no client.
     */
    public final boolean installedFromPlayStore;
    public final boolean immediateUpdate = false;
    public final UpdateClient updateClient;
    public final InstallStateListener installListener;
    /**
     * Set once an update flow has started, so onResume checks its state again.
     */
    public boolean updatePending;

    public UpdateController(Activity activity) {
        this.activity = activity;
        this.installedFromPlayStore = "com.android.vending".equals(installerOf(activity));
        this.updateClient = installedFromPlayStore ? new UpdateClient(activity) : null;
        this.installListener = new InstallStateListener(this);
    }

    private static String installerOf(Activity activity) {
        try {
            PackageManager pm = activity.getPackageManager();
            String packageName = activity.getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return pm.getInstallSourceInfo(packageName).getInstallingPackageName();
            }
            return pm.getInstallerPackageName(packageName);
        } catch (Exception e) {
            logError(e);
            return null;
        }
    }

    /**
     * Starts the update when Play offers one that can run as appUpdateType (0 flexible, 1
     * immediate). A flexible update reports its progress to installListener.
     */
    public void onUpdateInfo(UpdateInfo info, String updateType, int appUpdateType) {
        if (info.updateAvailability != 2 || !info.info.isUpdateTypeAllowed(appUpdateType)) {
            Log.d(TAG, "No " + updateType + " update available");
            return;
        }
        Log.d(TAG, "Starting " + updateType + " update");
        try {
            if (appUpdateType == 0) {
                updateClient.register(installListener);
            }
            updatePending = UpdateClient.startUpdateFlow(info, appUpdateType, activity);
        } catch (Exception e) {
            logError(e);
        }
    }

    public void completeUpdate() {
        if (updateClient != null) {
            updateClient.completeUpdate();
        }
    }

    public static void logError(Throwable e) {
        Log.e(TAG, "Update error: " + e.getMessage(), e);
    }
}
