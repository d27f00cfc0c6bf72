/*
 * Listens for in-app update install states and logs each one by name. It reacts to some of them:
 * status 11 (downloaded) is passed to the controller's completeUpdate, and status 2 logs bytes
 * downloaded over the total. Status 5 logs the error code, and both 5 and 4 release the
 * controller's registered install listener from its update client.
 */
package app.util;

import android.util.Log;

import app.log.AppLog;
import app.update.UpdateClient;

public final class InstallStateListener implements com.google.android.play.core.install.InstallStateUpdatedListener {
    public final UpdateController controller;

    public InstallStateListener(UpdateController controller) {
        this.controller = controller;
    }

    @Override
    public final void onStateUpdate(com.google.android.play.core.install.InstallState state) {
        UpdateController controller = this.controller;
        // The listener to release is read from the controller on every update, so it is whatever
        // the controller currently holds, not necessarily this instance.
        InstallStateListener listener = (InstallStateListener) controller.installListener;
        UpdateClient manager = (UpdateClient) controller.updateClient;
        StringBuilder sb = new StringBuilder("Install state: ");
        int status = state.installStatus();
        String str;
        // Codes without a name here are logged through AppLog.formatCode wrapped as "UNDEFINED("
        // and ")".
        switch (status) {
            case 0:
                str = "UNKNOWN";
                break;
            case 1:
                str = "PENDING";
                break;
            case 2:
                str = "DOWNLOADING";
                break;
            case 3:
                str = "INSTALLING";
                break;
            case 4:
                str = "INSTALLED";
                break;
            case 5:
                str = "FAILED";
                break;
            case 11:
                str = "DOWNLOADED";
                break;
            default:
                str = AppLog.formatCode(status, "UNDEFINED(", ")");
                break;
        }
        AppLog.appendAndLog(sb, str, "UpdateManager");

        int statusInt = state.installStatus();
        // A downloaded update is not installed on its own; it waits until the controller's
        // completeUpdate is called.
        if (statusInt == 11) {
            controller.completeUpdate();
        } else if (statusInt == 2) {
            long downloaded = state.bytesDownloaded();
            long total = state.totalBytesToDownload();
            Log.d("UpdateManager",
                    android.support.v4.media.e_2.t(downloaded, "Download progress: ", "/").append(total).toString());
        } else if (statusInt == 5) {
            Log.e("UpdateManager", "Update installation failed with error code: " + state.installErrorCode());
            // With no update client, nothing is released and the listener stays registered.
            if (manager != null) {
                manager.release(listener);
            }
        } else if (statusInt == 4) {
            if (manager != null) {
                manager.release(listener);
            }
        }
    }
}
