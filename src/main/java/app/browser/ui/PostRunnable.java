/*
 * A deferred action posted to a Handler, whose mode is set by the constructor used: the
 * WebView-client constructor takes it from its last argument, and the file-sheet constructor fixes
 * it at 2. The Object fields are reused with different meanings per mode, so run() casts them back
 * according to mode. Modes 0 and 1 run the same steps, and mode 2 updates the views of a dialog
 * only while it is still showing.
 */
package app.browser.ui;

import android.view.View;

import app.action2.TaskRunnable;
import androidx.appcompat.app.AlertDialog;
import app.dialog.FileActionSheet;
import com.obdefen.manager.browser.BrowserActivity;

public final class PostRunnable implements Runnable {
    public final Object callback;
    public final boolean newTab;
    public final Object current;
    public final int mode;
    public final Object blocker;
    public final Object task;

    /**
     * Mode 2: the handler is not stored; the dialog goes to blocker, block2 to current, current to
     * callback, responder to newTab and context to task.
     */
    public PostRunnable(FileActionSheet handler, AlertDialog action, View block2, View current, boolean responder, View context) {
        this.mode = 2;
        this.blocker = action;
        this.current = block2;
        this.callback = current;
        this.newTab = responder;
        this.task = context;
    }

    /**
     * The client goes to blocker, the flag array to current, the URL to callback, the boolean to
     * newTab, the TaskRunnable to task and the int to mode; BrowserWebViewClient passes 0 for
     * overridden navigations and 1 for page starts.
     */
    public PostRunnable(BrowserWebViewClient client, boolean[] blocker, String current, boolean callback, TaskRunnable newTab, int current2) {
        this.mode = current2;
        this.blocker = client;
        this.current = blocker;
        this.callback = current;
        this.newTab = callback;
        this.task = newTab;
    }

    @Override
    public final void run() {
        // Modes 0 and 1 hand a URL to the activity, mode 2 swaps the views of a showing dialog
        switch (this.mode) {
            case 0:
                BrowserWebViewClient browserWebViewClient = (BrowserWebViewClient) this.blocker;
                String str = (String) this.callback;
                TaskRunnable taskRunnable = (TaskRunnable) this.task;
                BrowserChromeClient browserChromeClient = browserWebViewClient.current;
                BrowserActivity browserActivity = browserChromeClient.activity;
                // The flag array is shared by reference, so a flag set after posting but before
                // this runs still blocks the hand-off; e.g. {true} skips handlePopupUrl while the
                // task below still runs.
                if (browserActivity != null && !((boolean[]) this.current)[0]) {
                    browserActivity.handlePopupUrl(browserChromeClient.callback, str, this.newTab, false);
                }
                // Runs whether or not the URL was handed on.
                taskRunnable.run();
                break;
            case 1:
                BrowserWebViewClient browserWebViewClient2 = (BrowserWebViewClient) this.blocker;
                String str2 = (String) this.callback;
                TaskRunnable taskRunnable2 = (TaskRunnable) this.task;
                BrowserChromeClient browserChromeClient2 = browserWebViewClient2.current;
                BrowserActivity browserActivity2 = browserChromeClient2.activity;
                if (browserActivity2 != null && !((boolean[]) this.current)[0]) {
                    browserActivity2.handlePopupUrl(browserChromeClient2.callback, str2, this.newTab, false);
                }
                taskRunnable2.run();
                break;
            default:
                AlertDialog authDialog = (AlertDialog) this.blocker;
                View view = (View) this.current;
                View view2 = (View) this.callback;
                View view3 = (View) this.task;
                try {
                    // The dialog may have been dismissed between posting and running, so the views
                    // change only while it is showing: current is hidden, callback is shown, and
                    // when newTab is false task is passed to disableInternalOption. Every
                    // Throwable is swallowed.
                    if (authDialog.isShowing()) {
                        view.setVisibility(View.GONE);
                        view2.setVisibility(View.VISIBLE);
                        if (!this.newTab) {
                            try {
                                FileActionSheet.disableInternalOption(view3);
                                break;
                            } catch (Throwable ignored) {
                            }
                        }
                    }
                    break;
                } catch (Throwable ignored) {
                    break;
                }
        }
    }
}
