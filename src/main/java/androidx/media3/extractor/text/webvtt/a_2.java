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

    /** Name of a WorkManager work state held as its ordinal + 1 (0 is no state). */
    public static String C(int state) {
        switch (state) {
            case 1: return "ENQUEUED";
            case 2: return "RUNNING";
            case 3: return "SUCCEEDED";
            case 4: return "FAILED";
            case 5: return "BLOCKED";
            case 6: return "CANCELLED";
            default: return "null";
        }
    }

    /** (end - start) * fraction + base: with base == start, the value at fraction between the two. */
    public static float b(float end, float start, float fraction, float base) {
        return (end - start) * fraction + base;
    }
}
