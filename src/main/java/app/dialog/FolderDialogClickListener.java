/*
 * Handles the folder dialog's buttons: action 0 accepts the last folder by appending it to the
 * shared DialogPath.currentPath, and any other action just closes the dialog.
 */
package app.dialog;

import android.view.View;

import com.obdefen.manager.dialog.DialogFolder;
import com.obdefen.manager.dialog.DialogPath;

public final class FolderDialogClickListener implements View.OnClickListener {
public final int action;
public final DialogFolder folder;

public FolderDialogClickListener(DialogFolder dialogFolder, int i) {
    this.action = i;
    this.folder = dialogFolder;
}

@Override // android.view.View.OnClickListener
public final void onClick(View view) {
    switch (this.action) {
        case 0:
            // For example "/storage/Download" with lastFolder "Music" becomes
            // "/storage/Download/Music".
            DialogPath.currentPath = DialogPath.currentPath + "/" + DialogFolder.lastFolder;
            this.folder.finish();
            return;
        default:
            this.folder.finish();
            return;
    }
}
}
