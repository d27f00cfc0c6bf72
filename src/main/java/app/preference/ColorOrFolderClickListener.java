/*
 * Dialog click handler with two jobs selected by mode. Mode 0 takes the hex text from a
 * colour-entry dialog, turns it into the preference's working colour, and redraws the picker's
 * swatches and cursors. Any other mode treats data as the folder names behind the clicked list. It
 * dismisses the shared CursorUtil dialog, then either opens the chosen folder in the DialogPath
 * or, for the clear-all entry, asks it for list dialog 2.
 */
package app.preference;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import app.analytics.CursorUtil;
import app.util.AppUtils;

import com.obdefen.manager.R;
import com.obdefen.manager.dialog.DialogPath;

import java.io.File;

public final class ColorOrFolderClickListener implements DialogInterface.OnClickListener {

    public final View.OnClickListener listener;
    public final Object data;
    public final int mode;

    public ColorOrFolderClickListener(View.OnClickListener listener, Object data, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (mode) {
            case 0: {
                EditText t = (EditText) data;
                ColorEntryClickListener ccl = (ColorEntryClickListener) listener;

                // Stays -1 when parsing fails, for example on empty text, non-hex characters, or
                // eight digits above 7fffffff such as "ffffffff", which overflow int; all of these
                // end up as 0.
                int value = -1;

                try {
                    value = Integer.parseInt(t.getText().toString().trim(), 16);
                } catch (Throwable ignored) {
                }

                // -1 means unset, anything else gets the opaque alpha byte back
                value = value == -1 ? 0 : value + -16777216;
                // For example "ff0000" parses to 16711680, and adding -16777216 gives -65536, that
                // is 0xFFFF0000. Only the working colour changes here; persisting waits for the
                // preference dialog's positive button.
                ccl.picker.preference.currentColor = value;

                ColorPickerView picker = ccl.picker;
                ColorPreference preference = picker.preference;

                picker.setColors(preference.persistedColor, preference.currentColor);
                // setColors has just recomputed hsv from the new colour, so both cursors are moved
                // after it.
                ccl.picker.updateHueCursor();
                ccl.picker.updateSatBriCursor();
                ColorPreference.hideKeyboard(t);
            }
            return;

            default: {
                DialogPath l = (DialogPath) listener;

                if (CursorUtil.dialog != null) try {
                    CursorUtil.dialog.dismiss();
                } catch (Throwable ignored) {
                }

                // Cleared even when dismiss threw, so the old dialog reference is not used again.
                CursorUtil.dialog = null;

                String[] folders = (String[]) data;
                // id is the clicked position and must be a valid index into folders.
                String item = folders[id];

                if (item.compareToIgnoreCase(AppUtils.getStringSafe(R.string.clear_all)) != 0) {
                    l.pendingPath = l.buildPath(item);
                    // The parent of the built path becomes the shared current path and is created
                    // on disk before the list is refreshed.
                    DialogPath.currentPath = AppUtils.getParentPath(l.pendingPath, l.checkedState.length() == 4);

                    new File(DialogPath.currentPath).mkdirs();
                    l.refreshList();
                } else
                    l.showListDialog(2);
            }
            break;
        }

    }
}
