// Stand-in for Google Cast (play-services-cast-framework): a session with a receiver (the stand-in never has one).
package com.google.android.gms.cast.framework;

public abstract class Session {
    public abstract boolean isConnected();
}
