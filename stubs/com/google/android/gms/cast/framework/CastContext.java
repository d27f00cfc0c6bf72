// Stand-in for Google Cast (play-services-cast-framework): the shared Cast context of a world with no Cast devices.
// As the library does, it takes its options from the OptionsProvider the manifest names, and fails without one.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Builds one shared context from the OptionsProvider that the manifest names and keeps it for
 * later calls. Unlike the library, it does not require the main thread, and its SessionManager
 * never finds a device.
 */
public class CastContext {
    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext instance;

    private final SessionManager sessionManager = new SessionManager();
    private final CastOptions castOptions;

    CastContext(CastOptions castOptions) {
        this.castOptions = castOptions;
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) {
            OptionsProvider provider;
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
                String name = metaData == null ? null : metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
                if (name == null) {
                    throw new IllegalStateException("No OptionsProvider named by the manifest meta-data "
                            + OPTIONS_PROVIDER_CLASS_NAME_KEY);
                }
                provider = (OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
                throw new IllegalStateException("Failed to initialize CastContext.", e);
            }
            instance = new CastContext(provider.getCastOptions(context.getApplicationContext()));
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }
}
