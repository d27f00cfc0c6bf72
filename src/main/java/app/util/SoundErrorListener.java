/*
 * Logs MediaPlayer errors with their what and extra codes under Utils.Sound and returns false.
 * That tells MediaPlayer the error was not handled, so it goes on to call its completion listener
 * if one is set.
 */
package app.util;

import android.media.MediaPlayer;
import android.util.Log;

public final class SoundErrorListener implements MediaPlayer.OnErrorListener {
    public SoundErrorListener() {
        super();
    }

    @Override
    public final boolean onError(MediaPlayer player, int what, int extra) {
        StringBuilder message = (new StringBuilder()).append("MediaPlayer error - what: ").append(what).append(", extra: ");
        boolean handled = false;
        Log.e("Utils.Sound", message.append(extra).toString());
        return handled;
    }
}
