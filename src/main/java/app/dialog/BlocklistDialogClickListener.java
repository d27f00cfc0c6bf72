/*
 * Sends each click on the blocklist update dialog to one action, chosen by an integer fixed at
 * construction. An action can start a download, cancel a running one, or close the dialog after
 * either starting the ad blocker or asking the host to reload it with true or false. Each branch
 * reads the dialog's downloading flag, downloader and host directly. The dialog's onCreate wires
 * action 0 to the positive button and action 1 to the negative button.
 */
package app.dialog;

import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

import java.net.HttpURLConnection;

import app.adblock.AdBlocker;
import app.adblock.RemoteAdBlockManager;
import app.browser.ui.BrowserAdCallback;

public final class BlocklistDialogClickListener implements View.OnClickListener {
public final int action;
public final BlocklistUpdateDialog dialog;

/**
 * The byte argument only gives this constructor its own signature; action is stored as given.
 */
public BlocklistDialogClickListener(BlocklistUpdateDialog dialog, int action, byte marker) {
    this.action = action;
    this.dialog = dialog;
}

public BlocklistDialogClickListener(final BlocklistUpdateDialog dialog, int action) {
    this.action = 2;
    this.dialog = dialog;
}

@Override // android.view.View.OnClickListener
public final void onClick(View view) {
    switch (this.action) {
        // Positive button: begins a download unless one is already running, so a second tap while
        // downloading does nothing.
        case 0:
            BlocklistUpdateDialog blocklistUpdateDialog = this.dialog;
            if (!blocklistUpdateDialog.downloading.get()) {
                blocklistUpdateDialog.startDownload();
                return;
            }
            return;
        // Negative button: acts as Cancel during a download and as Later otherwise, the same split
        // the dialog's onBackPressed makes.
        case 1:
            BlocklistUpdateDialog currentDialog = this.dialog;
            if (currentDialog.downloading.get()) {
                // Marks the cancel and sets the downloader's run flag to true, the flag
                // startDownload resets to false before queuing work. It then disconnects any open
                // connection and ignores failures there. The dialog stays open.
                currentDialog.cancelled.set(true);
                RemoteAdBlockManager remoteAdBlockManager = currentDialog.downloader;
                if (remoteAdBlockManager != null) {
                    remoteAdBlockManager.run.set(true);
                    HttpURLConnection httpURLConnection = remoteAdBlockManager.conn;
                    if (httpURLConnection != null) {
                        try {
                            httpURLConnection.disconnect();
                            return;
                        } catch (Exception ignored) {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            } else {
                // When not downloading, starts the ad blocker asynchronously, but only while the
                // browser is active and ignoring any exception, then closes the dialog.
                BrowserAdCallback browserAdCallback = currentDialog.host;
                if (browserAdCallback != null) {
                    BrowserActivity browserActivity = browserAdCallback.browser;
                    if (browserActivity.isActive()) {
                        try {
                            AdBlocker.initAsync(browserActivity);
                        } catch (Exception ignored) {
                        }
                    }
                }
                currentDialog.dismiss();
                return;
            }
        // Asks the host to reload the ad blocker with true, then dismisses; with no host it only
        // dismisses.
        case 2:
            BlocklistUpdateDialog reloadDialog = this.dialog;
            BrowserAdCallback reloadHost = reloadDialog.host;
            if (reloadHost != null) {
                reloadHost.reloadAdBlocker(true);
            }
            reloadDialog.dismiss();
            return;
        // Calls startDownload directly; its own downloading check still prevents a second
        // concurrent download.
        case 3:
            this.dialog.startDownload();
            return;
        case 4:
            BlocklistUpdateDialog closingDialog = this.dialog;
            BrowserAdCallback closingHost = closingDialog.host;
            if (closingHost != null) {
                BrowserActivity closingBrowser = closingHost.browser;
                if (closingBrowser.isActive()) {
                    try {
                        AdBlocker.initAsync(closingBrowser);
                    } catch (Exception ignored) {
                    }
                }
            }
            closingDialog.dismiss();
            return;
        case 5:
            this.dialog.startDownload();
            return;
        // Any other action value reloads with false and dismisses.
        default:
            BlocklistUpdateDialog skipDialog = this.dialog;
            BrowserAdCallback skipHost = skipDialog.host;
            if (skipHost != null) {
                skipHost.reloadAdBlocker(false);
            }
            skipDialog.dismiss();
            return;
    }
}
}
