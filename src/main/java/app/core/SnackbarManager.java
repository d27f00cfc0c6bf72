/*
 * Reuses four untyped fields in different ways. The mode constructor sets up a pool, a
 * node-to-edges map, a list and a set. visit treats handler as that map and sorts nodes
 * depth-first so dependencies come first. The listener callbacks cast the same fields to the
 * activity, list, adapter and panel, and post UI work. post hands work to lock as an Executor.
 */
package app.core;

import android.app.Activity;

import androidx.cardview.widget.CardView;
import androidx.collection.SimpleArrayMap;
import androidx.core.util.Pools;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;

import app.browser.ui.ResultListAdapter;
import app.browser.ui.HistoryListener;

public final class SnackbarManager implements HistoryListener {
    public static SnackbarManager instance;
    public Object lock;
    public Object handler;
    public Object current;
    public Object queue;

    public SnackbarManager(int mode) {
        // The switch has only a default branch, so every mode gives the same setup.
        switch (mode) {
            default:
                lock = new Pools.SimplePool(10);
                handler = new SimpleArrayMap();
                current = new ArrayList();
                queue = new HashSet();
                return;
        }
    }

    @Override
    public void onHistoryChanged() {
        // Here queue must hold the activity and handler the adapter, unlike the collections the
        // mode constructor puts there.
        Activity activity = (BrowserActivity) queue;
        ArrayList arrayList = (ArrayList) lock;
        ResultListAdapter suggestionsAdapter = (ResultListAdapter) handler;
        CardView suggestionsPanel = (CardView) current;
        activity.runOnUiThread(new androidx.emoji2.text.m_2(arrayList, suggestionsAdapter, suggestionsPanel, 25));
    }

    // Depth-first topological visit; fails on cycles.
    public void visit(Object node, ArrayList sorted, HashSet visiting) {
        // Already-sorted nodes are skipped, so shared dependencies appear only once.
        if (sorted.contains(node)) {
            return;
        } else if (visiting.contains(node)) {
            // For example, with edges A to B and B to A, visiting A puts A on the path, B's edge
            // leads back to A while A is still on the path, and the call throws.
            throw new RuntimeException("This graph contains cyclic dependencies");
        } else {
            visiting.add(node);
            ArrayList edges = (ArrayList) ((SimpleArrayMap) handler).getOrDefault(node, null);
            if (edges != null){
                int index = 0;
                for (int size = edges.size(); index < size; ++index) {
                    this.visit(edges.get(index), sorted, visiting);
                }
            }
            visiting.remove(node);
            // A node is added only after all its edges, so with A depending on B the order is [B,
            // A].
            sorted.add(node);
        }
    }


    @Override
    public void onListUpdated(List urls) {
        final Activity activity = (BrowserActivity) queue;
        final ArrayList arrayList = (ArrayList) lock;
        final ResultListAdapter suggestionsAdapter = (ResultListAdapter) handler;
        final CardView suggestionsPanel = (CardView) current;
        activity.runOnUiThread(new androidx.media3.exoplayer.source.l_2(urls, arrayList, suggestionsAdapter, suggestionsPanel, 7));
    }

    /**
     * lock must hold an Executor at this point, or the cast fails.
     */
    public void post(Runnable r) {
        ((Executor) lock).execute(r);
    }

    public SnackbarManager() {}
}
