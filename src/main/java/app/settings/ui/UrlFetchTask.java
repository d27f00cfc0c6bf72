package app.settings.ui;

import com.obdefen.manager.dialog.DownloadEditor;

import app.dialog.DownloadEditorClickListener;
import app.util.DownloadUtils;

/**
 * Resolves a download-host link off the UI thread, then adds it from DownloadEditor: mode 1 adds
 * without starting, mode 2 adds and starts. The editor closes when the add succeeds.
 */
public final class UrlFetchTask extends Thread {

    public final int mode;
    public final DownloadEditorClickListener listener;
    public final String url;

    public UrlFetchTask(int mode, DownloadEditorClickListener listener, String url) {
        this.mode = mode;
        this.listener = listener;
        this.url = url;
    }

    @Override
    public final void run() {
        String resolved = DownloadUtils.resolveRedirectLink2(url);
        if (resolved != null && resolved.length() != 0) {
            DownloadEditor.currentUrl = resolved;
        }
        final DownloadEditor editor = listener.editor;
        editor.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (editor.startDownload(mode == 2)) {
                    editor.finish();
                }
            }
        });
    }
}
