/*
 * Runnable that turns a concat outcome into one ConcatReporter call. Kinds 0 and 1 report fixed
 * failure texts, and any other kind reports success.
 */
package app.download2;

import android.util.Log;

public final class ConcatCallbackTask implements Runnable {
    public final int kind;
    public final ConcatReporter callback;

    /**
     * Success form: kind is fixed to 2, and outputPath is accepted but not stored.
     */
    public ConcatCallbackTask(ConcatReporter callback, String outputPath) {
        kind = 2;
        this.callback = callback;
    }

    public ConcatCallbackTask(ConcatReporter callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        var callback = this.callback;

        switch (kind) {
            case 0:
                callback.onFailure("No parts to concat");
                return;
            case 1:
                callback.onFailure("All parts missing");
                return;
            default:
                // Only the success call is guarded; an exception from onFailure propagates out of
                // run.
                try {
                    callback.onSuccess();
                } catch (Exception e) {
                    Log.e("HlsDownloader", "ConcatCallback.onComplete threw", e);
                }
                break;
        }
    }
}
