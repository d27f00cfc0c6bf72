/*
 * Click handler that resumes the video at a fixed position. It clears the activity's bannerLoaded
 * flag and cancels the countdown and its dialog. Then it seeks the ExoPlayer to seekPosition and
 * starts playback, and any exception is logged.
 */
package app.action2;

import android.view.View;

import com.obdefen.manager.activity.VideoPlayerActivity;

public final class ResumePlaybackClickListener implements View.OnClickListener {
   public final VideoPlayerActivity activity;
   public final long seekPosition;
   
   public ResumePlaybackClickListener(VideoPlayerActivity activity, long seekPosition) {
    this.activity = activity;
    this.seekPosition = seekPosition;
}

   @Override
   public final void onClick(View v) {
    VideoPlayerActivity activity = this.activity;
    activity.bannerLoaded = false;
    activity.cancelCountdownAndDialog();
                // The flag reset and the cancel run before this check, so they take effect even
                // when the activity is gone or has no player. Setting playWhenReady and then
                // calling play() starts playback from the sought position.
                if (!activity.isAlive() || activity.exoPlayer == null) return;
                try {
                    activity.exoPlayer.seekTo(seekPosition);
                    activity.exoPlayer.setPlayWhenReady(true);
                    activity.exoPlayer.play();
                } catch (Exception e) {
                    app.log.AppLog.logError(e, new StringBuilder("Error resuming playback: "),
                            "VideoPlayerActivity");
                }
   }
}
