package androidx.media3.extractor.text.webvtt;

import java.util.HashMap;

import app.log.AppLog;

/**
 * The app's outlined one-liners that its code calls under this name (not a media3 class): an
 * error log line, a two-string concatenation, a one-entry HashMap and a linear interpolation.
 */
public final class a_2 {

    public static void q(Throwable e, StringBuilder message, String tag) {
        AppLog.logError(e, message, tag);
    }

    public static String i(String first, String second) {
        return first + second;
    }

    public static HashMap l(Object key, Object value) {
        HashMap map = new HashMap();
        map.put(key, value);
        return map;
    }

    /** (end - start) * fraction + base: with base == start, the value at fraction between the two. */
    public static float b(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
