package app.installer;

import com.obdefen.manager.dialog.DownloadEditor;

import app.dialog.FileRenameTask;
import app.download2.DownloadTask;
import app.download2.DownloadThread;
import app.util.AppUtils;

/**
 * Runs on the UI thread after FileRenameTask resolved a link: kind 14 for a typed address, 15 for
 * one picked from the link list. It starts an information request (a HEAD probe, no file) for the
 * resolved address as DownloadEditor.activeItem; DownloadThread refreshes the editor when done.
 */
public final class PostedAction implements Runnable {

    public final FileRenameTask task;
    public final String resolved;
    public final int kind;

    public PostedAction(FileRenameTask task, String resolved, int kind, boolean unused) {
        this.task = task;
        this.resolved = resolved;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Nothing is started for a paused editor or an empty link.
        if (!DownloadEditor.isResumed || resolved == null || resolved.length() == 0) {
            return;
        }
        DownloadEditor.cancelActiveItem();
        String name = DownloadEditor.getNameText();
        if (name.length() == 0) {
            name = AppUtils.extractFileName(resolved);
        }
        DownloadTask probe = new DownloadTask();
        probe.setUrlAndName(resolved, name);
        probe.ready = true;
        // Status 5 makes the segment request a HEAD.
        probe.status = 5;
        // Set before the address changes, so the address watcher does not start another request.
        DownloadEditor.activeItem = probe;
        if (resolved.compareTo(DownloadEditor.getAddressText()) != 0) {
            try {
                DownloadEditor.addressField.setText(resolved);
                DownloadEditor.addressField.setSelection(DownloadEditor.addressField.length());
            } catch (Throwable ignored) {
            }
        }
        new DownloadThread(probe).start();
    }
}
