package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.cardview.widget.CardView;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.browser.ui.ResultListAdapter;
import app.browser.ui.HistoryListener;

/**
 * The four untyped fields mean different things depending on the constructor and on who filled
 * them in; each method casts them accordingly.
 */
public final class SnackbarManager implements g3.a_2, HistoryListener {
    public static SnackbarManager instance;
    public Object lock;
    public Object handler;
    public Object current;
    public Object queue;

    /**
     * The shared instance is built with mode 8 on first use.
     */
    public static SnackbarManager getInstance() {
        if (SnackbarManager.instance == null)
            SnackbarManager.instance = new SnackbarManager(8);
        return SnackbarManager.instance;
    }

    public SnackbarManager(int mode) {
        switch (mode) {
            case 8:
                lock = new Object();
                // Mode 8 binds handler to the main looper, so timeout messages run on the main
                // thread.
                handler = new Handler(Looper.getMainLooper(), new z4.l_2(this));
                return;
            default:
                lock = new q0.c_2(10);
                handler = new v.k_2();
                current = new ArrayList();
                queue = new HashSet();
                return;
        }
    }

    @Override
    public void onHistoryChanged() {
        Activity activity = (BrowserActivity) queue;
        ArrayList arrayList = (ArrayList) lock;
        ResultListAdapter suggestionsAdapter = (ResultListAdapter) handler;
        CardView suggestionsPanel = (CardView) current;
        activity.runOnUiThread(new androidx.emoji2.text.m_2(arrayList, suggestionsAdapter, suggestionsPanel, 25));
    }

    /**
     * Cancels any pending timeout for the entry, then sends message 1 with event as arg1. Returns
     * false when a.get() yields null.
     */
    public boolean dispatchDismiss(z4.m_2 entry, int event) {
        z4.f_2 record = (z4.f_2) entry.a.get();
        if (record != null) {
            ((Handler) handler).removeCallbacksAndMessages(entry);
            Handler dispatcher = z4.h_2.x;
            dispatcher.sendMessage(dispatcher.obtainMessage(1, event, 0, record.a));
            return true;
        }
        return false;
    }

    // Depth-first topological visit; fails on cycles.
    public void visit(Object node, ArrayList sorted, HashSet visiting) {
        // visiting holds the nodes on the current path; reaching one of them again means a cycle.
        // A node enters sorted only after all its edges, so A->B->C yields [C, B, A].
        if (sorted.contains(node)) {
            return;
        } else if (visiting.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        } else {
            visiting.add(node);
            // Nodes with no entry in the map have no dependencies.
            ArrayList edges = (ArrayList) ((v.k_2) handler).getOrDefault(node, null);
            if (edges != null){
                int index = 0;
                for (int size = edges.size(); index < size; ++index) {
                    this.visit(edges.get(index), sorted, visiting);
                }
            }
            visiting.remove(node);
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

    public void post(Runnable r) {
        ((e3.o_2)lock).execute(r);
    }

    public boolean isCurrent(z4.f_2 r) {
        z4.m_2 tr = (z4.m_2)current;
        // Matches only the same referent. A null referent never matches.
        return tr != null && r != null && tr.a.get() == r;
    }

    public void pause(z4.f_2 r) {
        synchronized(lock) {
            if (isCurrent(r)) {
                z4.m_2 tr = (z4.m_2)current;
                // Repeated pauses are no-ops; only the first cancels the pending timeout.
                if (!tr.c) {
                    tr.c = true;
                    ((Handler)handler).removeCallbacksAndMessages(tr);
                }
            }

        }
    }

    public void resume(z4.f_2 r) {
        synchronized(lock) {
            if (isCurrent(r)) {
                z4.m_2 tr = (z4.m_2)current;
                // Reschedules the timeout from the full duration, not from the time remaining.
                if (tr.c) {
                    tr.c = false;
                    this.scheduleTimeout(tr);
                }
            }

        }
    }

    public void scheduleTimeout(z4.m_2 tr) {
        Handler h = (Handler)handler;
        int delay;
        // -2 never times out. A positive value is the delay in ms, -1 gives 1500 and any other
        // value gives 2750.
        if (tr.b == -2)
            return;
        if (tr.b > 0)
            delay = tr.b;
        else if (tr.b == -1)
            delay = 1500;
        else
            delay = 2750;

        // Removing earlier messages first keeps at most one timeout pending per entry.
        h.removeCallbacksAndMessages(tr);
        h.sendMessageDelayed(Message.obtain(h, 0, tr), delay);
    }

    public void showNext() {
        z4.m_2 next = (z4.m_2) queue;
        if (next != null) {
            current = next;
            queue = null;
            z4.f_2 r = (z4.f_2) next.a.get();
            if (r != null) {
                Handler dispatcher = z4.h_2.x;
                dispatcher.sendMessage(dispatcher.obtainMessage(0, r.a));
            } else {
                // A queued entry whose referent is gone is dropped, and nothing else is promoted
                // in its place.
                current = null;
            }
        }
    }

    /**
     * Leaves all fields null; DownloadHolder.get fills them.
     */
    public SnackbarManager() {}
}
