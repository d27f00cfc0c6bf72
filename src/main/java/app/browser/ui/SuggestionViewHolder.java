/*
 * Holds the views of one suggestion row, looked up once when the holder is created, so that
 * ResultListAdapter can rebind them without searching the row again. It also keeps the adapter
 * that created it.
 */
package app.browser.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obdefen.manager.R;

/** Search / URL suggestion row */
public final class SuggestionViewHolder extends RecyclerView.ViewHolder {
    public final ResultListAdapter adapter;
    public final ImageView icon;
    public final ImageView insertButton;
    public final TextView title;
    public final TextView url;

    public SuggestionViewHolder(ResultListAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        this.icon = (ImageView) itemView.findViewById(R.id.suggestion_icon);
        this.title = (TextView) itemView.findViewById(R.id.suggestion_text);
        // Shows the suggestion's title as a second line; the adapter hides it when the title is
        // empty.
        this.url = (TextView) itemView.findViewById(R.id.suggestion_url);
        this.insertButton = (ImageView) itemView.findViewById(R.id.btn_insert_suggestion);
    }
}
