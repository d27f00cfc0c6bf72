package app.player;

import android.graphics.Bitmap;

import app.callback.AdLoadCallback;

/**
 * Hands a grabbed frame to its callback, unless the controls were released or a newer time was
 * requested meanwhile.
 */
public final class ThumbnailReadyTask implements Runnable {
    public final PlayerControls controls;
    public final long timeMs;
    public final AdLoadCallback callback;
    public final Bitmap bitmap;

    /** positionMs is the exact position asked for; the frame stands for its whole second. */
    public ThumbnailReadyTask(PlayerControls controls, long timeMs, AdLoadCallback callback, Bitmap bitmap, long positionMs) {
        this.controls = controls;
        this.timeMs = timeMs;
        this.callback = callback;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        if (!controls.released && timeMs == controls.pendingTimeMs && !bitmap.isRecycled()) {
            callback.onFrame(bitmap);
        }
    }
}
