/*
 * When playback ends, sets the play/pause button to the play icon, stops progress updates and
 * shows the controls, unless the activity is no longer alive.
 */
package app.action2;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final VideoPlayerActivity activity;

    public PlaybackCompletionListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // All UI work is skipped once the activity is gone.
        if (!activity.isActivityAlive()) {
            return;
        }
        ImageView playPauseButton = activity.playPauseButton;
        if (playPauseButton != null) {
            playPauseButton.setImageResource(R.drawable.ic_play);
        }
        activity.stopProgressUpdates();
        activity.showControls();
    }
}
