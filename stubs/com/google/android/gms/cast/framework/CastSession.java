// Stand-in for Google Cast (play-services-cast-framework): a Cast session (the stand-in never has one).
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;

public abstract class CastSession extends Session {
    public abstract CastDevice getCastDevice();
}
