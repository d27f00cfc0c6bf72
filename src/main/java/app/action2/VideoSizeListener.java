/*
 * Forwards every video size change reported by the MediaPlayer to the activity's applyVideoSize,
 * so the view follows the stream's current dimensions.
 */
package app.action2;

import android.media.MediaPlayer;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
    public final VideoPlayerActivity activity;

    public VideoSizeListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        activity.applyVideoSize(width, height);
    }
}
