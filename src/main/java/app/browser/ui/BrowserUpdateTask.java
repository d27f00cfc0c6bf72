package app.browser.ui;

import app.core.DownloadHolder;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;

/**
 * Shows the scan outcome in the scanner sheet on the UI thread, while it is attached. Mode 0 shows
 * the activity's list (the suggestions that replaced it); mode 1 shows an empty list.
 */
public final class BrowserUpdateTask implements Runnable {
    public final int mode;
    public final DownloadHolder holder;
    public final DownloadScannerDialog dialog;

    public BrowserUpdateTask(DownloadHolder holder, DownloadScannerDialog dialog, int mode) {
        this.mode = mode;
        this.holder = holder;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        if (!this.dialog.isAdded()) return;
        if (this.mode == 0) {
            this.dialog.showDownloads(((BrowserActivity) this.holder.host).history);
        } else {
            this.dialog.showDownloads(new ArrayList());
        }
    }
}
