/*
 * Reacts to a tap on a row of the download list, reading and writing the static state kept on
 * MainActivity. With nothing selected, the tapped task's status decides the action: show the file
 * action sheet, start DownloadService for it, or reset its status or show a dialog. With a
 * selection active, the tap instead toggles the task in the selection and updates the action mode
 * title, ending selection mode when the set becomes empty. The adapters are refreshed at the end
 * of every handled tap.
 */
package app.action2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import app.compat.ActionHandler;
import app.dialog.FileActionSheet;
import app.download2.AppHelpers;
import app.download2.DownloadTask;
import app.download2.DownloadQuery;
import app.util.AppUtils;

import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.service.DownloadService;

public final class FileListItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView adapterView, View view, int n, long n2) {
        // Rows whose view type is 1 are ignored, as are all taps while no list adapter exists.
        if (MainActivity.listAdapter != null && MainActivity.listAdapter.getItemViewType(n) != 1) {
            // The tapped task is kept in the static currentTask, which every branch below reads.
            MainActivity.currentTask = (DownloadTask) MainActivity.listAdapter.getItem(n);
            if (MainActivity.currentTask == null) {
                return;
            }
            if (MainActivity.selectedItems == null) {
                return;
            }
            if (MainActivity.selectedItems.isEmpty()) {
                // Status 2 opens an action sheet for the file, but only if the main activity
                // instance exists and is not finishing.
                if (MainActivity.currentTask.status == 2) {
                    final DownloadTask currentTask = MainActivity.currentTask;
                    final MainActivity instance = MainActivity.instance;
                    if (instance != null && !instance.isFinishing() && currentTask != null) {
                        final FileActionSheet fileActionSheet = new FileActionSheet();
                        fileActionSheet.file = currentTask;
                        fileActionSheet.adLoader = new ActionHandler(5);
                        try {
                            fileActionSheet.show(instance.getSupportFragmentManager(), "FileActionBottomSheet");
                        } catch (Exception ex) {
                            // If the sheet cannot be shown, for example because the fragment
                            // manager rejects the transaction, the file is opened directly
                            // instead.
                            currentTask.openFile();
                        }
                    }
                } else if (MainActivity.currentTask.status == 0 || MainActivity.currentTask.status == 4) {
                    // Statuses 0 and 4 start the service, passing the task's position from
                    // DownloadQuery.indexOfItem as the "pos" extra.
                    AppUtils.appContext.startService(new Intent(AppUtils.appContext, DownloadService.class)
                            .putExtra("pos", DownloadQuery.indexOfItem(MainActivity.currentTask)));
                } else if (MainActivity.currentTask.status == 1 || MainActivity.currentTask.status == 3) {
                    // For statuses 1 and 3, a retryCount of exactly 1 shows dialog 2, and any
                    // other count sets the status back to 0.
                    if (MainActivity.currentTask.retryCount != 1) {
                        MainActivity.currentTask.status = 0;
                    } else {
                        AppHelpers.showDialog(2);
                    }
                }
            } else if (!MainActivity.selectedItems.contains(MainActivity.currentTask)) {
                MainActivity.selectedItems.add(MainActivity.currentTask);
                if (MainActivity.actionMode != null)
                    MainActivity.actionMode.setTitle(MainActivity.selectedItems.size() + " /" + MainActivity.listAdapter.items.size() + " ");
            } else {
                MainActivity.selectedItems.remove(MainActivity.currentTask);
                if (MainActivity.selectedItems.isEmpty()) {
                    // Deselecting the last item ends selection mode through clearSelection instead
                    // of updating the title.
                    MainActivity.clearSelection();
                } else if (MainActivity.actionMode != null) {
                    MainActivity.actionMode.setTitle(MainActivity.selectedItems.size() + " / " + MainActivity.listAdapter.items.size() + " ");
                }
            }
            // Runs after either path so the rows show the new status or selection state.
            MainActivity.refreshAdapters();
        }
    }
}
