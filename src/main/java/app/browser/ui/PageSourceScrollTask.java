/*
 * Runs a deferred action for PageSourceActivity chosen by mode. Modes 0 and 1 scroll the page
 * source back to the top, and any other mode loads the banner ad.
 */
package app.browser.ui;

import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ads.control.AdmobHelp;
import com.obdefen.manager.R;
import com.obdefen.manager.browser.PageSourceActivity;

public final class PageSourceScrollTask implements Runnable {
    public final int mode;
    public final PageSourceActivity activity;

    public PageSourceScrollTask(PageSourceActivity pageSourceActivity, int i) {
        this.mode = i;
        this.activity = pageSourceActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = this.mode;
        PageSourceActivity pageSourceActivity = this.activity;
        switch (i) {
            // Mode 0 resets only the vertical position of the visible container, while mode 1 also
            // resets the horizontal scroll in no-wrap mode. The casts require wrapContainer to be
            // a ScrollView and nowrapContainer to be a HorizontalScrollView.
            case 0:
                if (pageSourceActivity.wrapEnabled) {
                    ((ScrollView) pageSourceActivity.wrapContainer).scrollTo(0, 0);
                    break;
                } else {
                    pageSourceActivity.verticalScroll.scrollTo(0, 0);
                    break;
                }
            case 1:
                if (!pageSourceActivity.wrapEnabled) {
                    pageSourceActivity.verticalScroll.scrollTo(0, 0);
                    ((HorizontalScrollView) pageSourceActivity.nowrapContainer).scrollTo(0, 0);
                    break;
                } else {
                    ((ScrollView) pageSourceActivity.wrapContainer).scrollTo(0, 0);
                    break;
                }
            default:
                AdmobHelp.getInstance().loadBanner(pageSourceActivity, R.string.ads_banner_page_source);
                break;
        }
    }
}
