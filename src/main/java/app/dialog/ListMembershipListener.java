/*
 * Reacts to taps in the list-membership dialog that ActionClickListener2 builds from the same
 * entries list. The extra row after the last list closes that dialog and opens another one asking
 * for a new list name. Each other row adds or removes the sheet file's taskId in that list's
 * stored ids through FavoriteListManager, applied as each row is toggled.
 */
package app.dialog;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;

import com.obdefen.manager.R;

import java.util.ArrayList;

public final class ListMembershipListener implements DialogInterface.OnMultiChoiceClickListener {

    public final FileActionSheet sheet;
    /**
     * The same entries the dialog rows were built from, so row n maps to lists.get(n).
     */
    public final ArrayList lists;
    public final FavoriteListManager store;

    public ListMembershipListener(FileActionSheet file, ArrayList lists, FavoriteListManager manager) {
        this.sheet = file;
        this.lists = lists;
        this.store = manager;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
        final FileActionSheet f = sheet;
        final ArrayList l = lists;
        final FavoriteListManager m = store;

        // The extra last row opens a dialog for creating a new list
        if (which == l.size()) {
            dialog.dismiss();
            if (f.getContext() != null) {
                final EditText input = new EditText(f.getContext());
                input.setHint(R.string.list_name);
                input.setSingleLine(true);

                // 16dp converted to pixels by screen density, e.g. 48 px at density 3.0; the top
                // margin is half of that and the bottom margin is 0.
                int pad = (int) (16 * f.getResources().getDisplayMetrics().density);
                FrameLayout container = new FrameLayout(f.getContext());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT
                );
                params.setMargins(pad, pad / 2, pad, 0);
                input.setLayoutParams(params);
                container.addView(input);

                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(f.getContext());
                builder.setTitle(R.string.create_list);
                androidx.appcompat.app.AlertDialog dialog2 = builder
                        .setView(container)
                        .setPositiveButton(R.string.create, new androidx.media3.ui.o_2(7, f, input))
                        .setNegativeButton(R.string.cancel, null)
                        .create();

                dialog2.show();

                // The font is set after show() so getButton can return the buttons; the input
                // field gets the same font, and null buttons are skipped.
                Typeface tf = androidx.core.content.res.ResourcesCompat.getFont(f.getContext(), R.font.tajawal_regular);
                if (tf != null) {
                    TextView buttonPos = dialog2.getButton(DialogInterface.BUTTON_POSITIVE);
                    TextView buttonNeg = dialog2.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (buttonPos != null) buttonPos.setTypeface(tf);
                    if (buttonNeg != null) buttonNeg.setTypeface(tf);
                    input.setTypeface(tf);
                }
            }
            return;
        }

        FavoriteEntry list = (FavoriteEntry) l.get(which);
        if (!isChecked) {
            // Unchecking delegates removal of this taskId from the row's list to the manager.
            m.removeItem(f.file.taskId, list.id);
        } else {
            String key = list.id;
            int id = f.file.taskId;
            ArrayList ids = m.loadItems(key);
            // The id is added only when absent, so checking a row never stores a duplicate;
            // contains boxes the int, so the comparison is by value.
            if (!ids.contains(id)) {
                ids.add(Integer.valueOf(id));
                m.saveItems(key, ids);
            }
        }
    }
}
