package app.player;

import app.callback.AdLoadCallback;

/**
 * Tells the callback that no frame came. reason 0: the retriever had no frame for the time;
 * 1: the grab threw.
 */
public final class ThumbnailFailureTask implements Runnable {
    public final PlayerControls controls;
    public final AdLoadCallback callback;
    public final int reason;

    public ThumbnailFailureTask(PlayerControls controls, AdLoadCallback callback, int reason) {
        this.controls = controls;
        this.callback = callback;
        this.reason = reason;
    }

    @Override
    public void run() {
        if (!controls.released) {
            callback.onFailure();
        }
    }
}
