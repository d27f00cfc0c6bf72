/*
 * Handles errors from the fallback MediaPlayer in the video player. It logs the what and extra
 * codes and releases the player, and while the activity is still alive it shows one of two
 * messages, chosen by the activity's lastSeekDirection.
 */
package app.action2;

import android.media.MediaPlayer;
import android.util.Log;

import com.obdefen.manager.R;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
   public final VideoPlayerActivity activity;
   
   public ErrorListener(VideoPlayerActivity activity) {
    this.activity = activity;
}

   @Override
   public final boolean onError(MediaPlayer mp, int what, int extra) {
    VideoPlayerActivity activity = this.activity;
    Log.e("VideoPlayerActivity", "Fallback MediaPlayer error: what=" + what + " extra=" + extra);
    activity.releaseMediaPlayer(false);
            // Both exits return true, which tells MediaPlayer the error was handled, so it does
            // not go on to call its completion listener. A lastSeekDirection of exactly 2008
            // selects the local-file text, and any other value selects the stream retry text.
            if (!activity.isAlive()) return true;
            String msg = (activity.lastSeekDirection == 2008)
                    ? activity.getString(R.string.local_file_corrupt)
                    : activity.getString(R.string.stream_error_retry);
            activity.showError(msg);
            return true;
   }
}
