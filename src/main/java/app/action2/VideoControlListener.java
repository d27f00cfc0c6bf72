/*
 * Click handler for two player controls, picked by mode. Mode 0 clears banner, countdown and
 * saved-position state and restarts playback. Any other mode cycles the player view's resize mode
 * through the first three entries of VideoPlayerActivity.seekSteps and shows a toast naming the
 * new mode. Both paths log failures through AppLog instead of letting them leave the click
 * handler.
 */
package app.action2;

import android.view.View;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class VideoControlListener implements View.OnClickListener {
    public final int mode;
    public final VideoPlayerActivity activity;

    public VideoControlListener(VideoPlayerActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0: {
                VideoPlayerActivity activity = this.activity;
                // The three cleanup calls run even when the player is absent. Only the play
                // request depends on isAlive and a non-null player.
                activity.bannerLoaded = false;
                activity.cancelCountdownAndDialog();
                activity.clearPlaybackPosition();
                if (activity.isAlive() && activity.exoPlayer != null) {
                    try {
                        // setPlayWhenReady(true) and play() are both called, so playback resumes
                        // as soon as the player is ready.
                        activity.exoPlayer.setPlayWhenReady(true);
                        activity.exoPlayer.play();
                    } catch (Exception e) {
                        app.log.AppLog.logError(e,
                                new StringBuilder("Error restarting playback: "), "VideoPlayerActivity");
                    }
                }
                return;
            }
            default: {
                VideoPlayerActivity activity = this.activity;
                // Ignored while controls are locked or no player view exists, so the cycle index
                // does not advance either.
                if (activity.controlsLocked || activity.playerView == null) {
                    return;
                }
                try {
                    // adFailCount serves as a cyclic index here, stepping 0 to 1 to 2 and back to
                    // 0; a stored 2 gives (2+1)%3 = 0. seekSteps needs at least three entries for
                    // this to stay in range.
                    int idx = (activity.adFailCount + 1) % 3;
                    activity.adFailCount = idx;
                    final int mode = VideoPlayerActivity.seekSteps[idx];
                    activity.playerView.setResizeMode(mode);
                    // requestLayout and invalidate make the new resize mode get measured and drawn
                    // right away.
                    activity.playerView.requestLayout();
                    activity.playerView.invalidate();
                    if (activity.exoPlayer != null) {
                        // The zoom mode makes the player crop to fill; every other mode scales to
                        // fit without cropping, so the player's scaling follows the view's mode.
                        if (mode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM) {
                            activity.exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                        } else {
                            activity.exoPlayer.setVideoScalingMode(C.VIDEO_SCALING_MODE_SCALE_TO_FIT);
                        }
                    }
                    // Fill and zoom get their own labels. Every other mode value, including fit,
                    // is announced with the fit label.
                    String modeLabel = switch (mode) {
                        case AspectRatioFrameLayout.RESIZE_MODE_FILL -> activity.getString(R.string.aspect_fill);
                        case AspectRatioFrameLayout.RESIZE_MODE_ZOOM -> activity.getString(R.string.aspect_zoom);
                        default -> activity.getString(R.string.aspect_fit);
                    };
                    Toast.makeText(activity, modeLabel, Toast.LENGTH_SHORT).show();
                    // Called after a successful change, so the controls' hide timer is rescheduled
                    // following this interaction.
                    activity.scheduleAutoHide();
                } catch (Exception e) {
                    app.log.AppLog.logError(e,
                            new StringBuilder("Error cycling aspect ratio: "), "VideoPlayerActivity");
                }
                return;
            }
        }
    }
}
