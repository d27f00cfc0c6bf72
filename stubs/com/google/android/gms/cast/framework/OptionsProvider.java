// Stand-in for Google Cast (play-services-cast-framework): the app's provider of its Cast options, named in the manifest.
package com.google.android.gms.cast.framework;

import android.content.Context;

import java.util.List;

public interface OptionsProvider {
    CastOptions getCastOptions(Context context);

    List<SessionProvider> getAdditionalSessionProviders(Context context);
}
