/*
 * Calls the listener's onCancelled with a fixed message when run; mode does not change the
 * outcome.
 */
package app.download2;

import app.download.DownloadListener2;

public final class CancelRunnable implements Runnable {
    public final DownloadListener2 listener;
    public final int mode;

    public CancelRunnable(DownloadListener2 listener, int mode) {
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public final void run() {
        // Unlike BoundaryRunnable, an exception from onCancelled is not caught and leaves run().
        switch (mode) {
            case 0:
                this.listener.onCancelled("Download cancelled");
                break;
            default:
                this.listener.onCancelled("Download cancelled");
                break;
        }
    }
}
