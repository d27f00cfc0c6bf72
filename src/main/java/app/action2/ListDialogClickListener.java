/*
 * Handles clicks in the favorites-list dialogs of MainActivity. Mode 0 is the per-list options
 * menu: item 0 opens renaming, and item 1 builds a delete confirmation whose positive button is a
 * new instance of this listener in mode 1. Any other mode performs the deletion: it removes the
 * matching entry from FavoriteListManager's list, drops that list's stored items, saves, and
 * rebuilds the favorites chips.
 */
package app.action2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;
import androidx.core.content.res.ResourcesCompat;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

import java.util.ArrayList;

// --- Thin listener containers ---
public final class ListDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final FavoriteEntry item;
    public ListDialogClickListener(MainActivity activity, FavoriteEntry item, int mode) {
        this.mode = mode; this.activity = activity; this.item = item;
    }
    @Override public void onClick(DialogInterface d, int which) {
        switch (mode) {
            case 0: {
        MainActivity a = this.activity;
        FavoriteEntry item = this.item;
        if (which == 0) {
            a.showRenameDialog(item);
        } else if (which == 1) {
            AlertDialog dlg = new AlertDialog.Builder(a)
                    .setTitle(R.string.delete_list)
                    .setMessage(a.getString(R.string.delete_list_confirm, item.title))
                    .setPositiveButton(R.string.delete, new ListDialogClickListener(a, item, 1))
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // The dialog is shown before its buttons are fetched, because AlertDialog creates its
            // buttons only when shown; before that, getButton returns null and the typeface could
            // not be applied.
            dlg.show();
            android.graphics.Typeface tf = ResourcesCompat
                    .getFont(a, R.font.tajawal_regular);
            if (tf != null) {
                android.widget.TextView btnPos = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                android.widget.TextView btnNeg = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (btnPos != null) btnPos.setTypeface(tf);
                if (btnNeg != null) btnNeg.setTypeface(tf);
            }
        }
                break;
            }
            default: {
        MainActivity a = this.activity;
        FavoriteEntry item = this.item;
        String id = item.id;
        if (id.equals(MainActivity.pendingUrl)) a.resetState();
        FavoriteListManager manager = FavoriteListManager.getInstance(a);
        // The default favorites list can never be removed
        if (!"default_favorites".equals(id)) {
            // Only the first entry with a matching id is removed, and the loop stops there, so no
            // index is used after the removal shifts the list. The key "list_items_" + id is
            // removed too, so that list's stored items do not outlive its entry.
            ArrayList lists = (ArrayList) manager.items;
            for (int i = 0; i < lists.size(); i++) {
                if (((FavoriteEntry) lists.get(i)).id.equals(id)) {
                    lists.remove(i);
                    ((SharedPreferences) manager.prefs).edit().remove("list_items_" + id).apply();
                    manager.saveLists();
                    break;
                }
            }
        }
        // The chips are rebuilt even when the id was the protected default list and nothing
        // changed.
        if (a.favoritesBar != null) a.favoritesBar.rebuildChips();
                break;
            }
        }
    }
}
