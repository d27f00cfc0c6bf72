/*
 * Caches, per tab row, the favicon, frozen marker, number, title, URL and close-button views by
 * id, plus the owning TabListAdapter, so that onBindViewHolder can fill them without looking them
 * up again.
 */
package app.browser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;

/**
 * ViewHolder for tab list items in TabListAdapter.
 */
public final class TabViewHolder extends RecyclerView.ViewHolder {
    public final TabListAdapter owner;
    public final ImageView faviconView;
    public final ImageView frozenIndicator;
    public final TextView tabNumberText;
    public final TextView titleText;
    public final TextView urlText;
    public final ImageView closeButton;
    /**
     * Duplicates the superclass's public itemView field; both refer to the same view passed to the
     * constructor.
     */
    public final View itemView;

    public TabViewHolder(TabListAdapter adapter, View itemView) {
        super(itemView);
        this.owner = adapter;
        this.itemView = itemView;
        faviconView = itemView.findViewById(R.id.iv_favicon);
        // findViewById returns null when the layout lacks this id; TabListAdapter checks this
        // field and closeButton for null before using them.
        frozenIndicator = itemView.findViewById(R.id.iv_frozen_indicator);
        tabNumberText = itemView.findViewById(R.id.tv_tab_number);
        titleText = itemView.findViewById(R.id.tv_tab_title);
        urlText = itemView.findViewById(R.id.tv_tab_url);
        closeButton = itemView.findViewById(R.id.btn_close_tab);
    }
}
