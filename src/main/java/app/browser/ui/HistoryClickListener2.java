package app.browser.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.obdefen.manager.browser.HistoryActivity;

/**
 * Click listener for history item actions (open entry, delete entry).
 */
public final class HistoryClickListener2 implements View.OnClickListener {
    public final int actionType; // 0 = open, otherwise delete
    public final HistoryViewHolder2 holder;
    public final TabInfo entry;

    public HistoryClickListener2(HistoryViewHolder2 holder, TabInfo entry, int action) {
        this.actionType = action;
        this.holder = holder;
        this.entry = entry;
    }

    @Override
    public void onClick(View view) {
        HistoryActivity act = holder.adapter.activity;
        TabInfo tabInfo = entry;

        // Action 0 hands the URL back to the caller as the activity result and closes; every other
        // value deletes the entry.
        switch (actionType) {
            case 0: // Open entry
                Intent intent = new Intent();
                intent.putExtra("selected_url", tabInfo.url);
                act.setResult(Activity.RESULT_OK, intent);
                act.finish();
                break;

            default: // Delete entry
                // Remove from persistent history
                act.historyStore.historyItems.remove(tabInfo.url);
                // The store is keyed by URL and saved before the on-screen lists change.
                act.historyStore.persistHistory();
                
                // Also remove from local adapter without full reload
                HistoryAdapter ha = act.adapter;
                // indexOf relies on equals. If the entry is not in the adapter, no removal is
                // notified, but the entries list below is still updated.
                int position = ha.items.indexOf(tabInfo);
                if (position >= 0) {
                    ha.items.remove(position);
                    ha.notifyItemRemoved(position);
                }
                
                // Also update the main entries list
                act.entries.remove(tabInfo);
                
                // If adapter becomes empty or only shows loading now
                if (act.adapter.getItemCount() == 0 || (act.adapter.getItemCount() == 1 && act.hasMorePages)) {
                    // Reloading refills a page that would otherwise show nothing but the loading
                    // row.
                    act.reloadHistory();
                }
                break;
        }
    }
}
