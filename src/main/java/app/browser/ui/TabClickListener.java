/*
 * Opens a tab's stored URL in the browser activity when the tab's view is clicked.
 */
package app.browser.ui;

import android.view.View;

import com.obdefen.manager.browser.BrowserActivity;

public final class TabClickListener
        implements View.OnClickListener {

    public final int action;
    public final BrowserActivity activity;
    public final TabInfo tab;

    public TabClickListener(
            BrowserActivity activity,
            TabInfo tab,
            int action
    ) {
        this.action = action;
        this.activity = activity;
        this.tab = tab;
    }

    @Override
    public final void onClick(
            View view
    ) {

        final BrowserActivity actv =
                this.activity;

        final TabInfo tab =
                this.tab;

        // Both branches call navigateTo with tab.url, so the action value never changes the
        // result.
        switch (action) {

            case 0:

                actv.navigateTo(
                        tab.url
                );

                break;

            default:

                actv.navigateTo(
                        tab.url
                );

                break;
        }
    }
}
