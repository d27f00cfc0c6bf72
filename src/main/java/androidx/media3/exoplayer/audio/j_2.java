/*
 * Static no-op handlers for AudioSink.Listener events: each method ignores the listener and its
 * arguments and returns at once, so calling them in any order or repeatedly has no effect.
 */
package androidx.media3.exoplayer.audio;

public abstract class j_2 {
    public static void a(AudioSink.Listener listener) {
    }

    public static void b(AudioSink.Listener listener, Exception exception) {
    }

    public static void c(AudioSink.Listener listener, AudioSink.AudioTrackConfig audioTrackConfig) {
    }

    public static void d(AudioSink.Listener listener, AudioSink.AudioTrackConfig audioTrackConfig) {
    }

    public static void e(AudioSink.Listener listener) {
    }

    public static void f(AudioSink.Listener listener) {
    }

    public static void g(AudioSink.Listener listener, long value) {
    }
}
