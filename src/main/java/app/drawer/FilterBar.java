/*
 * Builds a horizontal strip of file-type chips with optional sort and favorites buttons, and keeps
 * a separate sort and type choice for each tab. Tab 0 uses queueSort and queueType, and any other
 * tab uses finishedSort and finishedType. The constructor loads or seeds these four values, wires
 * the listeners, and creates one TextView chip per filterTypes entry, tagging it with its type id
 * and icon resource. refreshTypeChips reads those tags back to highlight the chip that matches the
 * current tab's type. setTab switches tabs, restyles the chips and clears the favorites state when
 * leaving tab 1. Code that changes the filter fields calls saveFilters to persist them.
 */
package app.drawer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;

import app.action.AdCompletedNotifier;
import app.action2.PanelController;
import app.util.AppUtils;

public final class FilterBar {

    public final MainActivity     activity;
    public final View             root;
    public final HorizontalScrollView scrollView;
    public final LinearLayout     typesContainer;
    public final ImageView        sortButton;
    public final ImageView        favoritesButton;
    public final PanelController        callback;
    public final SharedPreferences prefs;
    public final Typeface         regularFont;
    public final Typeface         boldFont;

    /**
     * Zero selects the queue values. Every other value selects the finished values, both here and
     * in MenuClickListener's sort case. Only tab 1 shows the favorites button.
     */
    public int tab = 0;
    /**
     * This flag drives which star icon updateFavoriteIcon shows. It is cleared only in setTab,
     * when the bar leaves tab 1.
     */
    public boolean starred = false;

    /**
     * These four values are persisted by saveFilters. When none are stored, the sorts default to 4
     * and the types to 7, which is the id of the "all" chip.
     */
    public int queueSort, queueType, finishedSort, finishedType;

    /**
     * The first argument is the type id compared against queueType and finishedType; it is not the
     * array index. For example, "all" has id 7 but sits at index 0. The array order sets the order
     * the chips are shown in.
     */
    public final static FilterType[] filterTypes = new FilterType[] {
        new FilterType(7, R.string.all,       R.drawable.menu_alls),
        new FilterType(0, R.string.others,    R.drawable.file_other),
        new FilterType(1, R.string.apps,      R.drawable.file_android),
        new FilterType(2, R.string.archives,  R.drawable.file_archive),
        new FilterType(3, R.string.programs,  R.drawable.file_program),
        new FilterType(4, R.string.video,     R.drawable.file_video),
        new FilterType(5, R.string.music,     R.drawable.file_music),
        new FilterType(6, R.string.images,    R.drawable.file_image),
        new FilterType(8, R.string.documents, R.drawable.file_text)
    };

    public FilterBar(MainActivity act, View barView, PanelController cb) {
        activity     = act;
        root         = barView;
        callback     = cb;
        // The file name is the package name plus "_preferences", which is the file the platform's
        // default shared preferences use.
        prefs        = act.getSharedPreferences(
                act.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        // getFont can return null; every later use checks for that and keeps the TextView's
        // default typeface.
        regularFont = ResourcesCompat.getFont(act, R.font.tajawal_regular);
        boldFont    = ResourcesCompat.getFont(act, R.font.tajawal_bold);

        // barView may itself be the scroll view or may contain one. The lookup can yield null,
        // which setTab checks for.
        scrollView      = (barView instanceof HorizontalScrollView)
                          ? (HorizontalScrollView) barView
                          : (HorizontalScrollView) barView.findViewById(R.id.filter_scroll_view);
        typesContainer  = barView.findViewById(R.id.types_container);
        sortButton      = barView.findViewById(R.id.btn_filter_sort);
        favoritesButton = barView.findViewById(R.id.btn_favorites);

        // Either per-tab sort key being present means per-tab values were saved earlier. Any
        // single key that is still missing falls back to the global ACT_SORT or ACT_TYPE value.
        boolean old = prefs.contains("filter_queue_sort") || prefs.contains("filter_finished_sort");
        if (old) {
            int globalSort = prefs.getInt("ACT_SORT", 4);
            int globalType = prefs.getInt("ACT_TYPE", 7);
            queueSort    = prefs.getInt("filter_queue_sort",    globalSort);
            queueType    = prefs.getInt("filter_queue_type",    globalType);
            finishedSort = prefs.getInt("filter_finished_sort", globalSort);
            finishedType = prefs.getInt("filter_finished_type", globalType);
        } else {
            int globalSort = prefs.getInt("ACT_SORT", 4);
            int globalType = prefs.getInt("ACT_TYPE", 7);
            queueSort    = globalSort;
            queueType    = globalType;
            finishedSort = globalSort;
            finishedType = globalType;
            // Writing the seeded values makes the next construction take the branch above, so
            // later global changes no longer reset the per-tab choices.
            saveFilters();
        }

        if (sortButton != null) {
            sortButton.setColorFilter(ContextCompat.getColor(act, R.color.green), PorterDuff.Mode.SRC_IN);
            sortButton.setOnClickListener(new SortClickListener(this, 2));
        }

        if (favoritesButton != null) {
            updateFavoriteIcon();
            favoritesButton.setOnClickListener(new SortClickListener(this, 1));
        }

        // refreshTypeChips unboxes both tags on every TextView child, so the container must hold
        // only the chips built below.
        typesContainer.removeAllViews();
        // The margin is 6dp; at density 2.0 that gives 12 px on each side of every chip.
        int px4 = (int)(6 * act.getResources().getDisplayMetrics().density);
        for (int idx = 0; idx < filterTypes.length; idx++) {
            FilterType ft = filterTypes[idx];
            TextView chip = new TextView(act);
            chip.setText(ft.titleRes);
            chip.setTag(R.id.type_id_tag,   ft.id);
            chip.setTag(R.id.type_icon_tag,  ft.iconRes);
            chip.setTextSize(12f);
            chip.setGravity(Gravity.CENTER_VERTICAL);
            chip.setFocusable(true);
            chip.setClickable(true);
            if (regularFont != null) chip.setTypeface(regularFont);
            if (AppUtils.isTelevision(act)) {
                // The focus listener is attached only on television devices, where chips are
                // reached by focus rather than touch.
                chip.setOnFocusChangeListener(new ScaleFocusListener(1));
            }

            // setCompoundDrawables draws a drawable at its own bounds, so these must be set first.
            // A 14dp icon at density 3.0 is 42 px square.
            int iconPx = (int)(14 * act.getResources().getDisplayMetrics().density);
            Drawable icon = ContextCompat.getDrawable(act, ft.iconRes);
            if (icon != null) {
                icon.setBounds(0, 0, iconPx, iconPx);
                chip.setCompoundDrawables(icon, null, null, null);
                chip.setCompoundDrawablePadding((int)(4 * act.getResources().getDisplayMetrics().density));
            }

            chip.setOnClickListener(new SortClickListener(this, 0));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(px4, 0, px4, 0);
            chip.setLayoutParams(lp);

            typesContainer.addView(chip);
        }
        // Applies the initial selected and unselected styling to the chips just built.
        refreshTypeChips();
    }

    /**
     * apply() writes asynchronously, but the new values are readable from prefs immediately.
     */
    public void saveFilters() {
        prefs.edit()
                .putInt("filter_queue_sort",    queueSort)
                .putInt("filter_queue_type",    queueType)
                .putInt("filter_finished_sort", finishedSort)
                .putInt("filter_finished_type", finishedType)
                .apply();
    }

    public void setTab(int newTab) {
        // Returning early for the same tab avoids restyling the chips and closing an open
        // favorites panel.
        if (tab == newTab) return;
        tab = newTab;
        refreshTypeChips();
        if (favoritesButton != null) {
            if (tab == 1) {
                favoritesButton.setVisibility(View.VISIBLE);
            } else {
                favoritesButton.setVisibility(View.GONE);
                // Leaving tab 1 while starred resets the star icon and asks the callback to hide
                // the panel.
                if (starred) {
                    starred = false;
                    updateFavoriteIcon();
                    callback.setPanelVisible(false);
                }
            }
        }
        if (scrollView != null) {
            // Posting defers this work to a later turn of the UI thread instead of running it
            // inside setTab.
            scrollView.post(new AdCompletedNotifier(this, 22));
        }
    }

    /**
     * This does nothing when the layout has no favorites button.
     */
    public void updateFavoriteIcon() {
        if (favoritesButton == null) return;
        Context ctx   = activity;
        int gray    = ContextCompat.getColor(ctx, R.color.gray_600);
        int active  = ContextCompat.getColor(ctx, R.color.green);
        if (starred) {
            favoritesButton.setImageResource(R.drawable.ic_star_filled);
            favoritesButton.setColorFilter(active, PorterDuff.Mode.SRC_IN);
        } else {
            favoritesButton.setImageResource(R.drawable.ic_star_outline);
            favoritesButton.setColorFilter(gray, PorterDuff.Mode.SRC_IN);
        }
    }

    public void refreshTypeChips() {
        // For example, with tab 1 and finishedType 4, only the video chip is selected.
        int selectedTypeId = (tab == 0) ? queueType : finishedType;
        Context act    = activity;
        int green         = ContextCompat.getColor(act, R.color.green);
        int gray          = ContextCompat.getColor(act, R.color.gray_600);
        int iconPx        = (int)(14 * act.getResources().getDisplayMetrics().density);

        for (int idx = 0; idx < typesContainer.getChildCount(); idx++) {
            View child = typesContainer.getChildAt(idx);
            if (!(child instanceof TextView)) continue;
            TextView chip = (TextView) child;

            // The constructor stored both tags as Integer values, so they are unboxed here.
            int chipTypeId  = (Integer) chip.getTag(R.id.type_id_tag);
            int chipIconRes = (Integer) chip.getTag(R.id.type_icon_tag);
            boolean selected = (chipTypeId == selectedTypeId);

            Drawable icon = ContextCompat.getDrawable(act, chipIconRes);
            if (icon != null) {
                // mutate gives this drawable its own state, so the tint does not spread to other
                // drawables loaded from the same resource.
                icon = icon.mutate();
                icon.setBounds(0, 0, iconPx, iconPx);
                icon.setColorFilter(selected ? green : gray, PorterDuff.Mode.SRC_IN);
                chip.setCompoundDrawables(icon, null, null, null);
            }

            // A selected chip gets a green outline background, green text and the bold font. The
            // others get the gray, regular variant.
            if (selected) {
                chip.setBackgroundResource(R.drawable.bg_type_chip_selected);
                chip.setTextColor(green);
                if (boldFont != null) chip.setTypeface(boldFont);
            } else {
                chip.setBackgroundResource(R.drawable.bg_type_chip_unselected);
                chip.setTextColor(gray);
                if (regularFont != null) chip.setTypeface(regularFont);
            }
        }
    }
}
