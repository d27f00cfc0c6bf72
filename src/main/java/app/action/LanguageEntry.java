package app.action;

/**
 * One language the app can be shown in: its code ("en"), its name in that language, the string
 * resource of its name in the current language, and its flag.
 */
public final class LanguageEntry {
    public final String code;
    public final String label;
    public final int titleRes;
    public final int iconRes;

    public LanguageEntry(String code, String label, int titleRes, int iconRes) {
        this.code = code;
        this.label = label;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
    }
}
