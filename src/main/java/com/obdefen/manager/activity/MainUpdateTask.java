/*
 * Background ticker that runs while MainActivity.isSelectionActive and isResumed both hold. It
 * sleeps 50 ms and publishes progress on each pass. Each tick on the UI thread refreshes
 * MainActivity.listAdapter, either its visible rows or all lists. If the loop ends because
 * isSelectionActive went false, the task finishes the activity.
 */
package com.obdefen.manager.activity;

import android.os.AsyncTask;

public final class MainUpdateTask extends AsyncTask {
    public final MainActivity activity;
    public int idleTicks = 0;
    public int selectionTicks = 0;

    public MainUpdateTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        Void[] voidArray = (Void[]) objects;
        // Interruptions are swallowed, so the loop ends only when a flag changes or the task is
        // cancelled.
        while (MainActivity.isSelectionActive && !isCancelled() && MainActivity.isResumed) {
            try {
                Thread.sleep(50L);
                this.publishProgress(new Void[0]);
            } catch (InterruptedException thread) {
            }
        }
        // Leaving the loop because of cancellation or isResumed turning false keeps the activity
        // open.
        if (!MainActivity.isSelectionActive) {
            this.activity.finish();
        }
        return null;
    }

    @Override
    public final void onProgressUpdate(Object[] values) {
        super.onProgressUpdate((Void[]) values);
        if (this.isCancelled() || !MainActivity.isResumed || this.activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        // Until an adapter is known, each tick calls clearSelection, takes the adapter from the
        // fragment at index fullFlag, and skips refreshing for that tick.
        if (MainActivity.listAdapter == null) {
            if (MainActivity.fragments[MainActivity.fullFlag] != null) {
                MainActivity.clearSelection();
                MainActivity.listAdapter = MainActivity.fragments[MainActivity.fullFlag].adapter;
            }
            return;
        }
        // Full refresh every few ticks, visible rows only in between
        if (MainActivity.selectedItems.isEmpty()) {
            // The two counters are kept apart. With no selection, four ticks refresh visible rows
            // and the fifth refreshes everything, about every 250 ms. With a selection, a full
            // refresh comes every third tick, about every 150 ms.
            if (this.idleTicks == 4) {
                MainActivity.listAdapter.refreshAllLists();
                this.idleTicks = 0;
            } else {
                MainActivity.listAdapter.refreshVisibleRows();
                ++this.idleTicks;
            }
        } else {
            if (this.selectionTicks == 2) {
                MainActivity.listAdapter.refreshAllLists();
                this.selectionTicks = 0;
            } else {
                MainActivity.listAdapter.refreshVisibleRows();
                ++this.selectionTicks;
            }
        }
    }
}
