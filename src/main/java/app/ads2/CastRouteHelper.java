/*
 * Answers Cast session questions and opens the device picker on top of a CastContext. Each method
 * first checks that casting is enabled, that the helper has not been disposed and that a context
 * exists, and returns null, false or nothing otherwise. Queries read the session manager's current
 * Cast session on every call, so no session state is cached here, and any exception is caught and
 * turned into the same empty result.
 */
package app.ads2;

import androidx.fragment.app.FragmentManager;
import androidx.media3.cast.CastPlayer;
import androidx.mediarouter.app.MediaRouteChooserDialogFragment;
import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;

import app.browser.MultiTypeHolder;
import app.pool.Pools;

public final class CastRouteHelper {
    public MultiTypeHolder logger;
    public CastContext castContext;
    public CastPlayer castPlayer;
    public boolean castEnabled;
    public volatile boolean disposed;

    public final String getCastDeviceName() {
        // Returns the connected device's friendly name, or null when the guard fails, no session
        // is connected, the session has no device, or the lookup throws.
        if (!castEnabled || disposed || castContext == null) return null;
        try {
            com.google.android.gms.cast.framework.CastSession session =
                castContext.getSessionManager().getCurrentCastSession();
            if (session != null && session.isConnected() && session.getCastDevice() != null)
                return session.getCastDevice().getFriendlyName();
        } catch (Exception e) {
            Object[] methodVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logError(methodVar);
        }
        return null;
    }

    public final boolean isCastConnected() {
        if (!castEnabled || disposed || castContext == null) return false;
        try {
            Session session = castContext.getSessionManager().getCurrentCastSession();
            // Requires a current Cast session that reports itself connected; any exception from
            // the session manager yields false instead of propagating.
            return session != null && session.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    public final void showRouteChooser(FragmentManager fm) {
        if (!castEnabled || disposed || castContext == null) return;
        try {
            MediaRouteChooserDialogFragment selector = new MediaRouteChooserDialogFragment();
            // The picker lists only routes in the Cast control category for the default media
            // receiver application.
            String castAppId = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            selector.setRouteSelector(new MediaRouteSelector.Builder().addControlCategory(castAppId).build());
            selector.show(fm, "MediaRouteChooser");
        } catch (Exception e) {
            Object[] methodVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logTrace(methodVar);
        }
    }

}
