/*
 * Pushes the browser activity's media history into the scanner dialog when run, reaching the
 * activity through the holder's secondary DownloadHolder host. Both mode values take the same
 * path, and the isAdded check makes a run after the dialog is detached do nothing.
 */
package app.browser.ui;

import app.core.DownloadHolder;
import app.core.JsonStateHolder;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * ListRefreshRunnable
 * Passes the activity's media list to DownloadScannerDialog while it is attached
 */
public final class ListRefreshRunnable implements Runnable {

    public final int mode;
    public final JsonStateHolder holder;
    public final DownloadScannerDialog dialog;

    public ListRefreshRunnable(JsonStateHolder holder, DownloadScannerDialog dialog, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.dialog = dialog;
    }

    /**
     * Execute list refresh
     */
    @Override
    public final void run() {
        if (mode == 0) {
            if (dialog.isAdded()) {
                // Casts require holder.secondary to be a DownloadHolder whose host is a
                // BrowserActivity; anything else throws ClassCastException.
                dialog.showDownloads(((BrowserActivity) ((DownloadHolder) holder.secondary).host).history);
            }
        } else {
            if (dialog.isAdded()) {
                dialog.showDownloads(((BrowserActivity) ((DownloadHolder) holder.secondary).host).history);
            }
        }
    }
}
