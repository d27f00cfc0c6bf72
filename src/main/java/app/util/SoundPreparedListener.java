/*
 * Starts playback as soon as a MediaPlayer finishes preparing. Any error from start is logged
 * under Utils.Sound and swallowed, so the player is simply left unstarted.
 */
package app.util;

import android.media.MediaPlayer;
import android.util.Log;

public final class SoundPreparedListener implements MediaPlayer.OnPreparedListener {
    public SoundPreparedListener() {
        super();
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Throwable e) {
            Log.e("Utils.Sound", "Error starting playback: " + e.getMessage());
        }
    }
}
