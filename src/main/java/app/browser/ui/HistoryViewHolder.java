/*
 * Row holder whose three view fields start null and are set by BookmarkAdapter's
 * onCreateViewHolder right after construction.
 */
package app.browser.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class HistoryViewHolder extends RecyclerView.ViewHolder {
    public ImageButton deleteButton;
    public TextView titleView;
    public TextView urlView;

    public HistoryViewHolder(View view) {
        super(view);
    }
}
