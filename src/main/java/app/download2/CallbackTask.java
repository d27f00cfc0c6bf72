/*
 * Runnable that reports a completion to a CompletionListener; an exception thrown by the listener
 * is logged, not passed on.
 */
package app.download2;

import android.util.Log;

public final class CallbackTask implements Runnable {
    public final int kind;
    public final CompletionListener callback;

    public CallbackTask(CompletionListener callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void run() {
        var callback = this.callback;

        try {
            // Every kind value, 0, 1 or any other, reaches the same call, so the listener always
            // receives false.
            switch (kind) {
                case 0:
                case 1:
                default:
                    callback.onComplete(false);
                    break;
            }
        } catch (Exception e) {
            Log.e("HlsDownloader", "Callback error", e);
        }
    }
}
