/*
 * Robolectric tests of the built-in browser. Each test starts BrowserActivity from a VIEW intent
 * for a page on a local test server, then drives its views, menu items and the WebView's clients
 * by hand. It checks what the WebView shadow last loaded or evaluated and which activities were
 * started. The static helpers open, current, loaded and type are also used by the other browser
 * tests in this package. open must be the entry point because it resets the static app context
 * first. After each action the main looper is idled, as type does, so posted work has run before
 * anything is asserted.
 */
package com.obdefen.manager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.ui.Tab;

import com.obdefen.manager.R;
import com.obdefen.manager.testing.TestSupport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** J17: the built-in browser, opened by a VIEW link. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobTest {

    static BrowserActivity open(Intent intent) {
        // A fresh process: the app context kept in a static by an earlier test's application is dropped
        app.util.AppUtils.appContext = org.robolectric.RuntimeEnvironment.getApplication();
        // setup() runs create, start and resume, and visible() attaches the window so views take
        // clicks. Idling afterwards lets work posted during startup finish before callers read the
        // tab.
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static Tab current(BrowserActivity activity) {
        return (Tab) activity.tabManager.c;
    }

    /**
     * This is the URL last passed to loadUrl on the tab's WebView, as the shadow records it; no
     * page is actually fetched or rendered.
     */
    static String loaded(Tab tab) {
        return shadowOf(tab.webView).getLastLoadedUrl();
    }

    static void type(BrowserActivity activity, String text) {
        // Sets the address bar text and fires IME_ACTION_GO as the keyboard would, so the
        // activity's own editor-action handling decides between loading a URL and searching.
        activity.urlEditText.setText(text);
        activity.urlEditText.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
    }

    static String fetch(String url) throws Exception {
        // Reads the body straight from the server as UTF-8; this is the exact HTML the page-source
        // screen must show.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void viewLinkOpensPageThenTypedUrlSearchAndPageSource() throws Exception {
        Application app = TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            server.serve("/a.html", "<html><title>A</title><body>first</body></html>".getBytes(), "text/html");
            server.serve("/b.html", "<html><title>B</title><body>second page</body></html>".getBytes(), "text/html");
            BrowserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a.html"))));
            Tab tab = current(activity);
            assertEquals(server.url("/a.html"), loaded(tab));

            // A typed URL loads in the same tab
            type(activity, server.url("/b.html"));
            assertSame(tab, current(activity));
            assertEquals(1, activity.tabManager.i().size());
            assertEquals(server.url("/b.html"), loaded(tab));

            // Page source: the menu item runs a script whose result (the page's HTML) opens PageSourceActivity
            activity.findViewById(R.id.menu_view_source).performClick();
            String html = fetch(server.url("/b.html"));
            // The shadow WebView never runs scripts, so the test calls the callback itself. It
            // passes the HTML JSON-quoted, which is the form evaluateJavascript uses for a string
            // result.
            shadowOf(tab.webView).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
            Intent started = shadowOf(app).getNextStartedActivity();
            assertEquals(PageSourceActivity.class.getName(), started.getComponent().getClassName());
            // The source screen is built from the very intent the browser started, so its extras
            // are what the browser sent.
            PageSourceActivity source = Robolectric.buildActivity(PageSourceActivity.class, started).setup().get();
            TextView shown = source.findViewById(R.id.tv_source_code_nowrap);
            // Polls up to 100 times, 50 ms apart (about five seconds), idling the looper each
            // round, because the text only appears after work that needs real time.
            for (int i = 0; i < 100 && !shown.getText().toString().contains("second page"); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            // Equality with the fetched HTML shows that the JSON quoting was undone before
            // display.
            assertEquals(html, shown.getText().toString());
            assertTrue(shown.isShown());
            // Wrap lines, from the screen's menu, turned on and off again: the source stays shown.
            for (int id : new int[] {R.id.tv_source_code_wrap, R.id.tv_source_code_nowrap}) {
                source.findViewById(R.id.btn_menu).performClick();
                PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
                // The popup menu is not clicked through in Robolectric, so its item listener is
                // called directly with the wrap-lines item.
                shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.action_wrap_lines));
                assertTrue(source.findViewById(id).isShown());
            }

            // Words become a search URL
            type(activity, "red fox");
            // The two words become the q parameter with the space encoded as %20, not +.
            assertEquals("https://www.google.com/search?q=red%20fox", loaded(tab));
        }
    }

    @Test
    public void tabsAreCreatedSwitchedAndClosed() throws Exception {
        TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            BrowserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/one.html"))));
            Tab first = current(activity);
            // The added tab becomes current, so the URL typed next loads in it, not in the first
            // tab.
            activity.btnAddTab.performClick();
            ShadowLooper.idleMainLooper();
            Tab second = current(activity);
            assertNotSame(first, second);
            assertEquals(2, activity.tabManager.i().size());
            type(activity, server.url("/two.html"));
            assertEquals(server.url("/two.html"), loaded(second));

            // The tab list switches to the first tab, then closes it
            RecyclerView list = activity.recyclerViewTabs;
            // The list is measured and laid out by hand at 1000 by 2000 so rows get bound; without
            // a layout, findViewHolderForAdapterPosition has no holder to return.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
            assertNotNull(row);
            row.itemView.performClick();
            ShadowLooper.idleMainLooper();
            assertSame(first, current(activity));
            // Switching also puts that tab's WebView as the first child of the content frame.
            assertSame(first.webView, activity.contentFrame.getChildAt(0));
            // The same row's close button removes the first tab. The other tab becomes current,
            // and the closed tab's URL stays in history.
            row.itemView.findViewById(R.id.btn_close_tab).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(1, activity.tabManager.i().size());
            assertSame(second, current(activity));
            assertTrue(activity.bookmarkStore.historyItems.containsKey(server.url("/one.html")));
        }
    }

    @Test
    public void backRefreshDesktopModeFindReadAloudAndShareActOnTheCurrentTab() throws Exception {
        Application app = TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            BrowserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a.html"))));
            Tab tab = current(activity);
            WebView web = tab.webView;
            // After the home page, Back walks the page history again
            activity.btnHome.performClick();
            type(activity, server.url("/b.html"));
            // canGoBack is forced to true because the shadow keeps no real history; the check is
            // that goBack is called exactly once.
            shadowOf(web).setCanGoBack(true);
            activity.onBackPressed();
            assertEquals(1, shadowOf(web).getGoBackInvocations());
            // Pull to refresh loads the page again, bypassing the cache
            activity.swipeRefresh.setRefreshing(true);
            new app.browser.ui.BrowserCallbacks(activity).onRefresh();
            assertTrue(shadowOf(web).wasClearCacheCalled());
            // The cache mode is still LOAD_NO_CACHE after the refresh, and the same URL is loaded
            // again.
            assertEquals(android.webkit.WebSettings.LOAD_NO_CACHE, web.getSettings().getCacheMode());
            assertEquals(server.url("/b.html"), loaded(tab));

            // Desktop mode changes the user agent and its own switch, not the popup blocker's
            boolean popupSwitch = activity.allowPopupsSwitch.isChecked();
            activity.findViewById(R.id.menu_desktop_mode).performClick();
            assertTrue(web.getSettings().getUserAgentString().contains("Windows NT"));
            assertTrue(activity.desktopModeSwitch.isChecked());
            assertEquals(popupSwitch, activity.allowPopupsSwitch.isChecked());

            // Find in page: the bar opens and shows the match count the WebView reports
            activity.findViewById(R.id.menu_find_in_page).performClick();
            activity.findInput.setText("page");
            // One second of looper time lets any delayed work from the typed text run before a
            // result is reported.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            // activeMatchOrdinal is zero-based, so match index 1 of 5 is shown as 2/5.
            new app.browser.ui.FindResultListener(activity).onFindResultReceived(1, 5, true);
            assertEquals("2/5", activity.emptyText.getText().toString());

            // Read aloud speaks the page's text blocks one after another
            android.speech.tts.TextToSpeech tts = activity.textToSpeech;
            // The TextToSpeech engine is reported ready by hand, since the shadow never
            // initializes one.
            shadowOf(tts).getOnInitListener().onInit(android.speech.tts.TextToSpeech.SUCCESS);
            activity.findViewById(R.id.menu_read_aloud).performClick();
            // The script result is a JSON string that itself holds a JSON array, hence the quote
            // around an array literal; each element is spoken as one utterance.
            shadowOf(web).getLastEvaluatedJavascriptCallback()
                    .onReceiveValue(JSONObject.quote("[\"First block\",\"Second block\"]"));
            assertEquals("First block", shadowOf(tts).getLastSpokenText());
            // Finishing utterance "0" makes the activity speak the next block once the looper
            // runs.
            shadowOf(tts).getUtteranceProgressListener().onDone("0");
            ShadowLooper.idleMainLooper();
            assertEquals("Second block", shadowOf(tts).getLastSpokenText());

            // Share sends the page URL
            activity.findViewById(R.id.menu_share).performClick();
            // Share goes through a chooser; the intent that actually carries the URL is the
            // chooser's EXTRA_INTENT.
            Intent chooser = shadowOf(app).getNextStartedActivity();
            Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(server.url("/b.html"), share.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void ownSchemesFromPagesOpenHomeNewTabAndDownload() throws Exception {
        Application app = TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            BrowserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a.html"))));
            WebView web = current(activity).webView;
            android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
            // A true result means the client handled the URL itself and the WebView does not
            // navigate to it.
            assertTrue(client.shouldOverrideUrlLoading(web, "tdm://home"));
            assertEquals(android.view.View.VISIBLE, activity.homeView.getVisibility());
            // The target is Uri-encoded in the url parameter; the new tab becomes current and
            // loads the decoded URL.
            assertTrue(client.shouldOverrideUrlLoading(web, "tdmbrowser://newtab?url=" + Uri.encode(server.url("/n.html"))));
            assertEquals(2, activity.tabManager.i().size());
            assertEquals(server.url("/n.html"), loaded(current(activity)));
            assertTrue(client.shouldOverrideUrlLoading(web, "tdm://download?url=" + Uri.encode(server.url("/f.zip"))));
            Intent editor = startedEditor(app);
            assertEquals(server.url("/f.zip"), editor.getStringExtra(Intent.EXTRA_TEXT));
            // The app's player scheme leaves the browser for the video player
            assertTrue(client.shouldOverrideUrlLoading(web, "tdmvideo://play?url=" + Uri.encode(server.url("/v.mp4"))));
            // The video intent is resolved through the package manager, which finds the handling
            // activity whether or not the intent names a component.
            Intent video = shadowOf(app).getNextStartedActivity();
            assertEquals(com.obdefen.manager.activity.VideoPlayerActivity.class.getName(),
                    app.getPackageManager().resolveActivity(video, 0).activityInfo.name);
            // A link to the same host is loaded with the page as its Referer
            String page = web.getUrl();
            // True here because the client loads the same-host link itself, adding headers,
            // instead of letting the WebView follow it.
            assertTrue(client.shouldOverrideUrlLoading(web, server.url("/b.html")));
            assertEquals(server.url("/b.html"), shadowOf(web).getLastLoadedUrl());
            assertEquals(page, shadowOf(web).getLastAdditionalHttpHeaders().get("Referer"));
        }
    }

    /** Waits for the download editor that the browser starts in the background. */
    private static Intent startedEditor(Application app) throws InterruptedException {
        Intent editor = null;
        // Polls up to 200 times, 50 ms apart (about ten seconds), because the browser starts the
        // editor from background work rather than during the callback.
        for (int i = 0; i < 200 && editor == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            editor = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(com.obdefen.manager.dialog.DownloadEditor.class.getName(), editor.getComponent().getClassName());
        return editor;
    }

    @Test
    public void pageDownloadHandsTheQuotedAttachmentNameToTheEditor() throws Exception {
        Application app = TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            BrowserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/a.html"))));
            // Calls the download listener as the WebView would, with a Content-Disposition whose
            // quoted file name contains a space.
            shadowOf(current(activity).webView).getDownloadListener().onDownloadStart(server.url("/get?id=7"),
                    "Mozilla/5.0", "attachment; filename=\"my file.zip\"", "application/zip", 1024);
            Intent editor = startedEditor(app);
            // The editor has to be set up before its name field holds the value read below.
            Robolectric.buildActivity(com.obdefen.manager.dialog.DownloadEditor.class, editor).setup();
            // The quotes are dropped and the space becomes an underscore.
            assertEquals("my_file.zip", com.obdefen.manager.dialog.DownloadEditor.getNameText());
        }
    }

    @Test
    public void loginRequestOfAPageAsksForCredentialsAndPassesThemOn() throws Exception {
        TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            BrowserActivity activity = open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/private/"))));
            WebView web = current(activity).webView;
            // A two-element array lets the anonymous handler record what proceed receives.
            String[] given = new String[2];
            android.webkit.HttpAuthHandler handler = new android.webkit.HttpAuthHandler() {
                @Override
                public void proceed(String user, String password) {
                    given[0] = user;
                    given[1] = password;
                }
            };
            shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, "127.0.0.1", "private");
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((TextView) dialog.findViewById(R.id.auth_user)).setText("ann");
            ((TextView) dialog.findViewById(R.id.auth_pass)).setText("secret");
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            // Once the looper idles, the positive button's handler has run and passed the typed
            // user and password to proceed.
            ShadowLooper.idleMainLooper();
            assertEquals("ann", given[0]);
            assertEquals("secret", given[1]);
        }
    }
}
