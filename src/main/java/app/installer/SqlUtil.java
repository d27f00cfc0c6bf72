/*
 * Shows a choice dialog over the active DownloadEditor, fills it from the editor's static state,
 * and marks the current address or name text as the selected row. The shown items go to
 * ChoiceClickListener, with 0 for mode 1 and 1 for any other mode, and the dialog is kept in
 * currentDialog.
 */
package app.installer;

import android.app.AlertDialog;
import android.app.Dialog;

import com.obdefen.manager.dialog.DownloadEditor;
import com.obdefen.manager.setting.SettingsPref;

import java.util.ArrayList;

import app.dialog.ChoiceClickListener;
import app.dialog.SelectableListAdapter;
import app.util.AppUtils;

/**
 * The DownloadEditor pick lists. Mode 1 lists the links found on the clipboard, mode 2 the names
 * known for the address (derived from it and sent by the server). The shown dialog is kept in
 * currentDialog.
 */
public final class SqlUtil {

    public static Dialog currentDialog;

    public static void setListMode(int mode) {
        DownloadEditor editor = DownloadEditor.activeInstance;
        // Without a live editor no dialog is built, and currentDialog keeps its old value.
        if (editor == null || editor.isFinishing()) {
            return;
        }
        ArrayList<String> list = new ArrayList<>();
        String selected;
        // Any mode other than 1 takes the name branch.
        if (mode == 1) {
            for (Object link : DownloadEditor.clipboardLinks) {
                list.add((String) link);
            }
            selected = DownloadEditor.getAddressText();
        } else {
            String derived = AppUtils.extractFileName(DownloadEditor.getAddressText());
            if (derived != null && derived.length() != 0) {
                list.add(derived);
            }
            String hint = DownloadEditor.urlHint;
            // The server hint is left out when it equals the derived name, so a name such as
            // "a.zip" from both sources is listed once.
            if (hint != null && hint.length() != 0 && !list.contains(hint)) {
                list.add(hint);
            }
            selected = DownloadEditor.getNameText();
        }
        // An empty list shows nothing and leaves currentDialog unchanged.
        if (list.isEmpty()) {
            return;
        }
        String[] items = list.toArray(new String[0]);
        // Any theme mode other than 0 counts as dark.
        boolean dark = SettingsPref.resolveThemeMode(editor) != 0;
        AlertDialog.Builder builder = new AlertDialog.Builder(editor);
        builder.setCancelable(true);
        builder.setAdapter(new SelectableListAdapter(editor, items, selected, dark),
                new ChoiceClickListener(items, mode == 1 ? 0 : 1));
        try {
            currentDialog = builder.show();
        } catch (Throwable e) {
            // If show throws, no dialog is kept.
            currentDialog = null;
        }
    }
}
