package app.extractor;

import com.obdefen.manager.R;

import app.browser.ui.BrowserAdCallback;

/**
 * Reports a failed extraction on the main thread with the error's message; modes 0 (page) and 1
 * (shortener) build the same error_extracting text.
 */
public final class AuthPositiveListener implements Runnable {
    public final int mode;
    public final RemoteExtractor extractor;
    public final BrowserAdCallback callback;
    public final String message;

    public AuthPositiveListener(RemoteExtractor extractor, BrowserAdCallback callback, String message, int mode) {
        this.mode = mode;
        this.extractor = extractor;
        this.callback = callback;
        this.message = message;
    }

    @Override
    public final void run() {
        this.callback.onLoadFailed(this.extractor.appContext.getString(R.string.error_extracting, this.message));
    }
}
