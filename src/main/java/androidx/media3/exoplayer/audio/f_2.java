package androidx.media3.exoplayer.audio;

/**
 * Runnable pairing an event dispatcher with an exception. Kind 0 reports an audio sink error, and
 * any other kind an audio codec error.
 */
public final class f_2 implements Runnable {
    public final int a;
    public final AudioRendererEventListener.EventDispatcher b;
    public final Exception c;

    public f_2(AudioRendererEventListener.EventDispatcher dispatcher, Exception error, int kind) {
        this.a = kind;
        this.b = dispatcher;
        this.c = error;
    }

    @Override
    public final void run() {
        switch (a) {
            case 0:
                b.audioSinkError(c);
                return;
            default:
                b.audioCodecError(c);
                return;
        }
    }
}
