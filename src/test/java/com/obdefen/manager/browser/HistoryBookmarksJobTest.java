/*
 * Robolectric tests for browsing history, bookmarks and the home page built from them. Page loads
 * are simulated by calling the WebView client's and chrome client's callbacks in order. Because
 * the history store saves in the background, awaitSaved polls freshly built HistoryManager
 * instances until a URL appears or disappears. The history and bookmarks screens are started for
 * result by the browser and built from the captured intents; their results are delivered back by
 * hand, and the test then checks which URL the tab loaded.
 */
package com.obdefen.manager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.ui.HistoryManager;
import app.browser.ui.Tab;

import com.obdefen.manager.R;
import com.obdefen.manager.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J18: visited pages and bookmarks, their screens, and the home page built from them. */
@RunWith(RobolectricTestRunner.class)
public class HistoryBookmarksJobTest {

    /** A page load as the WebView reports it: started, titled, finished. */
    static void visit(WebView web, String url, String title) {
        // Started, then titled, then finished, in the order a real load reports them; idling runs
        // the work these callbacks post.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, title);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the history store's background save. */
    static void awaitSaved(BrowserActivity activity, String url, boolean present) throws Exception {
        // Up to 200 rounds of 100 ms looper time plus a 20 ms sleep. Each round builds a new
        // HistoryManager, so its content comes from its own construction rather than from the
        // activity's instance.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (new HistoryManager(activity).historyItems.containsKey(url) == present) return;
            Thread.sleep(20);
        }
        // The same message is used when a URL was expected to disappear but stayed.
        throw new AssertionError("history never saved " + url);
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Measuring and laying out at 1000 by 2000 binds the rows, so the holder at the position
        // exists.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void visitedPagesAndBookmarksAreListedOpenedAndDeleted() throws Exception {
        TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            String a = server.url("/a.html");
            String b = server.url("/b.html");
            BrowserActivity browser = BrowserJobTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(a)));
            Tab tab = BrowserJobTest.current(browser);
            visit(tab.webView, a, "Page A");
            BrowserJobTest.type(browser, b);
            visit(tab.webView, b, "Page B");
            // Bookmarks the page shown at this point, which is B.
            browser.findViewById(R.id.btn_menu_bookmark).performClick();
            awaitSaved(browser, a, true);

            // History: newest first; one deleted, another opened in the browser
            browser.findViewById(R.id.menu_history).performClick();
            ShadowActivity.IntentForResult forHistory = shadowOf(browser).getNextStartedActivityForResult();
            // 1001 is the request code the history screen is started with; bookmarks use 1002
            // below.
            assertEquals(1001, forHistory.requestCode);
            HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, forHistory.intent).setup().visible().get();
            assertEquals("Page B", text(row(history.recyclerView, 0).itemView, R.id.txt_title));
            assertEquals("Page A", text(row(history.recyclerView, 1).itemView, R.id.txt_title));
            // Deleting row 1, page A, leaves one item and removes A from the saved history.
            row(history.recyclerView, 1).itemView.findViewById(R.id.btn_delete).performClick();
            assertEquals(1, history.adapter.items.size());
            awaitSaved(browser, a, false);
            // Clicking the remaining row, page B, finishes the screen with a result.
            row(history.recyclerView, 0).itemView.performClick();
            assertTrue(history.isFinishing());
            // The tab is moved to A first, so seeing B loaded afterwards shows the result was
            // acted on.
            BrowserJobTest.type(browser, a);
            // The two activities are built separately, so the history screen's result intent is
            // handed to the browser by hand.
            shadowOf(browser).receiveResult(forHistory.intent, Activity.RESULT_OK, shadowOf(history).getResultIntent());
            assertEquals(b, BrowserJobTest.loaded(tab));

            // Bookmarks: the bookmarked page is listed, opened, then deleted
            browser.findViewById(R.id.menu_bookmarks).performClick();
            ShadowActivity.IntentForResult forBookmarks = shadowOf(browser).getNextStartedActivityForResult();
            assertEquals(1002, forBookmarks.requestCode);
            BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, forBookmarks.intent).setup().visible().get();
            View bookmark = row(bookmarks.recyclerView, 0).itemView;
            assertEquals("Page B", text(bookmark, R.id.txt_title));
            BrowserJobTest.type(browser, a);
            bookmark.performClick();
            shadowOf(browser).receiveResult(forBookmarks.intent, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
            assertEquals(b, BrowserJobTest.loaded(tab));
            bookmark.findViewById(R.id.btn_delete).performClick();
            // Deleting the only bookmark shows the empty-state view.
            assertEquals(View.VISIBLE, bookmarks.emptyStateView.getVisibility());
        }
    }

    @Test
    public void homePageShowsMostVisitedSitesAndAddsEachStoryOnce() throws Exception {
        TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            String a = server.url("/a.html");
            BrowserActivity browser = BrowserJobTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(a)));
            WebView web = BrowserJobTest.current(browser).webView;
            visit(web, a, "Page A");
            awaitSaved(browser, a, true);
            // The next start of the browser lists the site on its home page
            org.robolectric.android.controller.ActivityController<BrowserActivity> next =
                    Robolectric.buildActivity(BrowserActivity.class, new Intent(Intent.ACTION_MAIN)).setup().visible();
            // The second activity is a fresh start from a MAIN intent; the history saved by the
            // first one fills its most-visited grid.
            browser = next.get();
            ShadowLooper.idleMainLooper();
            ViewGroup grid = browser.homeView.findViewById(R.id.grid_most_visited);
            assertTrue(texts(grid).contains("Page A"));

            // A story link adds the story once; the same link again is refused
            Intent story = new Intent(Intent.ACTION_VIEW, Uri.parse("tdmstory://add?image=" + Uri.encode(server.url("/s.png"))
                    + "&title=" + Uri.encode("My story") + "&url=" + Uri.encode(server.url("/story.html"))));
            // Image, title and url are Uri-encoded query parameters on the app's story scheme,
            // delivered to the running activity as a new intent.
            next.newIntent(story);
            // One second of looper time lets the story add finish before the toast and the
            // container are checked.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            assertEquals(browser.getString(R.string.story_added), ShadowToast.getTextOfLatestToast());
            assertTrue(texts(browser.homeView.findViewById(R.id.stories_container)).contains("My story"));
            next.newIntent(story);
            // No idle is needed here: the refusal toast is already shown by the time newIntent
            // returns.
            assertEquals(browser.getString(R.string.story_already_exists), ShadowToast.getTextOfLatestToast());
            // The cast reaches the size of the stories list; at most one entry means the duplicate
            // was not stored.
            assertFalse(((java.util.ArrayList<?>) browser.dataStore.stories).size() > 1);
        }
    }

    /**
     * Collects the text of every TextView under a view, depth first and one per line, so a
     * contains check finds a label anywhere in a grid or container; views that are neither text
     * nor group add nothing.
     */
    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }
}
