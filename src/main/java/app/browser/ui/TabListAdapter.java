package app.browser.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.List;

/**
 * Adapter for the tab list. Displays tabs with favicons, titles,
 * and URLs, and allows selection and closing of individual tabs.
 */
public final class TabListAdapter extends RecyclerView.Adapter {
    /**
     * Raw list of Tab objects, cast on bind; the tab number shown follows this order.
     */
    public List items;
    public Tab selectedTab;
    public BrowserActivity activity;

    /**
     * Gets the number of items in the tab list.
     */
    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Binds the tab data to the view holder.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        TabViewHolder viewHolder = (TabViewHolder) holder;
        Tab tab = (Tab) items.get(pos);
        // A null entry returns before anything on the row is rebound.
        if (tab == null) return;

        // Matched by equals, so a null selectedTab highlights nothing. Tab numbers are 1-based:
        // position 0 shows "#1".
        boolean isSelected = tab.equals(selectedTab);
        View itemView = viewHolder.itemView;
        ImageView favicon = viewHolder.faviconView;

        // Set tab number
        viewHolder.tabNumberText.setText("#" + (pos + 1));

        // Set title
        String title = tab.getDisplayTitle();
        boolean isIncognito = tab.isIncognito;
        if (title == null || title.isEmpty()) {
            title = itemView.getContext().getString(R.string.browser_new_tab);
        }
        viewHolder.titleText.setText(title);

        // Set URL
        String url = tab.url;
        // about:blank is shown like an empty URL, with the empty-page text.
        if (url == null || url.isEmpty() || url.equals("about:blank")) {
            url = itemView.getContext().getString(R.string.browser_empty_page);
        }
        viewHolder.urlText.setText(url);

        // Set favicon
        if (isIncognito) {
            // Incognito takes priority over a loaded favicon. The other branches clear the grey
            // filter because holders are recycled between tabs.
            favicon.setImageResource(R.drawable.ic_incognito);
            favicon.setColorFilter(0xFF757575);
        } else if (tab.favicon != null) {
            favicon.clearColorFilter();
            favicon.setImageBitmap(tab.favicon);
        } else {
            favicon.clearColorFilter();
            favicon.setImageResource(android.R.drawable.ic_menu_info_details);
        }

        // Show frozen indicator if tab is frozen
        ImageView frozenIndicator = viewHolder.frozenIndicator;
        if (frozenIndicator != null) {
            // Alpha is reset in the else branch for the same recycling reason.
            if (tab.frozen) {
                frozenIndicator.setVisibility(View.VISIBLE);
                // Grey out favicon for frozen tabs
                if (favicon != null) {
                    favicon.setAlpha(0.6f);
                }
            } else {
                frozenIndicator.setVisibility(View.GONE);
                if (favicon != null) {
                    favicon.setAlpha(1.0f);
                }
            }
        }

        // Highlight selected tab
        itemView.setActivated(isSelected);
        // The high byte is alpha: 0x30 is about 19% opacity when selected, 0x15 about 8%
        // otherwise.
        if (isIncognito && isSelected) {
            itemView.setBackgroundColor(0x30673AB7); // Purple highlight
        } else if (isIncognito) {
            itemView.setBackgroundColor(0x15757575); // Subtle grey
        } else {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Set up click listeners
        itemView.setOnClickListener(new TabClickListener2(viewHolder, tab, 0));

        // Like the row listener (action 0), the close listener (action 1) is rebuilt on each bind
        // to capture the tab now at this position.
        View closeButton = viewHolder.closeButton;
        if (closeButton != null) {
            closeButton.setOnClickListener(new TabClickListener2(viewHolder, tab, 1));
        }
    }

    /**
     * Creates a new view holder for a tab list item.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // attachToRoot is false because RecyclerView adds the row itself.
        View itemView = inflater.inflate(R.layout.browser_item_tab, parent, false);
        return new TabViewHolder(this, itemView);
    }
}
