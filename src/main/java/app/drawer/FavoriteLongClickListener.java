/*
 * Long-pressing a favorites chip looks up its list by the chip's id tag and offers to edit it. The
 * built-in "default_favorites" list goes straight to the rename dialog. Other lists get a
 * Rename/Delete menu styled for the current theme. A chip with no tag or an unknown id does
 * nothing, but the press is still consumed.
 */
package app.drawer;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

import app.action2.ListDialogClickListener;
import app.action2.PanelController;
import app.action2.TextColorApplier;
import app.favorites.FavoriteEntry;

public final class FavoriteLongClickListener implements View.OnLongClickListener {
    public final FavoritesBar owner;

    public FavoriteLongClickListener(FavoritesBar bar) {
        this.owner = bar;
    }

    @Override
    public final boolean onLongClick(View v) {
        FavoritesBar bar = owner;
        PanelController cb = bar.callbacks;
        String key = (String) v.getTag(R.id.type_id_tag);
        if (key != null) {
            FavoriteEntry entry = bar.favoritesStore.findList(key);
            if (entry != null) {
                MainActivity activity = cb.activity;
                if ("default_favorites".equals(entry.id)) {
                    activity.showRenameDialog(entry);
                } else {
                    // The item positions passed to ListDialogClickListener follow this array: 0 is
                    // rename, 1 is delete.
                    String[] options = new String[]{
                            activity.getString(R.string.rename),
                            activity.getString(R.string.delete)
                    };

                    AlertDialog dialog = new AlertDialog.Builder(activity)
                            .setTitle(entry.title)
                            .setItems(options, new ListDialogClickListener(activity, entry, 0))
                            .create();
                    dialog.show();

                    // Only mode 1 counts as dark here. Mode 0 and any other value use gray_600.
                    boolean isDarkTheme = SettingsPref.resolveThemeMode(activity) == 1;
                    int textColor = isDarkTheme ? Color.WHITE : androidx.core.content.ContextCompat.getColor(activity, R.color.gray_600);
                    Typeface regularFont = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_regular);

                    ListView listView = dialog.getListView();
                    if (listView != null) {
                        // The styling is posted to the list view, so it runs on a later turn of
                        // the UI thread, after show() has returned.
                        listView.post(new TextColorApplier(listView, textColor, regularFont, 0));
                    }
                }
            }
        }
        // Returning true consumes the press, so the chip's click listener does not also fire.
        return true;
    }
}
