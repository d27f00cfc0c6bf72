/*
 * Builds log messages and passes them to android.util.Log. The StringBuilder overloads append an
 * exception message or a value to a prefix the caller has built, while info, warn and error join
 * their parts with spaces under the tag "AppLog".
 */
package app.log;

import android.util.Log;

/**
 * The app's one logging helper: a message is built in a StringBuilder and ends with a value or
 * with the message of a Throwable, then goes to android.util.Log under the given tag.
 */
public final class AppLog {

    /**
     * The caller's builder is changed in place, so logging it twice appends the message twice.
     */
    public static void logError(Throwable e, StringBuilder message, String tag) {
        Log.e(tag, message.append(e.getMessage()).toString(), e);
    }

    /**
     * Same as the other logError, with the arguments in a different order.
     */
    public static void logError(String tag, StringBuilder message, Throwable e) {
        logError(e, message, tag);
    }

    public static void logWarning(String tag, StringBuilder message, Throwable e) {
        Log.w(tag, message.append(e.getMessage()).toString(), e);
    }

    public static void appendAndLog(StringBuilder message, Object value, String tag) {
        Log.d(tag, message.append(value).toString());
    }

    public static String concat(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static String formatCode(int code, String prefix, String suffix) {
        return prefix + code + suffix;
    }

    public static String fallbackId(int id, String prefix) {
        return prefix + id;
    }

    public static void info(Object... parts) {
        Log.i("AppLog", join(parts));
    }

    public static void warn(Object... parts) {
        Log.w("AppLog", join(parts));
    }

    public static void error(Object... parts) {
        Log.e("AppLog", join(parts));
    }

    private static String join(Object... parts) {
        StringBuilder builder = new StringBuilder();
        for (Object part : parts) {
            // A space is added only once the builder has text, so info("a", 1, null) logs "a 1
            // null", and an empty first part gets no space after it.
            if (builder.length() != 0) builder.append(' ');
            builder.append(part);
        }
        return builder.toString();
    }
}
