/*
 * Does page source work for PageSourceActivity in one of two modes. Mode 0 stores the loaded text
 * and shows either the content or the empty view; the content is scrolled to the top after 100 ms.
 * Any other mode finds case-insensitive matches of the query and posts the query and the match
 * offsets to the main looper.
 */
package app.browser.ui;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.emoji2.text.m_2;

import com.obdefen.manager.browser.PageSourceActivity;

import java.util.ArrayList;

public final class PageSourceLoadTask implements Runnable {
    public final int mode;
    public final PageSourceActivity activity;
    public final String query;

    public PageSourceLoadTask(PageSourceActivity pageSourceActivity, String str, int i) {
        this.mode = i;
        this.activity = pageSourceActivity;
        this.query = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int i = 0;
        PageSourceActivity pageSourceActivity = this.activity;
        String string = this.query;
        switch (this.mode) {
            case 0:
                pageSourceActivity.sourceText = string;
                pageSourceActivity.loadingView.setVisibility(View.GONE);

                // Null or empty text shows the empty view and hides both the wrap and no-wrap
                // containers.
                if (pageSourceActivity.sourceText != null && !pageSourceActivity.sourceText.isEmpty()) {
                    pageSourceActivity.emptyView.setVisibility(View.GONE);
                    pageSourceActivity.applyWrapMode();
                    new Handler(Looper.getMainLooper()).postDelayed(new PageSourceScrollTask(pageSourceActivity, 1), 100L);
                } else {
                    pageSourceActivity.emptyView.setVisibility(View.VISIBLE);
                    pageSourceActivity.nowrapContainer.setVisibility(View.GONE);
                    pageSourceActivity.wrapContainer.setVisibility(View.GONE);
                }
                break;
            default:
                ArrayList arrayList = new ArrayList();
                // Both strings are lowercased, so matching ignores case, and the offsets refer to
                // the lowercased text.
                String lowerCase = pageSourceActivity.sourceText.toLowerCase();
                String lowerCase2 = string.toLowerCase();

                while (true) {
                    int matchIndex = lowerCase.indexOf(lowerCase2, i);
                    if (matchIndex != -1) {
                        arrayList.add(Integer.valueOf(matchIndex));
                        // Resuming after the whole match keeps matches from overlapping. For
                        // example, "aa" in "aaa" yields only offset 0, and "ab" in "xABab" yields
                        // 1 and 3.
                        i = matchIndex + lowerCase2.length();
                    } else {
                        new Handler(Looper.getMainLooper()).post(new m_2(pageSourceActivity, string, arrayList, 29));
                        return;
                    }
                }
        }
    }
}
