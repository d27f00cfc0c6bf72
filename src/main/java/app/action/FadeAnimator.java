package app.action;

import android.app.Activity;

import app.dialog.SuggestionCallback;
import app.util.DownloadUtils;

/**
 * kind picks the role of task: 22, the settings screen, which switches to the language picked in
 * its language dialog; 25, the MainInitTask that opened the welcome dialog, which recreates its
 * activity once setup ends; 26, the DownloadScannerDialog, whose clicked item opens in the item sheet.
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
        Activity activity = kind == 25 ? ((app.action2.MainInitTask) task).activity : (Activity) task;
        DownloadUtils.setAppLanguage(activity, language);
        activity.recreate();
    }

    /** Kind 26: the scanner's clicked item opens in BrowserItemBottomSheet with the scanner's actions. */
    public void handleItem(app.browser.ui.DetectedMedia item) {
        app.browser.ui.DownloadScannerDialog dialog = (app.browser.ui.DownloadScannerDialog) task;
        app.browser.ui.BrowserItemBottomSheet sheet = new app.browser.ui.BrowserItemBottomSheet();
        sheet.fileInfo = item;
        sheet.downloadOptions = new app.browser.ui.DownloadActionHandler(dialog);
        sheet.show(dialog.getParentFragmentManager(), "BrowserItemBottomSheet");
    }
}
