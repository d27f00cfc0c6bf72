/*
 * Runs on the main thread and first picks the visible video view: textureView in fallback mode,
 * otherwise the PlayerView's surface. A TextureView frame is copied directly. A SurfaceView frame
 * is copied through PixelCopy, whose callback arrives later on the main looper. The PNG is written
 * on a new worker thread, and finish runs back on the UI thread. Each capture path, success or
 * failure, ends in finish, unless the activity was already finishing.
 */
package com.google.firebase.database.connection;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Kind 1, the only one the app uses: the player's screenshot. It grabs the current video frame,
 * saves it as a PNG in Pictures, tells the user, and then shows the controls again and resumes
 * playback if they were so before the capture.
 */
public final class c_2 implements Runnable {
    public final int a;
    public final VideoPlayerActivity b;
    /**
     * Records whether the controls were visible before the capture, so that finish shows them
     * again.
     */
    public final boolean c;
    /**
     * Records whether playback was running before the capture, so that finish resumes it.
     */
    public final boolean d;

    public c_2(VideoPlayerActivity activity, boolean controlsShown, boolean wasPlaying, int kind) {
        this.a = kind;
        this.b = activity;
        this.c = controlsShown;
        this.d = wasPlaying;
    }

    @Override
    public final void run() {
        VideoPlayerActivity act = this.b;
        // This field is cleared first, so onDestroy no longer tries to remove this runnable from
        // playerView once it has started.
        act.hideOverlayRunnable = null;
        // A finishing or destroyed activity gets no capture and no toast.
        if (!act.isAlive()) {
            return;
        }
        try {
            // In fallback mode MediaPlayer draws into textureView. Otherwise ExoPlayer's
            // PlayerView supplies its surface view, which may be either a TextureView or a
            // SurfaceView.
            View surface = act.fallbackMode ? act.textureView : act.playerView.getVideoSurfaceView();
            if (surface instanceof TextureView) {
                Bitmap frame = ((TextureView) surface).getBitmap();
                // getBitmap returns null when the texture has no content yet, and that counts as a
                // failed capture.
                if (frame == null) {
                    finish(false);
                } else {
                    save(frame);
                }
                return;
            }
            // PixelCopy needs API 24 and a laid-out surface. A zero-size SurfaceView or an older
            // device falls through to finish(false).
            if (surface instanceof SurfaceView && surface.getWidth() > 0 && surface.getHeight() > 0
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Bitmap frame = Bitmap.createBitmap(surface.getWidth(), surface.getHeight(), Bitmap.Config.ARGB_8888);
                // The copy is asynchronous, so run returns at once. The lambda decides between
                // saving and failing when the result arrives on the main-looper Handler.
                PixelCopy.request((SurfaceView) surface, frame, result -> {
                    if (result == PixelCopy.SUCCESS) {
                        save(frame);
                    } else {
                        // On failure the bitmap is recycled here, because save never receives it.
                        frame.recycle();
                        finish(false);
                    }
                }, new Handler(Looper.getMainLooper()));
                return;
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Screenshot capture failed: "), "VideoPlayerActivity");
        }
        // This is reached when the view is neither kind, when the SurfaceView conditions fail, or
        // after a logged exception.
        finish(false);
    }

    /** Writes the PNG off the main thread, then finishes on it. */
    private void save(Bitmap frame) {
        new Thread(() -> {
            boolean saved = false;
            String name = "Screenshot_" + System.currentTimeMillis() + ".png";
            try {
                OutputStream out;
                // From Android 10 the file goes through a MediaStore insert into the shared
                // Pictures folder. Earlier versions write into the app's own external Pictures
                // directory.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                    out = b.getContentResolver().openOutputStream(
                            b.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values));
                } else {
                    File dir = b.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    out = new FileOutputStream(new File(dir, name));
                }
                try {
                    // PNG is lossless, so the quality value 100 has no effect. The return value
                    // says whether encoding succeeded.
                    saved = frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                app.log.AppLog.logError(e, new StringBuilder("Screenshot save failed: "), "VideoPlayerActivity");
            }
            // The frame is recycled after any attempt, successful or not, because nothing uses it
            // afterwards.
            frame.recycle();
            boolean ok = saved;
            // saved is reassigned above, so the lambda needs this effectively final copy.
            b.runOnUiThread(() -> finish(ok));
        }).start();
    }

    private void finish(boolean saved) {
        VideoPlayerActivity act = this.b;
        // Liveness is checked again, because the activity may have closed while the file was being
        // written on the worker thread.
        if (!act.isAlive()) {
            return;
        }
        Toast.makeText(act, saved ? R.string.screenshot_saved : R.string.screenshot_failed, Toast.LENGTH_SHORT).show();
        if (this.c) {
            act.showControls();
        }
        // Resuming goes through exoPlayer only. When exoPlayer is null, as in fallback mode, this
        // step does nothing.
        if (this.d && act.exoPlayer != null) {
            act.exoPlayer.play();
        }
    }
}
