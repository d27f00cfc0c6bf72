/*
 * Handles three kinds of taps in FilterBar, chosen by mode. Mode 0 applies the file-type filter
 * taken from the tapped view's tag. Mode 1 toggles the starred flag and the panel tied to it. Any
 * other mode opens a popup listing six sort orders. Filter and sort values are kept per tab: tab 0
 * uses the queue fields and any other tab uses the finished fields. Each popup row gets a
 * MenuClickListener with its row index, so that index is the sort value compared with the current
 * one.
 */
package app.drawer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.MainActivity;
import com.obdefen.manager.setting.SettingsPref;

public final class SortClickListener implements View.OnClickListener {
    public final int mode;
    public final FilterBar owner;

    public SortClickListener(FilterBar bar, int mode) {
        this.mode = mode;
        this.owner = bar;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0 -> {
                FilterBar bar = owner;
                // The tapped view must carry an Integer type_id_tag, which is unboxed here.
                int fileType = (Integer) v.getTag(R.id.type_id_tag);
                if (bar.tab == 0) {
                    bar.queueType = fileType;
                } else {
                    bar.finishedType = fileType;
                }
                // The per-tab value is saved and the chips are redrawn before the global
                // MainActivity filter, title and adapters are updated.
                bar.saveFilters();
                bar.refreshTypeChips();
                MainActivity.typeFilter = fileType;
                MainActivity.updateTitle();
                MainActivity.refreshAdapters();
            }
            case 1 -> {
                FilterBar bar = owner;
                bar.starred = !bar.starred;
                bar.updateFavoriteIcon();
                // Panel visibility follows the new starred value. The call is skipped when no
                // callback is set.
                if (bar.callback != null) bar.callback.setPanelVisible(bar.starred);
            }
            default -> {
                FilterBar bar = owner;
                Context context = bar.activity;
                // The current sort of the active tab decides which row is highlighted.
                int currentSort = bar.tab == 0 ? bar.queueSort : bar.finishedSort;
                int tabVisibility = androidx.core.content.ContextCompat.getColor(context, R.color.green);
                int treeColor = androidx.core.content.ContextCompat.getColor(context, R.color.gray_600);
                float density = context.getResources().getDisplayMetrics().density;
                int padding = (int) (12 * density);

                PopupWindow popupWindow = new PopupWindow(context);
                // Each row holds the field, the direction and an arrow. Its position 0..5 is the
                // sort value, so position 3 is size, smallest first, and position 4 is order,
                // oldest first.
                String[][] options = {
                        {context.getString(R.string.sort_name), context.getString(R.string.sort_a_to_z), "\u2193"},
                        {context.getString(R.string.sort_name), context.getString(R.string.sort_z_to_a), "\u2191"},
                        {context.getString(R.string.size), context.getString(R.string.sort_largest_first), "\u2193"},
                        {context.getString(R.string.size), context.getString(R.string.sort_smallest_first), "\u2191"},
                        {context.getString(R.string.order), context.getString(R.string.sort_oldest_first), "\u2193"},
                        {context.getString(R.string.order), context.getString(R.string.sort_newest_first), "\u2191"}
                };

                LinearLayout container = new LinearLayout(context);
                container.setOrientation(LinearLayout.VERTICAL);
                container.setBackgroundResource(SettingsPref.resolveThemeMode(context) == 0
                        ? R.drawable.bg_sort_popup : R.drawable.bg_sort_popup_dark);
                int padV = (int) (8 * density);
                container.setPadding(0, padV, 0, padV);

                for (int i = 0; i < 6; i++) {
                    TextView option = new TextView(context);
                    option.setText(options[i][0] + " (" + options[i][1] + ") " + options[i][2]);
                    option.setTextSize(14);
                    option.setPadding(padding, padding, padding, padding);
                    // If currentSort is outside 0..5, no row is highlighted.
                    boolean isSelected = i == currentSort;
                    Typeface typeface = isSelected ? bar.boldFont : bar.regularFont;
                    if (typeface != null) option.setTypeface(typeface);
                    option.setTextColor(isSelected ? tabVisibility : treeColor);
                    option.setBackgroundResource(android.R.drawable.list_selector_background);
                    option.setOnClickListener(new MenuClickListener(bar, i, popupWindow, 0));
                    container.addView(option);
                }

                popupWindow.setContentView(container);
                popupWindow.setWidth((int) (220 * density));
                popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(true);
                // With no window background, only the container's themed drawable shows. Because
                // the popup is focusable and outside-touchable, a touch outside dismisses it.
                popupWindow.setBackgroundDrawable(null);
                popupWindow.setElevation(8 * density);
                // Any exception from showing the popup is swallowed, and then no popup appears.
                try {
                    popupWindow.showAsDropDown(bar.sortButton);
                } catch (Exception ignored) {
                }
            }
        }
    }
}
