/*
 * Keeps the audio player screen in step with the media3 player. Play-state changes swap the
 * play/pause icon and start or stop the periodic progress task on the activity's handler. Reaching
 * the ready state sizes the seek bar and shows the total duration. Player errors are logged and,
 * while the activity is alive, shown in a toast.
 */
package app.action2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import app.action.DelayedTask;
import com.obdefen.manager.R;
import com.obdefen.manager.activity.AudioPlayerActivity;

/**
 * Player.Listener implementation for AudioPlayerActivity.
 * Handles state changes and updates UI elements.
 */
public final class AudioPlayerListener implements Player.Listener {
    public final AudioPlayerActivity activity;

    public AudioPlayerListener(AudioPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        final AudioPlayerActivity act = activity;
        if (act.playPauseButton != null) {
            act.playPauseButton.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
        }
        if (isPlaying) {
            // Each start stores its new DelayedTask in progressRunnable, so a later pause removes
            // the most recently posted task.
            act.handler.post(act.progressRunnable = new DelayedTask(act, 18));
        } else if (act.progressRunnable != null) {
            act.handler.removeCallbacks(act.progressRunnable);
        }
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_READY) {
            AudioPlayerActivity act = activity;
            if (act.player != null) {
                long duration = act.player.getDuration();
                if (duration > 0 && duration != Long.MIN_VALUE) {
                    if (act.seekBar != null) {
                        // The seek bar's maximum is in milliseconds, so player positions in
                        // milliseconds map straight onto it.
                        act.seekBar.setMax((int) duration);
                    }
                    if (act.durationView != null) {
                        act.durationView.setText(AudioPlayerActivity.formatTime(act, duration));
                    }
                }
            }
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        String errorMessage = error != null ? error.getMessage() : "Unknown";
        Log.e("AudioPlayerActivity", "Player error: " + errorMessage, error);
        Activity act = activity;
        // A toast on a finishing or destroyed activity is skipped, but the error is still logged
        // above.
        if (!act.isFinishing() && !act.isDestroyed()) {
            Toast.makeText(act, "Error: " + (error != null ? error.getMessage() : "Unknown"), Toast.LENGTH_LONG).show();
        }
    }
}
