// Stand-in for media3-cast: a Cast player; with no Cast device there is never a session, so nothing plays.
package androidx.media3.cast;

import androidx.media3.common.MediaItem;

import com.google.android.gms.cast.framework.CastContext;

public class CastPlayer {
    public CastPlayer(CastContext castContext) {
    }

    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
    }

    public void setMediaItem(MediaItem mediaItem) {
    }

    public void prepare() {
    }

    public void play() {
    }

    public void release() {
    }
}
