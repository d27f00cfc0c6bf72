/*
 * Pinch handler for the video player. Each scale event multiplies
 * VideoPlayerActivity.playbackSpeed, which VideoGestureListener reads to decide whether to pan,
 * and applyVideoTransform redraws the view. When the pinch ends near 1x, scale and pan are reset
 * with a short animation.
 */
package app.action2;

import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;
import app.log.AppLog;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class VideoScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final VideoPlayerActivity activity;
    public VideoScaleListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onScale(@NonNull ScaleGestureDetector detector) {
        VideoPlayerActivity a = activity;
        if (a.controlsLocked) return false;
        try {
            float scaleFactor = detector.getScaleFactor();

            if (Float.isNaN(scaleFactor) || Float.isInfinite(scaleFactor)) return true;

            // Cap the per-event scale change
            float limitedFactor = Math.max(0.9f, Math.min(scaleFactor, 1.1f));
            a.playbackSpeed *= limitedFactor;
            a.playbackSpeed = Math.max(1f, Math.min(a.playbackSpeed, 5f));
            a.applyVideoTransform();
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("Error in scale gesture: "), "VideoPlayerActivity");
        }
        return true;
    }
    @Override
    public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
        VideoPlayerActivity a = activity;
        // Below 1.1 the view snaps back to 1 and both pans reset. The x scale keeps its sign, so a
        // horizontal flip survives the reset.
        if (a.playbackSpeed < 1.1f) {
            a.playbackSpeed = 1f;
            a.panX = 0f;
            a.brightnessLevel = 0f;
            if (a.playerView != null) {
                a.playerView.animate().cancel();
                a.playerView.animate()
                        .scaleX(a.isFlippedX ? -1f : 1f)
                        .scaleY(1f)
                        .translationX(0f)
                        .translationY(0f)
                        .setDuration(200)
                        .setListener(null)
                        .start();
            }
        }
    }
}
