package androidx.media3.common;

import app.action2.QualityLoadCallback;
import app.adblock.FinishActionModeTask;
import app.adblock.RemoteCheckResult;
import app.browser.MultiTypeHolder;
import app.browser.ui.BrowserCallbacks;
import app.util.UrlResolveTask;

/**
 * The app's runnables that deliver a result on the main thread (not a media3 class).
 * 26 the block list update check to its BrowserCallbacks; 27 the block list download to its
 * MultiTypeHolder; the three-value form: the player's link could not be resolved, so the player
 * starts with the link it has (UrlResolveTask's failure step).
 */
public final class q_2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public q_2(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    public q_2(QualityLoadCallback callback, String url, Exception error) {
        this.kind = 0;
        this.first = callback;
        this.second = url;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 26:
                ((BrowserCallbacks) first).handleResult((RemoteCheckResult) second);
                return;
            case 27:
                ((MultiTypeHolder) first).updateBlocklistStatus((FinishActionModeTask) second);
                return;
            default:
                new UrlResolveTask((QualityLoadCallback) first, (String) second, 3).run();
                return;
        }
    }
}
