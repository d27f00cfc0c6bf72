package app.download2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.obdefen.manager.R;

import app.util.AppUtils;
import app.util.DownloadUtils;
import app.util.ProgressCallback;

/**
 * Opens a finished file that could not be read directly once the user has granted access to its
 * folder: the file is then reached through that grant and shown with ACTION_VIEW.
 */
public final class OpenFileCallback implements ProgressCallback {

    public final DownloadTask task;
    public final String path;
    public final String mimeType;
    public final Context context;

    public OpenFileCallback(DownloadTask task, String path, String mimeType, Context context) {
        this.task = task;
        this.path = path;
        this.mimeType = mimeType;
        this.context = context;
    }

    @Override // app.util.ProgressCallback
    public final void onCancelled() {
        AppUtils.showToast(AppUtils.appContext, AppUtils.getStringSafe(R.string.folder_access_failed));
    }

    @Override // app.util.ProgressCallback
    public final void onComplete() {
        Uri uri = DownloadUtils.getFileUriWithSaf(context, path);
        if (uri == null) {
            AppUtils.showToast(AppUtils.appContext, AppUtils.getStringSafe(R.string.failed_to_open_file));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppUtils.showToast(AppUtils.appContext, AppUtils.getStringSafe(R.string.failed_to_open_file));
        }
    }
}
