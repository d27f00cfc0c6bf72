/*
 * Feeds the bookmark list held by BookmarksActivity into a RecyclerView, reusing the history row
 * layout. onCreateViewHolder inflates a row and stores its title, URL and delete views in a
 * HistoryViewHolder. onBindViewHolder fills those views from the SiteEntry at the given position
 * and attaches a BookmarkItemClickListener in mode 0 to the whole row and in mode 1 to the delete
 * button. The activity's list is read afresh on every call, so the count and the bound rows follow
 * that list as it is at the time.
 */
package app.browser.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BookmarksActivity;

public final class BookmarkAdapter extends RecyclerView.Adapter {

    /**
     * The adapter keeps no copy of the bookmarks and reads the activity's list directly, so the
     * count and every bind come from that one list.
     */
    public final BookmarksActivity activity;

    public BookmarkAdapter(BookmarksActivity activity) {
        this.activity = activity;
    }

    @Override
    public final int getItemCount() {
        return this.activity.bookmarks.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The cast holds because onCreateViewHolder only ever creates HistoryViewHolder instances.
        HistoryViewHolder holder = (HistoryViewHolder) viewHolder;
        // A position outside the list or a null entry skips the bind, so a recycled row keeps the
        // text and listeners from its previous bind.
        if (position >= 0 && position < this.activity.bookmarks.size()) {
            SiteEntry site = (SiteEntry) this.activity.bookmarks.get(position);
            if (site != null) {
                String title = site.title;
                // The title falls back to the URL and then to a single space. A null title with a
                // non-empty URL shows the URL twice, and both empty shows a blank row.
                if (title == null || title.isEmpty()) {
                    title = site.url;
                }
                if (title == null || title.isEmpty()) {
                    title = " ";
                }
                holder.titleView.setText(title);
                String url = site.url;
                if (url == null || url.isEmpty()) {
                    url = " ";
                }
                holder.urlView.setText(url);
                // Both listeners are replaced on every bind, so a recycled row never acts on the
                // site it showed before.
                holder.itemView.setOnClickListener(new BookmarkItemClickListener(this, site, 0));
                holder.deleteButton.setOnClickListener(new BookmarkItemClickListener(this, site, 1));
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history, parent, false);
        HistoryViewHolder holder = new HistoryViewHolder(view);
        ImageView imageView = (ImageView) view.findViewById(R.id.img_favicon);
        holder.titleView = (TextView) view.findViewById(R.id.txt_title);
        holder.urlView = (TextView) view.findViewById(R.id.txt_url);
        holder.deleteButton = (ImageButton) view.findViewById(R.id.btn_delete);
        return holder;
    }
}
