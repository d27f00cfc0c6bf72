/*
 * Shows a dialog that offers to download an ad-block list, then turns into a progress view while a
 * RemoteAdBlockManager fetches downloadUrl into downloadPath on its executor. The buttons, the
 * back key and dismiss all share the downloading and cancelled flags and the current downloader,
 * so stopping takes the same steps each time: set the downloader's run flag and disconnect its
 * connection. Dismiss also shuts down the executor. downloadUrl, downloadPath and host are public
 * fields read when startDownload and the button actions run, not at construction.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.media3.exoplayer.source.l_2;
import app.browser.MultiTypeHolder;
import app.adblock.AdBlocker;
import app.adblock.RemoteAdBlockManager;
import app.adblock.ServiceUnavailableTask;
import app.browser.ui.BrowserAdCallback;

public final class BlocklistUpdateDialog extends Dialog {
public BrowserAdCallback host;
public String downloadUrl;
public String downloadPath;
public ImageView iconView;
public TextView titleView;
public TextView messageView;
public ProgressBar progressBar;
public TextView progressText;
public Button positiveButton;
public Button negativeButton;
/**
 * Replaced on every startDownload and set to null by dismiss, so each use checks it for null
 * first.
 */
public RemoteAdBlockManager downloader;
/**
 * Blocks a second startDownload while true; cancelled is cleared at each start and set by the
 * cancel paths.
 */
public final AtomicBoolean downloading = new AtomicBoolean(false);
public final AtomicBoolean cancelled = new AtomicBoolean(false);
public final AtomicBoolean dismissed = new AtomicBoolean(false);

@Override // android.app.Dialog
public final void dismiss() {
    // Each teardown step below has its own catch, so one failing step does not skip super.dismiss.
    this.dismissed.set(true);
    try {
        if (this.downloader != null) {
            RemoteAdBlockManager remoteAdBlockManager = this.downloader;
            // Signals the running task, cuts its connection and stops its executor, then drops the
            // reference.
            remoteAdBlockManager.run.set(true);
            if (remoteAdBlockManager.conn != null) {
                try {
                    remoteAdBlockManager.conn.disconnect();
                } catch (Exception ignored) {
                }
            }
            if (this.downloader.ex != null) {
                try {
                    if (!this.downloader.ex.isShutdown()) {
                        this.downloader.ex.shutdown();
                    }
                } catch (Exception ignored) {
                }
            }
            this.downloader = null;
        }
        super.dismiss();
    } catch (Exception ignored) {
    }
}

@Override // android.app.Dialog
public final void onBackPressed() {
    // During a download, Back only cancels, exactly like the negative button, and leaves the
    // dialog open. Otherwise it starts the ad blocker when the browser is active and closes the
    // dialog through super.onBackPressed.
    if (this.downloading.get()) {
        this.cancelled.set(true);
        if (this.downloader != null) {
            this.downloader.run.set(true);
            if (this.downloader.conn != null) {
                try {
                    this.downloader.conn.disconnect();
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
        BrowserAdCallback browserAdCallback = this.host;
        if (browserAdCallback != null) {
            BrowserActivity browserActivity = browserAdCallback.browser;
            if (browserActivity.isActive()) {
                try {
                    AdBlocker.initAsync(browserActivity);
                } catch (Exception ignored) {
                }
            }
        }
        super.onBackPressed();
    }
}

@Override // android.app.Dialog
public final void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    // 1 is Window.FEATURE_NO_TITLE, which has to be requested before setContentView.
    requestWindowFeature(1);
    setContentView(R.layout.dialog_update_blocklist);
    if (getWindow() != null) {
        // A transparent window background lets the layout's own drawable show; the window takes
        // full width (-1, MATCH_PARENT) and wraps its height (-2, WRAP_CONTENT).
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(-1, -2);
    }
    // Touching outside cannot close the dialog; only the buttons or Back do.
    setCanceledOnTouchOutside(false);
    this.iconView = (ImageView) findViewById(R.id.dialog_icon);
    this.titleView = (TextView) findViewById(R.id.dialog_title);
    this.messageView = (TextView) findViewById(R.id.dialog_message);
    this.progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    this.progressText = (TextView) findViewById(R.id.progress_text);
    this.positiveButton = (Button) findViewById(R.id.btn_positive);
    this.negativeButton = (Button) findViewById(R.id.btn_negative);
    // 8 is View.GONE: the icon and the progress views stay hidden until a download starts.
    this.iconView.setVisibility(8);
    this.progressBar.setVisibility(8);
    this.progressText.setVisibility(8);
    this.titleView.setText(R.string.blocklist_update_title);
    this.messageView.setText(R.string.blocklist_update_message);
    this.positiveButton.setText(R.string.update);
    this.negativeButton.setText(R.string.later);
    // The positive button maps to action 0 (start download) and the negative button to action 1
    // (cancel or later) in BlocklistDialogClickListener.
    this.positiveButton.setOnClickListener(new BlocklistDialogClickListener(this, 0, (byte) 0));
    this.negativeButton.setOnClickListener(new BlocklistDialogClickListener(this, 1, (byte) 0));
}

public final void startDownload() {
    // A call made while downloading is already true returns with no effect.
    if (!this.downloading.get()) {
        this.downloading.set(true);
        this.cancelled.set(false);
        // Shuts down the previous manager's executor before replacing the manager, so each attempt
        // runs on a new manager and executor.
        if (this.downloader != null) {
            try {
                if (this.downloader.ex != null && !this.downloader.ex.isShutdown()) {
                    this.downloader.ex.shutdown();
                }
            } catch (Exception ignored) {
            }
        }
        this.downloader = new RemoteAdBlockManager(getContext());
        this.iconView.setVisibility(8);
        this.titleView.setText(R.string.blocklist_downloading_title);
        this.messageView.setText(R.string.blocklist_downloading_message);
        // Switches to a determinate 0 to 100 bar at 0% (0 is View.VISIBLE), hides Update and turns
        // the negative button into an enabled Cancel.
        this.progressBar.setVisibility(0);
        this.progressBar.setIndeterminate(false);
        this.progressBar.setMax(100);
        this.progressBar.setProgress(0);
        this.progressText.setVisibility(0);
        this.progressText.setText("0%");
        this.positiveButton.setVisibility(8);
        this.negativeButton.setText(R.string.cancel);
        this.negativeButton.setEnabled(true);
        this.negativeButton.setVisibility(0);
        // Turns off the framework's default cancel; Back is handled by the overridden
        // onBackPressed instead.
        setCancelable(false);
        RemoteAdBlockManager remoteAdBlockManager = this.downloader;
        String url = this.downloadUrl;
        String path = this.downloadPath;
        MultiTypeHolder downloadCallback = new MultiTypeHolder(this, 26);
        Handler handler = remoteAdBlockManager.main;
        ExecutorService executorService = remoteAdBlockManager.ex;
        // Cleared before queuing so the new task does not start already flagged; the cancel paths
        // set it back to true.
        remoteAdBlockManager.run.set(false);
        try {
            // If the executor is shut down, or execute throws, a ServiceUnavailableTask is posted
            // to the main handler instead, with 0 or 1 telling the two cases apart, so the
            // callback still runs on the main thread.
            if (executorService.isShutdown()) {
                handler.post(new ServiceUnavailableTask(downloadCallback, 0));
            } else {
                executorService.execute(new l_2(remoteAdBlockManager, url, path, downloadCallback, 4));
            }
        } catch (Exception e) {
            Log.e("RemoteAdBlockManager", "Error executing download", e);
            handler.post(new ServiceUnavailableTask(downloadCallback, 1));
        }
    }
}

public BlocklistUpdateDialog(Context context) {
    super(context);
    // Created at construction, so a manager exists even before any download; startDownload
    // replaces it.
    this.downloader = new RemoteAdBlockManager(context);
}
}
