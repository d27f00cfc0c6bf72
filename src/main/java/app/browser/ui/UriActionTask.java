package app.browser.ui;

import android.net.Uri;
import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

/**
 * external true calls handleDeepLink. Otherwise it calls handleDeepLink2 and then posts a
 * BrowserUiTask to the home view. Exceptions are dropped.
 */
public final class UriActionTask implements Runnable {
    public final BrowserActivity browser;
    public final boolean external;
    public final Uri uri;

    public UriActionTask(BrowserActivity browserActivity, boolean z, Uri uri) {
        this.browser = browserActivity;
        this.external = z;
        this.uri = uri;
    }

    @Override // java.lang.Runnable
    public final void run() {
        BrowserActivity browserActivity = BrowserActivity.instance;
        boolean z = this.external;
        Uri uri = this.uri;
        BrowserActivity browserActivity2 = this.browser;
        try {
            if (z) {
                browserActivity2.handleDeepLink2(uri);
            } else {
                browserActivity2.handleDeepLink2(uri);
                View view = browserActivity2.homeView;
                if (view != null) {
                    // Skipped when there is no home view.
                    view.post(new BrowserUiTask(browserActivity2, 9));
                }
            }
        } catch (Exception e) {
        }
    }
}
