/*
 * Runs one of several browser jobs chosen by the integer kind, using only the passed activity and
 * string. Kind 0 turns bookmark matches for the typed text into suggestions, posts them to the UI
 * thread and starts a background fetch for more. Kinds 1 and 2 both pass the string to the
 * activity's share action. Any other kind treats the string as a tab key and freezes that tab if
 * it is still idle.
 */
package app.browser.ui;

import android.util.Log;

import com.obdefen.manager.browser.BrowserActivity;

import app.action2.TaskRunnable;
import app.core.Holder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class BrowserTask implements Runnable {

    /** 0: load suggestions, 1 and 2: share, otherwise: freeze an idle background tab. */
    public final int kind;

    public final BrowserActivity activity;

    public final String url;

    public BrowserTask(BrowserActivity browserActivity, String str, int i) {
        this.kind = i;
        this.activity = browserActivity;
        this.url = str;
    }

    @Override
    public final void run() {
        int i = this.kind;
        String str = this.url;
        BrowserActivity browserActivity = this.activity;
        switch (i) {
            case 0:
                BrowserActivity browserActivity2 = BrowserActivity.instance;
                ArrayList<UrlTarget> arrayList = new ArrayList<>();
                List<TabInfo> bookmarksFor = browserActivity.bookmarkStore.search(str);
                Iterator<TabInfo> it = bookmarksFor.iterator();
                while (it.hasNext()) {
                    TabInfo next = it.next();
                    arrayList.add(new UrlTarget(next.getDisplayTitle(), next.url));
                }
                // Bookmark hits use up part of a six-slot budget. For example, 2 matches leave 4
                // for the fetch task; six or more matches leave zero or a negative count.
                int size = 6 - bookmarksFor.size();
                // The holder carries the activity and the same bookmark list, and becomes the
                // fetch task's callback.
                Holder holder = new Holder(browserActivity, arrayList);
                SuggestionFetchTask suggestionFetchTask = new SuggestionFetchTask();
                suggestionFetchTask.callback = holder;
                suggestionFetchTask.maxSuggestions = size;
                suggestionFetchTask.execute(new String[]{str});
                // Bookmark matches are shown at once without waiting for the fetch; with no
                // matches nothing is posted here.
                if (!bookmarksFor.isEmpty()) {
                    browserActivity.runOnUiThread(new TaskRunnable(2, browserActivity, arrayList));
                    return;
                }
                return;
            case 1:
                BrowserActivity browserActivity3 = BrowserActivity.instance;
                browserActivity.shareText(str);
                return;
            case 2:
                BrowserActivity browserActivity4 = BrowserActivity.instance;
                browserActivity.shareText(str);
                return;
            default:
                // Freezing only happens while the activity is active; otherwise the map entry is
                // left in place.
                HashMap frozenTabs = browserActivity.frozenTabs;
                if (browserActivity.isActive()) {
                    Tab tab = browserActivity.tabManager.j(str);
                    // A key with no matching tab is dropped from the frozen-tab map so it is not
                    // checked again.
                    if (tab == null) {
                        frozenTabs.remove(str);
                        return;
                    }
                    // A tab that is already frozen, or is the one held in tabManager.c, is skipped
                    // and keeps its map entry.
                    if (tab.frozen || tab == browserActivity.tabManager.c) {
                        return;
                    }
                    Log.d("BrowserActivity", "Lazy loading: Freezing tab after timeout - " + tab.url);
                    tab.freeze();
                    frozenTabs.remove(str);
                    // The tab list refresh is posted only when an adapter exists; the freeze
                    // itself has already happened.
                    if (browserActivity.tabAdapter != null) {
                        browserActivity.runOnUiThread(new BrowserUiTask(browserActivity, 14));
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
