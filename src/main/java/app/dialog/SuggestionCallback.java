package app.dialog;

/**
 * Receives the language code picked in a PermissionDialog.
 */
public interface SuggestionCallback {
    void applyLocale(String language);
}
