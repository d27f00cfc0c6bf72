/*
 * Reports an exception thrown during script-result extraction to the callback as a failed load.
 * ExtractionTask posts it to the main handler with mode 0. Both branches format the exception's
 * message into the error_extracting string, so the mode does not change the outcome.
 */
package app.extractor;

import com.obdefen.manager.R;

import app.browser.ui.BrowserAdCallback;

public final class ExtractionErrorNotifier implements Runnable {
    public final int mode;
    public final RemoteExtractor extractor;
    public final BrowserAdCallback callback;
    public final Exception exception;

    public ExtractionErrorNotifier(RemoteExtractor extractor, BrowserAdCallback callback, Exception exception, int mode) {
        this.mode = mode;
        this.extractor = extractor;
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public final void run() {
        BrowserAdCallback browserCallback = this.callback;
        RemoteExtractor remoteExtractor = this.extractor;
        Exception error = this.exception;
        switch (mode) {
            case 0:
                // The message can be null when the exception carries none; it is passed to the
                // format string as it is.
                browserCallback.onLoadFailed(remoteExtractor.appContext.getString(R.string.error_extracting, error.getMessage()));
                return;
            default:
                browserCallback.onLoadFailed(remoteExtractor.appContext.getString(R.string.error_extracting, error.getMessage()));
                return;
        }
    }
}
