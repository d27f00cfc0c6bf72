/*
 * View holder for the history list's trailing load-more row, keeping its HistoryAdapter alongside
 * the row view.
 */
package app.browser.ui;

import android.view.View;

public final class LoadMoreHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final HistoryAdapter adapter;

    public LoadMoreHolder(HistoryAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
    }
}
