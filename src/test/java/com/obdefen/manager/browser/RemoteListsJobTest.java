/*
 * Points the browser's five remote endpoints at a local server through system properties. One
 * sequential run then checks that startup fills the suggested-sites grid and loads the extractor
 * config and scripts, and that typed text brings search suggestions. It also checks that the
 * block-list update dialog downloads, saves and applies the lists. Fetches finish on other
 * threads, so await polls while idling the main looper. The cache file and the WebViewClient's
 * blocking state carry over into the forced-update step, and the finally block clears every
 * property so no later test sees these URLs.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.browser.ui.UrlTarget;
import app.dialog.BlocklistUpdateDialog;
import app.extractor.ExtractorConfig;
import app.extractor.ExtractorScript;
import app.extractor.RemoteExtractor;

import com.obdefen.manager.R;
import com.obdefen.manager.testing.TestSupport;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J17/J20: the browser updates its remote block lists, suggested sites, extractor config and search suggestions from the servers its settings name. */
@RunWith(RobolectricTestRunner.class)
public class RemoteListsJobTest {

    /**
     * Polls up to 200 times at 50 ms (about 10 s), idling the main looper each round so posted
     * results are applied, then asserts the condition once more.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void startUpFetchesBlockListsSitesAndExtractorConfigThroughTheirSettings() throws Exception {
        Application app = TestSupport.playInstalledApp();
        // Kept in one array so the finally block can clear exactly these keys.
        String[] settings = {"lists.url", "sites.url", "config.url", "cdn.url", "suggest.url"};
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            // lists.url is set to the server root, so the browser must request the lists under
            // /adblock/; one list is filter syntax with a comment line, the other is hosts-file
            // syntax.
            server.serve("/adblock/easylist.txt", "! list\n||quince.fresh-list.test^\n".getBytes(), "text/plain");
            server.serve("/adblock/easyprivacy.txt", "0.0.0.0 plum.fresh-list.test\n".getBytes(), "text/plain");
            server.serve("/suggested.json", ("{\"sites\":[{\"name\":\"Local News\",\"url\":\"" + server.url("/news")
                    + "\",\"icon_url\":\"" + server.url("/icon.png") + "\"}]}").getBytes(), "application/json");
            // Version 7 with one site and one hosting, each naming a script file that is fetched
            // relative to cdn.url (/extractors/).
            server.serve("/config.json", ("{\"version\":7,\"sites\":[{\"id\":\"s1\",\"script\":\"s1.js\"}],"
                    + "\"hostings\":[{\"id\":\"h1\",\"script\":\"h1.js\"}]}").getBytes(), "application/json");
            server.serve("/extractors/s1.js", "siteScript();".getBytes(), "text/javascript");
            server.serve("/extractors/h1.js", "hostScript();".getBytes(), "text/javascript");
            // The suggestion endpoint answers with the query followed by an array of suggestions;
            // suggest.url ends in "q=" so the typed text is appended.
            server.serve("/complete", "[\"fox\",[\"fox news\",\"fox river\"]]".getBytes(), "application/json");
            System.setProperty("lists.url", server.url(""));
            System.setProperty("sites.url", server.url("/suggested.json"));
            System.setProperty("config.url", server.url("/config.json"));
            System.setProperty("cdn.url", server.url("/extractors/"));
            System.setProperty("suggest.url", server.url("/complete?q="));
            // A fresh process: no extractor kept by an earlier test's browser
            RemoteExtractor.instance = null;
            BrowserActivity browser = BrowserJobTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(server.url("/page.html"))));

            // Suggested sites fill the home grid; the extractor config and its scripts are loaded
            LinearLayout grid = browser.homeView.findViewById(R.id.grid_suggested_sites);
            // The grid gets one child per site in the JSON, here one.
            await(() -> grid.getChildCount() == 1);
            // Each tile is a LinearLayout whose second child holds the site's name.
            assertEquals("Local News", ((TextView) ((LinearLayout) grid.getChildAt(0)).getChildAt(1)).getText().toString());
            RemoteExtractor extractor = RemoteExtractor.instance;
            // The stored config_version reaching 7 shows the whole config was applied.
            await(() -> extractor.prefs.getInt("config_version", 0) == 7);
            // Script text is read line by line, so "siteScript();" comes back with a trailing
            // newline; site scripts sit in ExtractorConfig.nameArabic and hosting scripts in
            // ExtractorScript.name.
            assertEquals("siteScript();\n", ((ExtractorConfig) ((ArrayList) extractor.config.first).get(0)).nameArabic);
            assertEquals("hostScript();\n", ((ExtractorScript) ((ArrayList) extractor.config.second).get(0)).name);

            // Words typed in the address bar bring search suggestions
            browser.urlEditText.requestFocus();
            browser.urlEditText.setText("fox");
            // Advances the looper 300 ms so work delayed after the text change can run before
            // polling.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            await(() -> browser.resultsAdapter.items.size() == 2);
            // Items keep the server's order, so the second suggestion "fox river" is at index 1.
            assertEquals("fox river", ((UrlTarget) browser.resultsAdapter.items.get(1)).url);

            // With no list yet, the update check offers a download of the lists
            ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
            await(() -> ShadowDialog.getLatestDialog() instanceof BlocklistUpdateDialog);
            BlocklistUpdateDialog dialog = (BlocklistUpdateDialog) ShadowDialog.getLatestDialog();
            WebView web = BrowserJobTest.current(browser).webView;
            WebViewClient client = shadowOf(web).getWebViewClient();
            // A null response means the request passes, so quince is not blocked before the lists
            // are downloaded.
            assertNull(client.shouldInterceptRequest(web, AdBlockJobTest.request("https://quince.fresh-list.test/a.js")));
            dialog.positiveButton.performClick();
            // downloading stays true while the fetch runs and is cleared when it ends, success or
            // failure.
            await(() -> !dialog.downloading.get());
            assertEquals(browser.getString(R.string.blocklist_success_title), dialog.titleView.getText().toString());
            String saved = new String(Files.readAllBytes(new File(app.getFilesDir(), "blocklist_cache.txt").toPath()), StandardCharsets.UTF_8);
            // The cache holds the lines of both lists, each in its own syntax.
            assertTrue(saved, saved.contains("||quince.fresh-list.test^") && saved.contains("0.0.0.0 plum.fresh-list.test"));

            // OK applies the new list: its hosts are blocked from then on
            dialog.positiveButton.performClick();
            // A non-null response is a blocked request; plum comes from the hosts-format list.
            await(() -> client.shouldInterceptRequest(web, AdBlockJobTest.request("https://plum.fresh-list.test/p.gif")) != null);
            assertNotNull(client.shouldInterceptRequest(web, AdBlockJobTest.request("https://quince.fresh-list.test/a.js")));
            // Applying the lists records a last_check time above 0 in remote_adblock_prefs.
            assertTrue(app.getSharedPreferences("remote_adblock_prefs", Context.MODE_PRIVATE).getLong("last_check", 0L) > 0L);

            // A forced check offers an update, but every list is gone by then: the saved list stays and still blocks
            browser.checkForUpdates(true);
            // Waits until a new dialog replaces the earlier one.
            await(() -> ShadowDialog.getLatestDialog() != dialog);
            BlocklistUpdateDialog again = (BlocklistUpdateDialog) ShadowDialog.getLatestDialog();
            // lists.url changes only after the dialog is up, so the check succeeds but the
            // download asks for paths under /moved that the server does not serve.
            System.setProperty("lists.url", server.url("/moved"));
            again.positiveButton.performClick();
            await(() -> !again.downloading.get());
            // The failed download leaves the cache byte for byte as saved before.
            assertEquals(saved, new String(Files.readAllBytes(new File(app.getFilesDir(), "blocklist_cache.txt").toPath()), StandardCharsets.UTF_8));
            assertEquals(browser.getString(R.string.blocklist_error_title), again.titleView.getText().toString());
            assertNotNull(client.shouldInterceptRequest(web, AdBlockJobTest.request("https://plum.fresh-list.test/p.gif")));
        } finally {
            // Runs even on failure; otherwise the local server's URLs would stay in System
            // properties for later tests.
            for (String key : settings) {
                System.clearProperty(key);
            }
        }
    }
}
