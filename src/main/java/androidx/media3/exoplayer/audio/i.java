/*
 * Static default behaviours for AudioSink callers: every method ignores its arguments and does
 * nothing, except a, which answers DEFAULT_UNSUPPORTED for any format.
 */
package androidx.media3.exoplayer.audio;

import android.media.AudioDeviceInfo;

import androidx.media3.common.Format;
import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.analytics.PlayerId;

public abstract class i {
    /**
     * Neither the sink nor the format is inspected, so every format yields the unsupported result.
     */
    public static AudioOffloadSupport a(AudioSink audioSink, Format format) {
        return AudioOffloadSupport.DEFAULT_UNSUPPORTED;
    }

    public static void b(AudioSink audioSink) {
    }

    public static void c(AudioSink audioSink, Clock clock) {
    }

    public static void d(AudioSink audioSink, int first, int second) {
    }

    public static void e(AudioSink audioSink, int value) {
    }

    public static void f(AudioSink audioSink, long value) {
    }

    public static void g(AudioSink audioSink, PlayerId playerId) {
    }

    public static void h(AudioSink audioSink, AudioDeviceInfo audioDeviceInfo) {
    }
}
