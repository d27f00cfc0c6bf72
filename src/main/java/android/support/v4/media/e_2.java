package android.support.v4.media;

/**
 * The app's outlined string concatenations that its code calls under this name (not a support
 * library class). The StringBuilder forms leave the builder open for more appends.
 */
public final class e_2 {

    public static StringBuilder t(long value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    public static StringBuilder u(String first, String second, String third) {
        return new StringBuilder(first).append(second).append(third);
    }

    public static String l(String first, String second) {
        return first + second;
    }

    public static String E(String first, String second, String third) {
        return first + second + third;
    }

    public static String n(String first, String second, String third, String fourth, String fifth) {
        return first + second + third + fourth + fifth;
    }
}
