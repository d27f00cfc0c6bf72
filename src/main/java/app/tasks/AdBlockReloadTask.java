package app.tasks;

import android.content.Context;

import app.adblock.AdBlocker;

/**
 * Background work of AdBlocker. Kind 4 is the first load of the remote block list domains (marked
 * by AdBlocker.initializing while it runs); kind 5 reloads them after an update, dropping the
 * domains of the previous list first.
 */
public final class AdBlockReloadTask implements Runnable {
    public final int kind;
    public final Context context;

    public AdBlockReloadTask(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void run() {
        if (this.kind == 4) {
            AdBlocker.initializing = true;
            try {
                AdBlocker.loadRemoteDomains(this.context);
            } finally {
                AdBlocker.initializing = false;
            }
            return;
        }
        synchronized (AdBlocker.remoteDomains) {
            AdBlocker.remoteDomains.clear();
        }
        AdBlocker.loadRemoteDomains(this.context);
    }
}
