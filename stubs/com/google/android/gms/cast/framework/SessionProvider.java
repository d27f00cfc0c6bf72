// Stand-in for Google Cast (play-services-cast-framework): the type of an extra session provider (the app has none).
package com.google.android.gms.cast.framework;

public abstract class SessionProvider {
}
