package app.util;

import android.util.Log;

import app.log.AppLog;
import app.update.UpdateClient;

/**
 * Follows install-state changes for its controller's update, and finishes the install or
 * unregisters as each state requires.
 */
public final class InstallStateListener implements com.google.android.play.core.install.a_2 {
    public final UpdateController controller;

    public InstallStateListener(UpdateController controller) {
        this.controller = controller;
    }

    @Override
    public final void a(com.google.android.play.core.install.b_2 state) {
        UpdateController controller = this.controller;
        InstallStateListener listener = (InstallStateListener) controller.installListener;
        UpdateClient manager = (UpdateClient) controller.manager;
        StringBuilder sb = new StringBuilder("Install state: ");
        int status = state.a;
        String str;
        // The names are for the log only. Unlisted codes print as UNDEFINED(n).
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

        int statusInt = state.a;
        // The same 11 that UpdateResultListener checks: the download is done, so the install is
        // completed from here.
        if (statusInt == 11) {
            controller.completeUpdate();
        } else if (statusInt == 2) {
            long downloaded = state.b;
            long total = state.c;
            Log.d("UpdateManager",
                    android.support.v4.media.e_2.t(downloaded, "Download progress: ", "/").append(total).toString());
        } else if (statusInt == 5) {
            Log.e("UpdateManager", "Update installation failed with error code: " + state.d);
            // Releases the listener stored in the controller rather than this object.
            if (manager != null) {
                manager.release(listener);
            }
        } else if (statusInt == 4) {
            if (manager != null) {
                // The registry is changed only while holding manager's lock.
                synchronized (manager) {
                    manager.listenerRegistry.unregister(listener);
                }
            }
        }
    }
}
