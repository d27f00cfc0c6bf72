/*
 * Confirms or closes the path picker. On confirm it may remember the path for the remove option.
 * It then hands the chosen path either to the download editor or to DialogSite, depending on
 * DialogPath.useDefaultDir. Paths that are not SAF and not the default download directory are
 * recorded as kind-2 entries in TaskRegistry, after a matching or overflow entry is removed from
 * memory and from the database.
 */
package app.dialog;

import android.preference.PreferenceManager;
import android.view.View;

import com.obdefen.manager.dialog.DialogPath;
import com.obdefen.manager.dialog.DialogSite;
import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;

import app.download2.DatabaseWriteThread;
import app.download2.LineRecord;
import app.download2.TaskRegistry;
import app.util.AppUtils;
import app.util.DownloadUtils;

public final class PathDialogClickListener implements View.OnClickListener {
public final int action;
public final DialogPath dialog;

public PathDialogClickListener(DialogPath dialogPath, int i) {
    this.action = i;
    this.dialog = dialogPath;
}

@Override // android.view.View.OnClickListener
public final void onClick(View view) {
    switch (this.action) {
        case 0:
            DialogPath dialogPath = this.dialog;
            // Saved under REME_PATH only when the remove option is on and checkedState is not
            // empty.
            if (SettingsPref.removeFlag && dialogPath.checkedState.length() != 0) {
                SettingsPref.removePath = DialogPath.currentPath;
                PreferenceManager.getDefaultSharedPreferences(AppUtils.appContext).edit().putString("REME_PATH", SettingsPref.removePath).apply();
            }
            if (DialogPath.useDefaultDir) {
                // SAF paths are not passed on as a folder, so the editor gets an empty folder.
                // Other paths go through buildPath and are also kept in pendingPath.
                if (DownloadUtils.isSafPath(DialogPath.currentPath)) {
                    DownloadEditor.currentFolder = "";
                } else {
                    dialogPath.pendingPath = dialogPath.buildPath(DialogPath.currentPath);
                    DownloadEditor.currentFolder = dialogPath.pendingPath;
                }
                DownloadEditor.currentReferer = dialogPath.checkedState;
            } else {
                DialogSite.savePath = DialogPath.currentPath;
            }
            // Skips SAF paths, empty paths and the default download directory, which is compared
            // without regard to case.
            if (!DownloadUtils.isSafPath(DialogPath.currentPath) && DialogPath.currentPath.length() != 0 && DialogPath.currentPath.compareToIgnoreCase(SettingsPref.downloadDirs) != 0) {
                LineRecord find = TaskRegistry.find(2, DialogPath.currentPath);
                // If the path has no entry and there are more than 32 kind-2 entries, the 33rd
                // kind-2 entry (the oldest kept) is removed.
                if (find == null && TaskRegistry.filterByKind(2).size() > 32) {
                    find = (LineRecord) TaskRegistry.filterByKind(2).get(32);
                }
                if (find != null) {
                    ArrayList arrayList = TaskRegistry.items;
                    // Removed from the list under the list's lock, then deleted from storage on a
                    // background DatabaseWriteThread so the click does not wait on the database.
                    synchronized (arrayList) {
                        arrayList.remove(find);
                    }
                    ArrayList removed = new ArrayList();
                    removed.add(find);
                    new DatabaseWriteThread(removed, 1).start();
                }
                new LineRecord(2, DialogPath.currentPath, "");
            }
            dialogPath.finish();
            return;
        default:
            this.dialog.finish();
            return;
    }
}
}
