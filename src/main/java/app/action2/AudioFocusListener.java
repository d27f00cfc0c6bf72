/*
 * Forwards each audio-focus change to the video player activity's UI thread, wrapped in an
 * ActionRunnable with action code 5, so the handling runs on the main thread.
 */
package app.action2;

import android.app.Activity;
import android.media.AudioManager;

import app.util.ActionRunnable;
import com.obdefen.manager.activity.VideoPlayerActivity;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {

    public final VideoPlayerActivity activity;

    public AudioFocusListener(VideoPlayerActivity activity) {
        this.activity = activity;
    }

    public final void onAudioFocusChange(int i) {
        VideoPlayerActivity act = activity;
        act.runOnUiThread(new ActionRunnable(i, 5, (Activity) act));
    }
}
