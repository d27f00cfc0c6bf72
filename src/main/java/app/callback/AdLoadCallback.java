package app.callback;

import android.graphics.Bitmap;

/**
 * Receives a seek-preview frame from PlayerControls, on the main thread.
 */
public interface AdLoadCallback {
    void onFrame(Bitmap bitmap);

    /** No frame could be had for the requested time. */
    void onFailure();
}
