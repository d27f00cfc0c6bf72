package app.action;

import android.app.Activity;

import app.dialog.SuggestionCallback;
import app.util.DownloadUtils;

/**
 * kind picks the role of task: 22, the settings screen, which switches to the language picked in
 * its language dialog; 25, the MainInitTask that opened the welcome dialog, which recreates its
 * activity once setup ends.
 */
public final class FadeAnimator implements SuggestionCallback {
    public final Object task;
    public final int kind;

    public FadeAnimator(Object task, int kind) {
        this.task = task;
        this.kind = kind;
    }

    @Override
    public void applyLocale(String language) {
        // The language is stored before recreate(), so the rebuilt screen starts under it.
        Activity activity = (Activity) task;
        DownloadUtils.setAppLanguage(activity, language);
        activity.recreate();
    }
}
