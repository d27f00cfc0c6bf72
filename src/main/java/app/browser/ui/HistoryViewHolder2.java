/*
 * Holds one history row's favicon, title, URL and delete-button views, looked up by id once when
 * the holder is created, along with the owning HistoryAdapter.
 */
package app.browser.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;

/**
 * ViewHolder for history list items.
 */
public final class HistoryViewHolder2 extends RecyclerView.ViewHolder {
    public final ImageView faviconView;
    public final TextView titleText;
    public final TextView urlText;
    /**
     * HistoryClickListener2 reaches the activity and its adapter through this reference.
     */
    public final HistoryAdapter adapter;
    public final ImageButton deleteButton;

    public HistoryViewHolder2(HistoryAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.faviconView = itemView.findViewById(R.id.img_favicon);
        this.titleText = itemView.findViewById(R.id.txt_title);
        this.urlText = itemView.findViewById(R.id.txt_url);
        this.deleteButton = itemView.findViewById(R.id.btn_delete);
    }
}
