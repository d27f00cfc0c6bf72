/*
 * Turns touches on the player view into player actions, using fields of VideoPlayerActivity that
 * VideoScaleListener also updates. onDown records the start point and whether it lies inside the
 * swipe zone. onScroll then pans the picture when the pinch scale held in playbackSpeed exceeds
 * 1.05; otherwise it locks a vertical swipe to brightness on the left half or volume on the right.
 * Long press switches to 2x, single tap shows controls, and double tap acts by thirds of the
 * width.
 */
package app.action2;

import android.media.AudioManager;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.log.AppLog;
import app.log.AppLog;
import com.obdefen.manager.activity.VideoPlayerActivity;

// --- Gesture Listener ---
public final class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final VideoPlayerActivity activity;
    public VideoGestureListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }
    @Override
    public boolean onScroll(@Nullable MotionEvent e1, @NonNull MotionEvent e2,
                            float distanceX, float distanceY) {
        VideoPlayerActivity a = activity;
        if (a.controlsLocked || e1 == null || e2 == null || a.playerView == null) {
            return false;
        }
        if (a.scaleDetector != null && a.scaleDetector.isInProgress()) return false;

        if (a.playbackSpeed > 1.05f) {
            a.panX -= distanceX;
            a.brightnessLevel -= distanceY;
            if (a.playerView != null) {
                int w = a.playerView.getWidth();
                int h = a.playerView.getHeight();
                if (w > 0 && h > 0) {
                    // Pan is limited to half the extra size. For example, width 1000 at scale 1.5
                    // allows panX between -250 and 250. brightnessLevel carries the vertical pan
                    // here and is clamped the same way using the height.
                    float maxX = w * (a.playbackSpeed - 1f) / 2f;
                    float maxY = h * (a.playbackSpeed - 1f) / 2f;
                    a.panX = Math.max(-maxX, Math.min(a.panX, maxX));
                    a.brightnessLevel = Math.max(-maxY, Math.min(a.brightnessLevel, maxY));
                }
            }
            a.applyVideoTransform();
            return true;
        }

        // Level swipes need seekSource set to swipe, a non-TV layout, and a touch that began
        // inside the zone computed in onDown.
        if (!"swipe".equals(a.seekSource) || a.isTvLayout || !a.isHorizontalSwipe) return false;

        try {
            // Totals are measured from the down point saved in onDown: gestureStartY holds its x
            // and playbackSpeed2 its y.
            float totalDx = e2.getX() - a.gestureStartY;
            float totalDy = e2.getY() - a.playbackSpeed2;
            float absDx = Math.abs(totalDx);
            float absDy = Math.abs(totalDy);
            float density = a.getResources().getDisplayMetrics().density;
            float vTrigger = 14f * density;
            if (!a.isVerticalSwipe) {
                // A swipe locks as vertical only after moving at least 14dp vertically and at
                // least 1.25 times its horizontal travel. For example, at density 2, a 30px rise
                // with 20px sideways passes, since 30 ≥ 28 and 30 ≥ 25. Once locked, this check is
                // skipped for the rest of the gesture.
                if (absDy < vTrigger || absDy < absDx * 1.25f) return false;
                a.isVerticalSwipe = true;
                int areaWidth = a.playerView.getWidth();
                // The side is chosen once per gesture from the start x: the left half sets
                // columnCount 1 for brightness, and the right half sets 2 for volume. Volume is
                // first read from the music stream, so the swipe adjusts from the real level.
                a.columnCount = (a.gestureStartY < areaWidth / 2f) ? 1 : 2;
                if (a.columnCount == 2 && a.audioManager != null) {
                    try {
                        a.currentVolume = a.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        a.volumeLevel = a.currentVolume;
                    } catch (Exception ignored) {}
                }
                if (a.playerView != null) {
                    a.playerView.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                }
                if (a.controlsAutoHide) {
                    a.hasBeenPaused = true;
                    a.hideOverlay();
                }
            }
            float adjusted = distanceY * 0.6f;
            if (a.columnCount == 1) VideoPlayerActivity.adjustBrightness(a, adjusted);
            else if (a.columnCount == 2) VideoPlayerActivity.adjustVolume(a, adjusted);
            return true;
        } catch (Throwable tx) {
            AppLog.logError("VideoPlayerActivity", new StringBuilder("Swipe gesture scroll error: "), tx);
            return false;
        }
    }
    @Override
    public boolean onDown(@Nullable MotionEvent e) {
        VideoPlayerActivity a = activity;
        try {
            a.gestureStartY = e != null ? e.getX() : 0f;
            a.playbackSpeed2 = e != null ? e.getY() : 0f;
            a.isVerticalSwipe = false;
            a.columnCount = 0;
            a.isHorizontalSwipe = false;
            if (a.playerView != null) {
                int w = a.playerView.getWidth();
                int h = a.playerView.getHeight();
                if (w > 0 && h > 0) {
                    float density = a.getResources().getDisplayMetrics().density;
                    float vZone = 56f * density;
                    float hZone = 24f * density;
                    // The zone excludes 56dp at the top and bottom and 24dp at each side. For
                    // example, a 1920x1080 view at density 3 accepts y between 168 and 912 and x
                    // between 72 and 1848. If the view has no size yet, the flag stays false.
                    a.isHorizontalSwipe = a.playbackSpeed2 > vZone
                                       && a.playbackSpeed2 < h - vZone
                                       && a.gestureStartY > hZone
                                       && a.gestureStartY < w - hZone;
                }
            }
        } catch (Exception ex) {
            a.isHorizontalSwipe = false;
        }
        return true;
    }

    @Override
    public void onLongPress(@NonNull MotionEvent e) {
        VideoPlayerActivity a = activity;
        if (a.controlsLocked || a.exoPlayer == null) return;
        if (a.scaleDetector != null && a.scaleDetector.isInProgress()) return;
        try {
            if (a.speedIndex >= 0 && a.speedIndex < VideoPlayerActivity.playbackSpeeds.length) {
                float currentSpeed = VideoPlayerActivity.playbackSpeeds[a.speedIndex];
                // Speeds already at 2x or above are left alone. Otherwise the current speed is
                // kept in playbackRate and isLiveEdgeLocked is set while 2x plays; the flag is
                // cleared again if anything throws.
                if (!(currentSpeed >= 2.0f)) {
                    a.isLiveEdgeLocked = true;
                    a.playbackRate = currentSpeed;

                    final float TEMP_SPEED = 2.0f;
                    a.exoPlayer.setPlaybackSpeed(TEMP_SPEED);

                    a.setGestureOverlayVisible(true);
                    if (a.playerView != null) {
                         a.playerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    }
                }
            }
        } catch (Exception e2) {
            AppLog.logError(e2, new StringBuilder("Error in long-press speed: "), "VideoPlayerActivity");
            a.isLiveEdgeLocked = false;
        }
    }

    @Override
    public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        VideoPlayerActivity a = activity;
        a.showControls();
        return true;
    }
    @Override
    public boolean onDoubleTap(@NonNull MotionEvent e) {
        VideoPlayerActivity a = activity;
        if (a.playerView == null) return false;
        float x = e.getX();
        int width = a.playerView.getWidth();
        // A double tap in the left third seeks back, the right third seeks forward, and the middle
        // toggles playback. The ripple is skipped on TV layouts.
        if (x < width / 3f) {
            a.seekBackward();
            if (!a.isTvLayout) VideoPlayerActivity.showSeekRipple(a, 1, e.getX(), e.getY());
        } else if (x > 2f * width / 3f) {
            a.seekForward();
            if (!a.isTvLayout) VideoPlayerActivity.showSeekRipple(a, 2, e.getX(), e.getY());
        } else {
            a.togglePlayPause();
        }
        return true;
    }
}
