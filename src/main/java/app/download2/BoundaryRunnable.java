/*
 * Delivers one boundary callback to a DownloadListener2 when run, choosing the callback from mode
 * and passing the stored offset. Exceptions thrown by the listener are logged under the
 * HlsDownloader tag and not rethrown, so the thread or executor running this object carries on.
 */
package app.download2;

import android.util.Log;

import app.download.DownloadListener2;

public final class BoundaryRunnable implements Runnable {
    public final int mode;

    public final long offset;
    public final DownloadListener2 listener;

    public BoundaryRunnable(DownloadListener2 listener, long offset, int mode) {
        this.mode = mode;
        this.listener = listener;
        this.offset = offset;
    }

    @Override
    public final void run() {
        // Mode 0 reports a resolved resume offset; mode 1 and every other value report
        // cancellation at the boundary, so only 0 behaves differently.
        switch (mode) {
            case 0: {
                try {
                    this.listener.onResumeOffsetResolved(this.offset);
                } catch (Exception e2) {
                    Log.e("HlsDownloader", "onResumeOffsetResolved threw", e2);
                }
                break;
            }
            case 1: {
                try {
                    this.listener.onCancelledAtBoundary(this.offset);
                } catch (Exception e4) {
                    Log.e("HlsDownloader", "onCancelledAtBoundary threw", e4);
                }
                break;
            }
            default:
                try {
                    this.listener.onCancelledAtBoundary(this.offset);
                } catch (Exception e) {
                    Log.e("HlsDownloader", "onCancelledAtBoundary threw", e);
                }
        }
    }
}
