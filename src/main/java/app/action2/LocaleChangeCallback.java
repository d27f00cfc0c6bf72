/*
 * Applies a chosen language by passing it to DownloadUtils.setAppLanguage, then recreates
 * MainActivity so its views are rebuilt under the new setting.
 */
package app.action2;

import app.dialog.SuggestionCallback;
import app.util.DownloadUtils;
import com.obdefen.manager.activity.MainActivity;

public final class LocaleChangeCallback implements SuggestionCallback {
    public final MainActivity activity;
    public LocaleChangeCallback(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void applyLocale(String language) {
        MainActivity a = activity;
        DownloadUtils.setAppLanguage(a, language);
        a.recreate();
    }
}
