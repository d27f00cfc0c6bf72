/*
 * Robolectric tests for the browser's ad blocking. One test seeds the remote blocklist cache in
 * the app's files and shared preferences, opens the browser on a local page, and then calls the
 * WebView client by hand to check scriptlet injection and which subresource requests are
 * intercepted. The other feeds script-opened windows through the chrome client to check the popup
 * question and its always-allow choice. Both use BrowserJobTest's helpers to start the activity
 * and reach the tab, and a local HTTP server that try-with-resources closes at each test's end.
 */
package com.obdefen.manager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.adblock.AdBlocker;

import com.obdefen.manager.R;
import com.obdefen.manager.testing.TestSupport;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J20: ad hosts are blocked (built-in and remote lists), scriptlets injected, popups held back until allowed. */
@RunWith(RobolectricTestRunner.class)
public class AdBlockJobTest {

    /** A subresource request of the page, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        // Every property except the URL is fixed: not main frame, no redirect, no gesture, GET, no
        // headers. Only the URL differs between calls, so it alone decides whether the client
        // blocks the request.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void listedHostsAreBlockedWithRemoteListAndScriptletsInjected() throws Exception {
        Application app = TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            // The remote list as the last update left it (checked within the hour)
            server.serve("/list.txt", "! list\n||ads.remote-listed.test^\n0.0.0.0 tracker.remote-listed.test\n".getBytes(), "text/plain");
            // The list is read back over HTTP instead of being written from the literal, so the
            // cache file holds exactly the bytes the server gives out.
            try (InputStream in = new URL(server.url("/list.txt")).openStream()) {
                Files.write(new File(app.getFilesDir(), "blocklist_cache.txt").toPath(), in.readAllBytes());
            }
            // commit() writes synchronously, so cache_version and last_check are stored before
            // BrowserActivity is built below.
            app.getSharedPreferences("remote_adblock_prefs", Context.MODE_PRIVATE).edit()
                    .putInt("cache_version", 2).putLong("last_check", System.currentTimeMillis()).commit();
            String page = server.url("/page.html");
            BrowserActivity browser = BrowserJobTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
            // Advances the main looper clock by four seconds, so startup work posted with delays
            // has run before the client is queried.
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            WebView web = BrowserJobTest.current(browser).webView;
            // The client comes from the shadow because the test calls its callbacks itself; no
            // real page is loaded.
            WebViewClient client = shadowOf(web).getWebViewClient();

            // Scriptlets go into the page as it starts
            client.onPageStarted(web, page, null);
            // The check is a substring of the last evaluated script, so any injected script that
            // redefines window.open passes it.
            assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.open=function"));

            // Built-in and remote-listed hosts get an empty answer, the page's own files pass
            assertNotNull(client.shouldInterceptRequest(web, request("https://doubleclick.net/ad.js")));
            assertNotNull(client.shouldInterceptRequest(web, request("https://ads.remote-listed.test/banner.png")));
            // The page server's own host is on neither list, so its script gets null.
            assertNull(client.shouldInterceptRequest(web, request(server.url("/app.js"))));

            // Switched off, nothing is blocked
            AdBlocker.setBlockingEnabled(browser, false);
            assertNull(client.shouldInterceptRequest(web, request("https://doubleclick.net/ad.js")));
        }
    }

    @Test
    public void popupWithoutGestureAsksAndAlwaysAllowOpensItsSiteFromThenOn() throws Exception {
        TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            BrowserActivity browser = BrowserJobTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html"))));
            WebView web = BrowserJobTest.current(browser).webView;
            String popup = server.url("/pop.html").replace("127.0.0.1", "localhost");

            // window.open from a script: the new window's first URL goes to the popup blocker, which asks
            openWindow(web, popup);
            // The blocker's question is the newest dialog; the tab count stays at one until it is
            // answered.
            android.app.Dialog sheet = ShadowDialog.getLatestDialog();
            assertTrue(sheet.isShowing());
            assertEquals(1, browser.tabManager.i().size());
            // After the looper runs, Always allow opens the held URL in a new tab, makes that tab
            // current and shows the confirmation toast.
            sheet.findViewById(R.id.btn_always_allow).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(2, browser.tabManager.i().size());
            assertEquals(popup, BrowserJobTest.loaded(BrowserJobTest.current(browser)));
            assertEquals(browser.getString(R.string.popup_always_allowed_toast), ShadowToast.getTextOfLatestToast());

            // The same site again opens without asking
            openWindow(web, popup + "?again");
            assertEquals(3, browser.tabManager.i().size());
            // The latest dialog is still the first one, so no new question was shown for the
            // second URL, whose only difference is the query string.
            assertEquals(sheet, ShadowDialog.getLatestDialog());
        }
    }

    /**
     * Imitates window.open from a script: it wraps a WebViewTransport in a message for a
     * main-looper handler and passes it to onCreateWindow with isDialog and isUserGesture false.
     * It then takes the WebView the chrome client put into the transport and hands that window its
     * first URL through shouldOverrideUrlLoading.
     */
    static void openWindow(WebView web, String url) {
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        shadowOf(web).getWebChromeClient().onCreateWindow(web, false, false, message);
        WebView window = transport.getWebView();
        shadowOf(window).getWebViewClient().shouldOverrideUrlLoading(window, url);
        // Runs the posted work, so the question dialog or the new tab exists by the time the
        // caller checks.
        ShadowLooper.idleMainLooper();
    }
}
