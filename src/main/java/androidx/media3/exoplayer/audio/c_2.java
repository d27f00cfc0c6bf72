/*
 * Deferred call that hands a stored long to one stored receiver when run: kind 0 reports it as
 * positionAdvancing on an audio event dispatcher, and the remaining kinds pass it to b on the
 * target.
 */
package androidx.media3.exoplayer.audio;

public final class c_2 implements Runnable {
    public final int a;
    public final Object c;
    public final long b;

    public c_2(Object target, long argument, int kind) {
        this.a = kind;
        this.c = target;
        this.b = argument;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                ((AudioRendererEventListener.EventDispatcher) c).positionAdvancing(b);
                return;
            // Any kind other than 0 lands here.
            default:
                ((androidx.media3.exoplayer.analytics.b_2) c).b(b);
                return;
        }
    }
}
