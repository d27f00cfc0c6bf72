package app.ads2;

import android.os.Bundle;

import androidx.fragment.app.u0_2;
import androidx.media3.cast.CastPlayer;
import androidx.mediarouter.app.h_2;
import androidx.mediarouter.app.i;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.Session;

import java.util.ArrayList;

import media.RouteSelector;

import app.browser.MultiTypeHolder;
import app.pool.Pools;

/**
 * Every method returns null, false or nothing when cast is disabled, the helper is disposed, or
 * there is no CastContext, and catches errors from the cast framework.
 */
public final class CastRouteHelper {
    public MultiTypeHolder logger;
    public CastContext castContext;
    public CastPlayer castPlayer;
    public boolean castEnabled;
    public volatile boolean disposed;

    /**
     * Null unless the current session is connected and has a device.
     */
    public final String getCastDeviceName() {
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
            // Any exception from the session manager counts as not connected.
            return session != null && session.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows the route chooser under the tag "MediaRouteChooser". Its selector holds one control
     * category, for the default media receiver.
     */
    public final void showRouteChooser(u0_2 fm) {
        if (!castEnabled || disposed || castContext == null) return;
        try {
            i selector = new i();
            String castAppId = CastMediaControlIntent.categoryForCast(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID);
            if (castAppId == null) {
                throw new IllegalArgumentException("category must not be null");
            }
            ArrayList<String> categories = new ArrayList<String>();
            if (!categories.contains(castAppId)) {
                categories.add(castAppId);
            }
            Bundle bundle = new Bundle();
            bundle.putStringArrayList("controlCategories", categories);
            RouteSelector routeSelector = new RouteSelector(categories, bundle);
            selector.b();
            // The selector is stored in the fragment arguments under "selector" only when it
            // changed, so recreating the fragment restores it.
            if (!selector.b.equals(routeSelector)) {
                selector.b = routeSelector;
                Bundle args = selector.getArguments();
                if (args == null) args = new Bundle();
                args.putBundle("selector", bundle);
                selector.setArguments(args);
                h_2 router = selector.a;
                if (router != null) {
                    router.h(routeSelector);
                }
            }
            selector.show(fm, "MediaRouteChooser");
        } catch (Exception e) {
            Object[] methodVar = new Object[]{};
            Pools.sharedPool.getClass();MultiTypeHolder.logTrace(methodVar);
        }
    }

}
