/*
 * Resolves a video link off the main thread and feeds the result back to the video player in
 * stages, all in one Runnable chosen by mode. Mode 0 calls DownloadUtils.resolveRedirectLink2 and
 * posts a mode-1 task to the main looper; if resolving throws, it posts a separate error runnable
 * instead. Mode 1 clears the player's isPausedByAd flag and queues mode 2, which stores a
 * non-empty result in videoUrl, restores the player views and calls initPlayer2. Any other mode
 * does the same view work but only logs the url.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.obdefen.manager.activity.VideoPlayerActivity;

import app.action2.QualityLoadCallback;

public final class UrlResolveTask implements Runnable {
    public final QualityLoadCallback callback;
    public final String url;
    public final int mode;

    /**
     * Builds the mode-0 task. Run it off the main thread, since mode 0 calls the resolver directly
     * and only its results are posted to the main looper.
     */
    public UrlResolveTask(String url, QualityLoadCallback callback) {
        this.mode = 0;
        this.url = url;
        this.callback = callback;
    }

    @Override
    public final void run() {
        QualityLoadCallback callback;
        String url;
        int mode = this.mode;
        switch (mode) {
            case 0:
                String redirectLink;
                QualityLoadCallback callback2;
                String sourceUrl = this.url;
                callback2 = this.callback;
                try {
                    // On success only the resolved link moves on. On failure the original
                    // sourceUrl and the exception go to the error runnable instead.
                    redirectLink = DownloadUtils.resolveRedirectLink2(sourceUrl);
                    (new Handler(Looper.getMainLooper())).post(new UrlResolveTask(callback2, redirectLink, 1));
                } catch (Exception e) {
                    Log.e("LinkResolver", "Async resolve error: " + e.getMessage());
                    (new Handler(Looper.getMainLooper())).post(new androidx.media3.common.q_2(callback2, sourceUrl, e));
                }
                return;
            case 1:
                callback = this.callback;
                url = this.url;
                callback.activity.isPausedByAd = false;
                // runOnUiThread runs mode 2 at once when already on the UI thread, which is the
                // case when mode 1 was posted through the main looper.
                callback.activity.runOnUiThread(new UrlResolveTask(callback, url, 2));
                return;
            case 2:
                UrlResolveTask resolvedTask = this;
                callback = resolvedTask.callback;
                url = resolvedTask.url;
                VideoPlayerActivity activity = callback.activity;
                try {
                    float[] speeds = VideoPlayerActivity.playbackSpeeds;
                    // When the player reports it is no longer alive, a late result changes
                    // nothing.
                    if (!activity.isAlive()) {
                        return;
                    }

                    Log.d("VideoPlayerActivity", "URL resolved to: " + url);
                    // A null or empty result keeps the previous videoUrl before the player is set
                    // up again.
                    if (url != null && !url.isEmpty()) {
                        activity.videoUrl = url;
                    }

                    // The end card is hidden, and the buffer indicator and fullscreen button
                    // shown, only when the container exists. Each of the inner views is
                    // null-checked on its own.
                    if (activity.endCardContainer != null) {
                        activity.endCardContainer.setVisibility(View.GONE);
                        if (activity.bufferIndicator != null) {
                            activity.bufferIndicator.setVisibility(View.VISIBLE);
                        }
                        if (activity.fullscreenButton != null) {
                            activity.fullscreenButton.setVisibility(View.VISIBLE);
                        }
                    }

                    // Any exception from the view changes or from initPlayer2 is logged under
                    // VideoPlayerActivity and not rethrown.
                    activity.initPlayer2();
                } catch (Exception e) {
                    app.log.AppLog.logError(e, new StringBuilder("Error in onResolved: "),
                            "VideoPlayerActivity");
                }
                return;
            default:
                callback = this.callback;
                url = this.url;
                VideoPlayerActivity playerActivity = callback.activity;
                try {
                    float[] playbackSpeeds = VideoPlayerActivity.playbackSpeeds;
                    if (!playerActivity.isAlive()) {
                        return;
                    }

                    // Same steps as mode 2, except that the url is only logged and videoUrl is
                    // left unchanged.
                    Log.e("VideoPlayerActivity", "Failed to resolve URL: " + url);

                    if (playerActivity.endCardContainer != null) {
                        playerActivity.endCardContainer.setVisibility(View.GONE);
                        if (playerActivity.bufferIndicator != null) {
                            playerActivity.bufferIndicator.setVisibility(View.VISIBLE);
                        }
                        if (playerActivity.fullscreenButton != null) {
                            playerActivity.fullscreenButton.setVisibility(View.VISIBLE);
                        }
                    }

                    playerActivity.initPlayer2();
                } catch (Exception e) {
                    app.log.AppLog.logError(e, new StringBuilder("Error in onError callback: "),
                            "VideoPlayerActivity");
                }
        }
    }

    /**
     * Builds the follow-up stages; mode selects which branch of run executes, and the url is the
     * resolved or failed link.
     */
    public UrlResolveTask(QualityLoadCallback callback, String url, int mode) {
        this.mode = mode;
        this.callback = callback;
        this.url = url;
    }
}
