/*
 * Notification style that, when applied, builds a platform media style through MediaStyleHelper
 * from the compact action indices and the media session token, then sets it on the wrapped
 * Notification.Builder.
 */
package app.media.notification;

import android.app.Notification;
import android.support.v4.media.session.MediaSessionCompat;

import notifications.NotificationBuilderWrapper;
import notifications.NotificationStyle;

public final class MediaNotificationStyle extends NotificationStyle {
    public MediaSessionCompat.Token sessionToken;
    public int[] actionIndices = null;

    @Override
    public final void apply(NotificationBuilderWrapper builder) {
        MediaStyleHelper.setStyle((Notification.Builder) builder.platformBuilder,
                MediaStyleHelper.fillStyle(MediaStyleHelper.createStyle(), actionIndices, sessionToken));
    }
}
