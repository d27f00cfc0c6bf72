/*
 * Deferred task built in two shapes. Kinds 0 and 1 report a decoder name and two longs as
 * decoderInitialized to an audio or a video event dispatcher. The second constructor builds a
 * thumbnail job that grabs a frame from the PlayerControls retriever at the requested time, scales
 * it, caches it and posts a ready or failure task to the controls' handler. Requests that a newer
 * pendingTimeMs has replaced are dropped.
 */
package androidx.media3.exoplayer.audio;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.callback.AdLoadCallback;

import app.player.PlayerControls;
import app.player.ThumbnailFailureTask;
import app.player.ThumbnailReadyTask;

public final class h_2 implements Runnable {
    public final int a;
    public final Object e;
    public final Object b;
    public final long c;
    public final long d;

    public h_2(Object owner, String source, long time, long duration, int kind) {
        this.a = kind;
        this.e = owner;
        this.b = source;
        this.c = time;
        this.d = duration;
    }

    /**
     * Fixes kind 2, which run sends to the thumbnail branch, and stores the callback in the slot
     * where kinds 0 and 1 keep the decoder name.
     */
    public h_2(PlayerControls playerControls, long time, AdLoadCallback adLoadCallback, long duration) {
        this.a = 2;
        this.e = playerControls;
        this.c = time;
        this.b = adLoadCallback;
        this.d = duration;
    }

    @Override
    public final void run() {
        switch (this.a) {
            case 0:
                ((AudioRendererEventListener.EventDispatcher) this.e).decoderInitialized((String) this.b, this.c, this.d);
                return;
            case 1:
                ((VideoRendererEventListener.EventDispatcher) this.e).decoderInitialized((String) this.b, this.c, this.d);
                return;
            default:
                PlayerControls playerControls = (PlayerControls) this.e;
                long timeMs = this.c;
                AdLoadCallback adLoadCallback = (AdLoadCallback) this.b;
                long duration = this.d;
                // A request is dropped with no callback if the controls are released or a newer
                // request changed pendingTimeMs; for example a task for 4000 ms does nothing once
                // pendingTimeMs is 6000.
                if (!playerControls.released && timeMs == playerControls.pendingTimeMs) {
                    try {
                        Bitmap frameAtTime;
                        // Only the frame grab needs the retriever lock; scaling happens outside it.
                        synchronized (playerControls.lock) {
                            // Checked again under the lock because a release can happen between
                            // the first check and here.
                            if (playerControls.released || playerControls.retriever == null) {
                                return;
                            }
                            MediaMetadataRetriever mediaMetadataRetriever = playerControls.retriever;
                            // getFrameAtTime takes microseconds, so 1500 ms becomes 1500000.
                            frameAtTime = mediaMetadataRetriever.getFrameAtTime(timeMs * 1000, 2);
                        }
                        // A null frame, or a release or newer request during the grab, falls
                        // through to the failure task with code 0 instead of returning quietly.
                        if (frameAtTime != null && !playerControls.released && timeMs == playerControls.pendingTimeMs) {
                            Bitmap createScaledBitmap = Bitmap.createScaledBitmap(frameAtTime, 120, 68, true);
                            // createScaledBitmap can return its input when no scaling is needed,
                            // so the source is recycled only when it is a different object.
                            if (createScaledBitmap != frameAtTime) {
                                frameAtTime.recycle();
                            }
                            if (!playerControls.released) {
                                playerControls.thumbnailCache.put(timeMs, createScaledBitmap);
                                playerControls.handler.post(new ThumbnailReadyTask(playerControls, timeMs, adLoadCallback, createScaledBitmap, duration));
                                return;
                            }
                            return;
                        }
                        playerControls.handler.post(new ThumbnailFailureTask(playerControls, adLoadCallback, 0));
                    } catch (Exception e) {
                        androidx.media3.extractor.text.webvtt.a_2.q(e, new StringBuilder("Thumbnail extraction failed: "), "ThumbnailExtractor");
                        playerControls.handler.post(new ThumbnailFailureTask(playerControls, adLoadCallback, 1));
                    }
                }
        }
    }
}
