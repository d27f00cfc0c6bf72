package androidx.emoji2.text;

import android.view.View;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.dialog.DownloadEditor;

import app.download2.DownloadQuery;
import app.download2.DownloadTask;
import app.util.AppUtils;

/**
 * The app's runnables that take at most one value (not an emoji2 class); kind picks the branch.
 * 3 service start: resume the downloads flagged as interrupted (own thread); 7 close the main
 * drawer; 11 the listed download was renamed; 13/14 the file on disk was renamed/deleted; 15 the
 * link is a download host page that resolving left unchanged: the load button opens it in the
 * browser; 16 the editor's information request finished; editor: the old entry was removed, so
 * the new one is added.
 */
public final class p_2 implements Runnable {
    public final int kind;
    public final DownloadEditor editor;

    public p_2(int kind) {
        this.kind = kind;
        this.editor = null;
    }

    public p_2(DownloadEditor editor) {
        this.kind = 0;
        this.editor = editor;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DownloadEditor.existingItem = null;
                if (editor.startDownload(false)) {
                    editor.finish();
                } else {
                    editor.updateButtonStates();
                }
                return;
            }
            case 3:
                DownloadQuery.resumePending();
                return;
            case 7:
                if (MainActivity.drawerLayout != null && MainActivity.drawerView != null) {
                    MainActivity.drawerLayout.closeDrawer(MainActivity.drawerView);
                }
                return;
            case 11:
                // The listed entry now has another name, so the new link no longer clashes.
                DownloadEditor.existingItem = null;
                if (DownloadEditor.addButton != null) DownloadEditor.addButton.setText(R.string.edtadds);
                MainActivity.refreshAdapters();
                return;
            case 13:
            case 14:
                if (DownloadEditor.fileRepeatLayout != null) DownloadEditor.hideLayout(DownloadEditor.fileRepeatLayout);
                return;
            case 15:
                DownloadEditor.pendingFlag = true;
                if (DownloadEditor.loadButton != null) {
                    DownloadEditor.loadButton.setText(R.string.browser);
                    DownloadEditor.loadButton.setEnabled(true);
                }
                return;
            default: {
                // The HEAD probe is done: its size and the server's file name are shown.
                DownloadTask probe = DownloadEditor.activeItem;
                if (probe == null || DownloadEditor.sizeText == null) return;
                DownloadEditor.progressBar.setVisibility(View.GONE);
                DownloadEditor.expectedSize = probe.size;
                DownloadEditor.sizeText.setText(probe.size > 0 ? AppUtils.formatSize(probe.size) : "?");
                DownloadEditor.sizeText.setVisibility(View.VISIBLE);
                String name = probe.fileName;
                if (name != null && name.length() != 0) {
                    // The link answers with a name, so it can be started now.
                    if (DownloadEditor.loadButton != null) DownloadEditor.loadButton.setEnabled(true);
                    DownloadEditor.urlHint = name;
                    if (DownloadEditor.getNameText().compareTo(AppUtils.extractFileName(DownloadEditor.getAddressText())) == 0) {
                        DownloadEditor.setNameText(name);
                    }
                }
                return;
            }
        }
    }
}
