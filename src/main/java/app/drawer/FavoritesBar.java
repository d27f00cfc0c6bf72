/*
 * Builds the horizontal strip of favorite-list chips from FavoriteListManager and marks at most
 * one chip as selected. rebuildChips recreates every chip and then re-appends the add-list button
 * at the end. updateChipStyles repaints the chips from selectedTag. The per-chip
 * FavoriteClickListener and FavoriteLongClickListener read callbacks, favoritesStore and
 * selectedTag from this object and call back into these methods.
 */
package app.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

import java.util.ArrayList;

import app.action2.PanelController;
import app.favorites.FavoriteEntry;
import app.favorites.FavoriteListManager;

public final class FavoritesBar {

    public final MainActivity activity;
    public final View root;
    public final PanelController callbacks;
    public final FavoriteListManager favoritesStore;
    public final Typeface regularFont, boldFont;
    public final HorizontalScrollView scrollView;
    public final LinearLayout chipContainer;
    public final TextView addListButton;
    /**
     * Holds the id of the selected list, matching a chip's type_id_tag; null means no chip is
     * selected.
     */
    public String selectedTag = null;

    public FavoritesBar(MainActivity activity, View root, PanelController callbacks) {
        this.activity = activity;
        this.root = root;
        this.callbacks = callbacks;
        this.favoritesStore = FavoriteListManager.getInstance(activity);
        this.regularFont = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_regular);
        this.boldFont = androidx.core.content.res.ResourcesCompat.getFont(activity, R.font.tajawal_bold);
        // root may be the scroll view itself or contain it.
        if (root instanceof HorizontalScrollView) {
            this.scrollView = (HorizontalScrollView) root;
        } else {
            this.scrollView = root.findViewById(R.id.favorites_scroll_view);
        }
        this.chipContainer = root.findViewById(R.id.favorites_container);
        this.addListButton = root.findViewById(R.id.btn_add_list);
        if (addListButton != null) {
            addListButton.setOnClickListener(new FavoriteClickListener(this, 1));
        }
        // rebuildChips needs both chipContainer and addListButton to be found in root.
        rebuildChips();
    }

    public final void rebuildChips() {
        // removeAllViews also detaches addListButton, which is why the button is added again after
        // the loop.
        chipContainer.removeAllViews();
        FavoriteListManager store = favoritesStore;
        // The loop runs over a copy, so changes to the store's list during the loop do not affect
        // it.
        ArrayList<FavoriteEntry> favoriteItems = new ArrayList<>((ArrayList<FavoriteEntry>) store.items);
        Context context = activity;
        // Despite its name, this is the 6dp chip margin in pixels, for example 12 at density 2.0.
        int density = (int) (6 * context.getResources().getDisplayMetrics().density);

        for (FavoriteEntry entry : favoriteItems) {
            TextView chip = new TextView(context);
            // count is the number of items loaded for that list, so a list titled "Music" holding
            // 3 items reads "Music (3)".
            int count = store.loadItems(entry.id).size();
            chip.setText(entry.title + " (" + count + ")");
            chip.setTag(R.id.type_id_tag, entry.id);
            chip.setTextSize(12);
            if (regularFont != null) chip.setTypeface(regularFont);
            float density2 = context.getResources().getDisplayMetrics().density;
            int chipPadH = (int) (12 * density2);
            int chipPadV = (int) (6 * density2);
            chip.setPadding(chipPadH, chipPadV, chipPadH, chipPadV);
            chip.setOnClickListener(new FavoriteClickListener(this, 0));
            chip.setOnLongClickListener(new FavoriteLongClickListener(this));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(density, 0, density, 0);
            chip.setLayoutParams(params);

            chipContainer.addView(chip);
        }
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        addParams.setMargins(density, 0, density, 0);
        addListButton.setLayoutParams(addParams);
        chipContainer.addView(addListButton);
        // Restyling after a rebuild keeps the previous selection highlighted. If that list no
        // longer exists, no chip matches.
        updateChipStyles();
    }

    public final void updateChipStyles() {
        int colorNormal = androidx.core.content.ContextCompat.getColor(activity, R.color.gray_600);
        int colorSelected = androidx.core.content.ContextCompat.getColor(activity, R.color.green);
        for (int i = 0; i < chipContainer.getChildCount(); i++) {
            View child = chipContainer.getChildAt(i);
            // Only children with a type_id_tag are treated as chips. Any other child keeps its own
            // styling.
            if (child instanceof TextView && child.getTag(R.id.type_id_tag) != null) {
                TextView chip = (TextView) child;
                String type = (String) chip.getTag(R.id.type_id_tag);
                // A null selectedTag matches no chip, so every chip gets the normal style.
                boolean selected = type != null && type.equals(selectedTag);
                if (selected) {
                    chip.setBackgroundResource(R.drawable.bg_list_chip_selected);
                    chip.setTextColor(colorSelected);
                    if (boldFont != null) chip.setTypeface(boldFont);
                } else {
                    chip.setBackgroundResource(R.drawable.bg_list_chip_normal);
                    chip.setTextColor(colorNormal);
                    if (regularFont != null) chip.setTypeface(regularFont);
                }
            }
        }
    }
}
