/*
 * Handles DownloadEditor buttons by mode: 1 cancels and closes, 0 adds a download without starting
 * it, and any other mode adds and starts it. Both add paths first read the address and name fields
 * into DownloadEditor static state, make the name unique and cancel any active item, in that
 * order. Links on a download host go to UrlFetchTask instead. The editor closes only when
 * startDownload returns true, so a refused download leaves the dialog open.
 */
package app.dialog;

import android.content.Intent;
import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.service.DownloadService;

import app.settings.ui.UrlFetchTask;
import app.util.AppUtils;
import app.util.DownloadUtils;

/** Button click handling for DownloadEditor, selected by mode. */
public final class DownloadEditorClickListener implements View.OnClickListener {

    public final DownloadEditor editor;
    public final int mode;

    public DownloadEditorClickListener(DownloadEditor editor, int mode) {
        this.editor = editor;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 1:
                DownloadEditor.cancelActiveItem();
                editor.finish();
                break;
            default:
                DownloadEditor.currentUrl = DownloadEditor.getAddressText();
                DownloadEditor.currentName = DownloadEditor.getNameText();
                DownloadEditor.ensureUniqueName(editor);
                DownloadEditor.cancelActiveItem();
                // A pending link that is not HLS is handed to BrowserActivity with ModeE 2 instead
                // of being downloaded here; pendingFlag is cleared so the next click takes the
                // normal path.
                if (DownloadEditor.pendingFlag && !DownloadEditor.isHls) {
                    Intent intent = new Intent(AppUtils.appContext, BrowserActivity.class);
                    AppUtils.startIntentThread(intent.putExtra(Intent.EXTRA_TEXT, DownloadEditor.currentUrl).putExtra("ModeE", 2));
                    DownloadEditor.pendingFlag = false;
                    editor.finish();
                } else if (DownloadUtils.isDownloadHost(DownloadEditor.currentUrl)) {
                    // UrlFetchTask gets this listener and code 2, while the add-only button passes
                    // code 1; the editor is not closed here.
                    new UrlFetchTask(2, this, DownloadEditor.currentUrl).start();
                } else if (!DownloadService.running) {
                    // Downloads run only while the service does: the task is added flagged as
                    // interrupted, and the service resumes it when it starts.
                    if (editor.startDownload(false)) {
                        DownloadEditor.currentItem.wasDownloading = true;
                        AppUtils.startDownloadService(editor);
                        editor.finish();
                    }
                } else if (editor.startDownload(true))
                    editor.finish();
                break;
            case 0:
                DownloadEditor.currentUrl = DownloadEditor.getAddressText();
                DownloadEditor.currentName = DownloadEditor.getNameText();
                DownloadEditor.ensureUniqueName(editor);
                DownloadEditor.cancelActiveItem();
                if (DownloadUtils.isDownloadHost(DownloadEditor.currentUrl)) {
                    new UrlFetchTask(1, this, DownloadEditor.currentUrl).start();
                } else if (editor.startDownload(false))
                    editor.finish();
                break;
        }
    }

}
