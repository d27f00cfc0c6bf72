/*
 * Handles the result of a folder access request for a download task, and both kind values behave
 * the same apart from the deferred action code. Cancellation shows the folder_access_failed toast
 * using the app context. Completion posts a DeferredTask built from this callback to the main
 * looper after 500 ms, with code 14 for kind 0 and 15 otherwise.
 */
package app.download2;

import android.os.Handler;
import android.os.Looper;

import com.obdefen.manager.R;

import app.ads.DeferredTask;
import app.util.AppUtils;
import app.util.ProgressCallback;

public final class FolderAccessCallback implements ProgressCallback {

    public final DownloadTask owner;

    public final int kind;

    public FolderAccessCallback(DownloadTask downloadTask, int kind) {
        this.kind = kind;
        this.owner = downloadTask;
    }

    @Override // app.util.ProgressCallback
    public final void onCancelled() {
        switch (this.kind) {
            case 0:
                AppUtils.showToast(AppUtils.appContext, AppUtils.getStringSafe(R.string.folder_access_failed));
                break;
            default:
                AppUtils.showToast(AppUtils.appContext, AppUtils.getStringSafe(R.string.folder_access_failed));
                break;
        }
    }

    @Override // app.util.ProgressCallback
    public final void onComplete() {
        switch (this.kind) {
            case 0:
                // Because the Handler is bound to the main looper, the follow-up runs on the main
                // thread half a second later, whichever thread calls onComplete.
                new Handler(Looper.getMainLooper()).postDelayed(new DeferredTask(this, 14), 500L);
                break;
            default:
                new Handler(Looper.getMainLooper()).postDelayed(new DeferredTask(this, 15), 500L);
                break;
        }
    }
}
