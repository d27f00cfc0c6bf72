/*
 * Turns an installation exception into a failure message through
 * InstallerHelper.showInstallFailed, and both kind branches do exactly the same. A message
 * containing "storage" in any letter case is replaced by the error_installation_storage string. A
 * null message becomes error_installation_generic, and any other message is shown as it is.
 */
package app.download2;

import com.obdefen.manager.R;

import app.installer.InstallerHelper;
import app.util.AppUtils;

public final class InstallErrorReporter implements Runnable {

    /**
     * Must be non-null, since run() calls getMessage() on it without a check.
     */
    public final Exception error;

    public final int kind;

    public InstallErrorReporter(Exception error, int kind) {
        this.kind = kind;
        this.error = error;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Exception exc = this.error;
                String msg = exc.getMessage();
                // Example: "Not enough Storage space" lowercases to text containing "storage" and
                // gets the storage string, while "Parse error" is passed through unchanged. A null
                // message stops at the first test, so contains() is never called on null.
                if (msg == null || !msg.toLowerCase().contains("storage")) {
                    if (msg == null) {
                        msg = AppUtils.getStringSafe(R.string.error_installation_generic);
                    }
                    InstallerHelper.showInstallFailed(msg, null);
                    break;
                } else {
                    InstallerHelper.showInstallFailed(AppUtils.getStringSafe(R.string.error_installation_storage), null);
                    break;
                }
            default:
                Exception exc2 = this.error;
                String msg2 = exc2.getMessage();
                if (msg2 == null || !msg2.toLowerCase().contains("storage")) {
                    if (msg2 == null) {
                        msg2 = AppUtils.getStringSafe(R.string.error_installation_generic);
                    }
                    InstallerHelper.showInstallFailed(msg2, null);
                    break;
                } else {
                    InstallerHelper.showInstallFailed(AppUtils.getStringSafe(R.string.error_installation_storage), null);
                    break;
                }
        }
    }
}
