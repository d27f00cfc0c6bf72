/*
 * Carries out the choice made in the removal dialog on the files it was given. Each mode dismisses
 * the sheet first, hands the list to DownloadQuery, and then calls MainActivity.refreshAdapters so
 * the shown lists reflect the change.
 */
package app.dialog;

import android.content.DialogInterface;

import app.download2.DownloadQuery;

import com.obdefen.manager.activity.MainActivity;

import java.util.ArrayList;

/**
 * Mode 0 passes items to DownloadQuery.startWorker with false; any other mode deletes them through
 * DownloadQuery.deleteItems.
 */
public final class RemoveConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FileActionSheet sheet;
    /**
     * Files to act on; ActionClickListener2 passes a one-element list holding the sheet's file.
     */
    public final ArrayList items;

    public RemoveConfirmListener(FileActionSheet sheet, ArrayList file, int i) {
        this.mode = i;
        this.sheet = sheet;
        this.items = file;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                FileActionSheet f = sheet;
                f.dismiss();
                // Mode 0, the neutral button, passes the list to startWorker with false instead of
                // deleting it here.
                DownloadQuery.startWorker(items, false);
                MainActivity.refreshAdapters();
                if (f.adLoader != null) {
                    MainActivity.refreshAdapters();
                }
                break;
            default:
                FileActionSheet f2 = sheet;
                f2.dismiss();
                DownloadQuery.deleteItems(items);
                MainActivity.refreshAdapters();
                if (f2.adLoader != null) {
                    MainActivity.refreshAdapters();
                }
                break;
        }
    }
}
