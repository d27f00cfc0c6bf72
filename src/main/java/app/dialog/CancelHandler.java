/*
 * Cancel listener whose mode picks the action. Mode 0 dismisses the installer dialog through
 * InstallerHelper. Any other mode clears DownloadTask.pendingInstallPath.
 */
package app.dialog;

import android.content.DialogInterface;

import app.download2.DownloadTask;
import app.installer.InstallerHelper;

public final class CancelHandler implements DialogInterface.OnCancelListener {
    public final int mode;

    public CancelHandler(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onCancel(DialogInterface d) {
        switch (mode) {
            case 0: InstallerHelper.dismissDialog(); break;
            default: DownloadTask.pendingInstallPath = null; break;
        }
    }
}
