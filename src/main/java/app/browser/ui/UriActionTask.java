package app.browser.ui;

import android.net.Uri;
import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * Both ways call handleDeepLink2; with external false it then posts a BrowserUiTask to the home
 * view. Exceptions are dropped.
 */
public final class UriActionTask implements Runnable {
    public final BrowserActivity browser;
    public final boolean external;
    public final Uri uri;

    public UriActionTask(BrowserActivity browser, boolean external, Uri uri) {
        this.browser = browser;
        this.external = external;
        this.uri = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            if (external) {
                browser.handleDeepLink2(uri);
            } else {
                browser.handleDeepLink2(uri);
                View view = browser.homeView;
                if (view != null) {
                    // Skipped when there is no home view.
                    view.post(new BrowserUiTask(browser, 9));
                }
            }
        } catch (Exception e) {
        }
    }
}
