package app.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Seek-bar preview frames of a local video. Frames are grabbed one at a time on {@link #executor}
 * (see h_2 kind 2), cached per whole second in {@link #thumbnailCache} and delivered on
 * {@link #handler}. Only the latest request, {@link #pendingTimeMs}, is served.
 */
public final class PlayerControls {
    public final Object lock = new Object();
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final LruCache<Long, Bitmap> thumbnailCache = new LruCache<>(60);
    public MediaMetadataRetriever retriever;
    public volatile boolean released;
    public volatile long pendingTimeMs = -1;

    /** Throws when the file can't be opened; the player then goes without previews. */
    public PlayerControls(Context context, Uri uri) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(context, uri);
        } catch (RuntimeException e) {
            try {
                mediaMetadataRetriever.release();
            } catch (Exception ignored) {
            }
            throw e;
        }
        this.retriever = mediaMetadataRetriever;
    }

    /** Drops pending deliveries; the retriever is released after a grab that is under way. */
    public void release() {
        if (released) {
            return;
        }
        released = true;
        handler.removeCallbacksAndMessages(null);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    if (retriever != null) {
                        try {
                            retriever.release();
                        } catch (Exception ignored) {
                        }
                        retriever = null;
                    }
                }
                thumbnailCache.evictAll();
            }
        });
        executor.shutdown();
    }
}
