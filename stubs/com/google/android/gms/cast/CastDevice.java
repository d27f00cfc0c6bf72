// Stand-in for Google Cast (play-services-cast): a receiver device (the stand-in never finds one).
package com.google.android.gms.cast;

public abstract class CastDevice {
    public abstract String getFriendlyName();
}
