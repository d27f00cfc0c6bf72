/*
 * A RecyclerView adapter for HistoryActivity's list, with one row per TabInfo in items plus a
 * trailing load-more row while loadingMore is true. getItemViewType picks the layout and holder
 * for each position. History rows show a title, URL and favicon and get click and delete listeners
 * tied to their item, while the load-more row's button gets an ActionClickListener. Callers change
 * items and loadingMore directly, so the usual RecyclerView notify calls are needed after each
 * change.
 */
package app.browser.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.action.ActionClickListener;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.HistoryActivity;

import java.util.ArrayList;

public final class HistoryAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_LOAD_MORE = 1;

    public final ArrayList<TabInfo> items;
    public final HistoryActivity activity;
    /**
     * Adds the footer row to the count; e.g. 20 items with loadingMore true give a count of 21,
     * and position 20 is the footer.
     */
    public boolean loadingMore;

    public HistoryAdapter(HistoryActivity activity) {
        this.items = new ArrayList<>();
        this.loadingMore = false;
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        return items.size() + (loadingMore ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        // The extra last row is the "load more" button
        if (position == items.size() && loadingMore) {
            return VIEW_TYPE_LOAD_MORE;
        }
        return VIEW_TYPE_ITEM;
    }

    @Override
    public final androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_LOAD_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_load_more, parent, false);
            return new LoadMoreHolder(this, view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        return new HistoryViewHolder2(this, view);
    }

    @Override
    public final void onBindViewHolder(androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HistoryViewHolder2) {
            final HistoryViewHolder2 h = (HistoryViewHolder2) holder;
            // Positions outside items are ignored.
            if (position < 0 || position >= items.size()) {
                return;
            }
            final TabInfo item = items.get(position);
            if (item == null) {
                return;
            }

            final ImageView faviconView = h.faviconView;

            String title = item.title;
            if (title == null || title.isEmpty()) {
                title = item.url;
            }
            if (title == null || title.isEmpty()) {
                title = " ";
            }
            h.titleText.setText(title);

            String url = item.url;
            if (url == null || url.isEmpty()) {
                url = " ";
            }
            h.urlText.setText(url);

            // Set on every bind because holders are recycled and would otherwise keep a previous
            // row's bitmap; rows without a favicon get the ic_web drawable.
            if (item.favicon != null) {
                faviconView.setImageBitmap(item.favicon);
            } else {
                faviconView.setImageResource(R.drawable.ic_web);
            }

            // Listeners are rebuilt on each bind so they hold this row's item rather than a
            // recycled row's; code 0 is the row click and code 1 the delete button.
            h.itemView.setOnClickListener(new HistoryClickListener2(h, item, 0));
            h.deleteButton.setOnClickListener(new HistoryClickListener2(h, item, 1));
        } else if (holder instanceof LoadMoreHolder) {
            final LoadMoreHolder h = (LoadMoreHolder) holder;
            // The button's listener gets the holder with code 10.
            h.itemView.findViewById(R.id.btn_load_more).setOnClickListener(new ActionClickListener(h, 10));
        }
    }

}
