/*
 * Starts playback once the system MediaPlayer fallback has prepared, then brings the activity's
 * controls in line with it. It acts only while the activity is alive and still in fallback mode,
 * so a prepare that arrives after either stops being true changes nothing. It seeks to the saved
 * position, sizes the view, starts, and reapplies a non-default speed. It then hides the loading
 * view, shows the pause icon, fills in the duration and posts the progress updater to the
 * activity's handler.
 */
package app.action2;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.log.AppLog;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class FallbackPreparedListener implements MediaPlayer.OnPreparedListener {
    public final VideoPlayerActivity activity;

    public FallbackPreparedListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPrepared(MediaPlayer mediaPlayer) {
        if (activity.isActivityAlive() && activity.usingFallbackPlayer) {
            activity.fallbackReady = true;
            Log.i("VideoPlayerActivity", "System MediaPlayer fallback ready (duration=" + mediaPlayer.getDuration() + "ms)");
            try {
                long resumePosition = activity.resumePositionMs;
                // Seeks only to a position inside the clip. For example, 90000 ms with a duration
                // of 60000 is skipped, and playback starts at 0.
                if (resumePosition > 0L && resumePosition < mediaPlayer.getDuration()) {
                    mediaPlayer.seekTo((int) Math.min(activity.resumePositionMs, 2147483647L));
                }
                activity.applyVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                mediaPlayer.start();
                int speedIndex = activity.speedIndex;
                // The index is range-checked before SPEED_VALUES is read, and a speed of 1.0 is
                // skipped because it is the player's normal rate.
                if (speedIndex >= 0 && speedIndex < 8) {
                    float speed = VideoPlayerActivity.SPEED_VALUES[speedIndex];
                    if (speed != 1.0F) {
                        activity.applySpeed(speed);
                    }
                }
            } catch (Exception e) {
                // A failed seek, start or speed change is only logged, and the UI updates below
                // still run.
                AppLog.logError(e, new StringBuilder("Fallback: start failed: "), "VideoPlayerActivity");
            }
            activity.updateControls();
            View loadingView = activity.loadingView;
            if (loadingView != null) {
                loadingView.setVisibility(View.GONE);
            }
            ImageView playPauseButton = activity.playPauseButton;
            if (playPauseButton != null) {
                playPauseButton.setImageResource(R.drawable.ic_pause);
            }
            TextView durationText = activity.durationText;
            if (durationText != null) {
                try {
                    durationText.setText(VideoPlayerActivity.formatTime(mediaPlayer.getDuration()));
                } catch (Exception e) {
                }
            }
            activity.handler.post(activity.progressUpdater);
        }
    }
}
