/*
 * Handles taps in the favorites bar. Mode 0 is a list chip: it toggles FavoritesBar.selectedTag
 * and publishes the chosen list through MainActivity's static pending fields. Any other mode opens
 * a dialog for naming a new list. The chip's type_id_tag holds the list id that FavoritesBar
 * stored when it built the chip.
 */
package app.drawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

import app.action2.PanelController;
import app.favorites.FavoriteEntry;

public final class FavoriteClickListener implements View.OnClickListener {
    public final int mode;
    public final FavoritesBar owner;

    public FavoriteClickListener(FavoritesBar bar, int mode) {
        this.mode = mode;
        this.owner = bar;
    }

    @Override
    public final void onClick(View v) {
        // Only mode 0 is a chip tap. The default branch covers every other mode, including the 1
        // that FavoritesBar uses for its add-list button.
        switch (mode) {
            case 0 -> {
                FavoritesBar bar = owner;
                PanelController cb = bar.callbacks;
                String url = (String) v.getTag(R.id.type_id_tag);
                // Tapping the chip that is already selected clears the selection and returns, so a
                // second tap deselects. resetState is called only when callbacks is set.
                if (url != null && url.equals(bar.selectedTag)) {
                    bar.selectedTag = null;
                    bar.updateChipStyles();
                    if (cb != null) {
                        cb.activity.resetState();
                    }
                    return;
                }
                // Selection and styling change even when callbacks is null. The MainActivity
                // statics are written only when callbacks is set and the store finds a list for
                // the id.
                bar.selectedTag = url;
                bar.updateChipStyles();
                if (cb != null) {
                    FavoriteEntry entry = bar.favoritesStore.findList(url);
                    if (entry != null) {
                        String name = entry.title;
                        MainActivity.pendingUrl = url;
                        MainActivity.pendingName = name;
                        MainActivity.hasPendingDownload = true;
                        MainActivity.refreshAdapters();
                        MainActivity.updateTitle();
                    }
                }
            }
            default -> {
                FavoritesBar bar = owner;
                MainActivity activity = bar.callbacks.activity;

                EditText input = new EditText(activity);
                input.setHint(R.string.list_name);
                input.setSingleLine(true);
                // Converts 16dp to pixels. At density 2.0 this is 32px, giving 32px side margins
                // and a 16px top margin around the input.
                int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
                FrameLayout container = new FrameLayout(activity);
                FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                frameParams.setMargins(padding, padding / 2, padding, 0);
                input.setLayoutParams(frameParams);
                container.addView(input);

                // The cancel button has a null listener, so it only dismisses. The positive
                // button's listener receives the activity and the input field.
                AlertDialog dialog = new AlertDialog.Builder(activity)
                        .setTitle(R.string.create_list)
                        .setView(container)
                        .setPositiveButton(R.string.create, new androidx.media3.ui.o_2(1, activity, input))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                dialog.show();
                // Fonts are applied after show(), because an AlertDialog returns its buttons from
                // getButton only once it has been shown. If the font cannot be loaded, default
                // typefaces stay.
                Typeface regularFont = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_regular);
                if (regularFont != null) {
                    Button positiveBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    Button negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (positiveBtn != null) positiveBtn.setTypeface(regularFont);
                    if (negativeBtn != null) negativeBtn.setTypeface(regularFont);
                    input.setTypeface(regularFont);
                }
            }
        }
    }
}
