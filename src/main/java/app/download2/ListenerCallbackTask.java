/*
 * Runnable that forwards a message to an HlsDownloadCallback as onMessage or onError; any
 * exception the listener throws is logged and does not escape run.
 */
package app.download2;

import android.util.Log;

/** {@code kind} values: 1 and 2 = onMessage, any other = onError. */
public final class ListenerCallbackTask implements Runnable {
    public final int kind;
    public final HlsDownloadCallback listener;
    public final String message;

    public ListenerCallbackTask(HlsDownloadCallback listener, String message, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        try {
            switch (kind) {
                case 2:
                case 1:
                    listener.onMessage(message);
                    break;
                // Because kind 0 shares the default branch, an unexpected kind value is still
                // delivered as an error, not dropped.
                case 0:
                default:
                    listener.onError(message);
                    break;
            }
        } catch (Exception e) {
            Log.e("HlsDownloader", "Callback error", e);
        }
    }
}
