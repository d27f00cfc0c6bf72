package app.dialog;

import androidx.emoji2.text.p_2;

import com.obdefen.manager.dialog.DownloadEditor;

import java.io.File;

import app.installer.PostedAction;

/** Background rename and link resolution for DownloadEditor, selected by mode. */
public final class FileRenameTask extends Thread {

    public final String url;
    public final int mode;

    public FileRenameTask(String url, int mode) {
        this.url = url;
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Mode 0 renames existingFile to the path held in url. Other modes resolve the link and
        // post the result to the address field with differing codes. View.post runs it on the UI
        // thread.
        switch (mode) {
            case 1: {
                // Resolve the link and post the result to the address field
                String resolved = DownloadEditor.resolveLink(url);
                DownloadEditor.addressField.post(new PostedAction(this, resolved, 14, false));
                break;
            }
            default: {
                // Resolve the link and post the result to the address field
                String resolved = DownloadEditor.resolveLink(url);
                DownloadEditor.addressField.post(new PostedAction(this, resolved, 15, false));
                break;
            }
            case 0:
                // Rename the existing file
                if (DownloadEditor.existingFile.renameTo(new File(url)))
                    DownloadEditor.nameField.postDelayed(new p_2(13), 100);
                break;
        }
    }
}
