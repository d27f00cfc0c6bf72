/*
 * Runnable that defers a HistoryManager save. Mode 0 persists the history, and every other mode
 * persists the pinned sites, on whichever thread runs it.
 */
package app.browser.ui;

public final class DeferredCall implements Runnable {
    public final int mode;
    public final HistoryManager history;

    public DeferredCall(HistoryManager history, int mode) {
        this.mode = mode;
        this.history = history;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.history.persistHistory();
                return;


            default:
                this.history.persistPinnedSites();
                return;
        }
    }
}
