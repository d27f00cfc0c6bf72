/*
 * Handles a pick from a dialog of string choices. Both modes first dismiss the dialog held in
 * SqlUtil.currentDialog and clear that reference. Mode 0 puts the URL extracted from the chosen
 * entry into DownloadEditor's address field and may start a background info request, while any
 * other mode sets the chosen entry as the name.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import app.installer.SqlUtil;
import app.util.AppUtils;

import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;

public final class ChoiceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final String[] items;

    public ChoiceClickListener(String[] items, int mode) {
        this.mode = mode;
        this.items = items;
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        switch (mode) {
            case 0:
                // The shared reference is cleared even when dismiss throws, so a later handler
                // never tries to dismiss this dialog again.
                Dialog dialog = SqlUtil.currentDialog;
                if (dialog != null) {
                    try {
                        dialog.dismiss();
                    } catch (Throwable ignored) {}
                }
                SqlUtil.currentDialog = null;

                // An index outside the items, such as a negative value from a dialog button rather
                // than a list row, still dismisses the dialog but leaves the editor unchanged.
                if (which >= 0 && which < items.length) {
                    DownloadEditor.cancelActiveItem();
                    String selectedPath = items[which];

                    try {
                        // The cursor is moved to the end of the new address; any failure here is
                        // swallowed so the info request below can still start.
                        DownloadEditor.addressField.setText(AppUtils.extractUrl(selectedPath));
                        DownloadEditor.addressField.setSelection(
                                DownloadEditor.addressField.length());
                    } catch (Throwable ignored) {}

                    String path = items[which];
                    // Info is requested only when the setting is on and AppUtils.isNetworkAvailable()
                    // holds; the load button is disabled and size and extra info are hidden before
                    // SortPanel starts.
                    if (SettingsPref.requestInfoOnIntercept && AppUtils.isNetworkAvailable()) {
                        DownloadEditor.loadButton.setEnabled(false);
                        DownloadEditor.progressBar.setVisibility(View.VISIBLE);
                        DownloadEditor.nameListButton.setVisibility(View.GONE);

                        DownloadEditor.sizeText.setVisibility(View.GONE);
                        if (DownloadEditor.resumeLayout != null) {
                            DownloadEditor.resumeLayout.setVisibility(View.GONE);
                        }
                        // The request runs on its own thread with mode 2; this handler leaves the
                        // load button disabled and the size and resume views hidden.
                        new FileRenameTask(path, 2).start();
                    }
                }
                break;
            default:
                Dialog dialog2 = SqlUtil.currentDialog;
                if (dialog2 != null) {
                    try {
                        dialog2.dismiss();
                    } catch (Throwable ignored) {}
                }
                SqlUtil.currentDialog = null;

                DownloadEditor.setNameText(items[which]);
                break;
        }
    }
}
