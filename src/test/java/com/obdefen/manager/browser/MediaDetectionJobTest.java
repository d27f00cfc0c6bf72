/*
 * Drives the browser's media detection end to end against a local HTTP server. A playlist reported
 * through the JavaScript bridge lands in the activity's history. The download scanner sheet lists
 * it next to media from a scripted page-scan answer. The file sheet's buttons then hand files to
 * DownloadEditor or VideoPlayerActivity with page, referer and cookie extras. The steps share one
 * browser and server and must run in order, since the second scanner pass finds the stream
 * detected in the first step. Helpers poll the main looper for started activities, lay out the
 * scanner's RecyclerView so rows can be found by URL, and fetch the file sheet's decor view.
 */
package com.obdefen.manager.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import app.browser.ui.DetectedMedia;
import app.browser.ui.DownloadScannerDialog;

import com.obdefen.manager.R;
import com.obdefen.manager.testing.TestSupport;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J19: media in a page is detected, listed in the scanner sheet and handed to the download editor or the player. */
@RunWith(RobolectricTestRunner.class)
public class MediaDetectionJobTest {

    /**
     * A single-segment HLS playlist of 66 ASCII characters (8 + 24 + 11 + 8 + 15), so getBytes()
     * and length() agree and the sized file must come out at 66 bytes.
     */
    static final String PLAYLIST = "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\nseg0.ts\n#EXT-X-ENDLIST\n";

    /**
     * Polls up to 200 times with 25 ms sleeps (about 5 s) and fails with "nothing started" if no
     * activity start shows up in that time.
     */
    static Intent nextStarted(Application app) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Runs queued main-thread work first, so a startActivity posted by a click has been
            // executed before the shadow is asked.
            ShadowLooper.idleMainLooper();
            // getNextStartedActivity removes the intent from the shadow's queue, so each start is
            // returned once.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(25);
        }
        throw new AssertionError("nothing started");
    }

    static RecyclerView.ViewHolder rowFor(RecyclerView list, String url) {
        // Forces a measure and a 1000 x 3000 layout so the adapter binds view holders; without it
        // findViewHolderForAdapterPosition returns null for every position.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            // Matches a row by any text inside it containing the URL; positions that are still
            // unbound are skipped.
            if (row != null && HistoryBookmarksJobTest.texts(row.itemView).contains(url)) return row;
        }
        // Returns null when no bound row shows the URL, which the callers assert on or
        // dereference.
        return null;
    }

    static View fileSheet(BrowserActivity browser) {
        androidx.fragment.app.DialogFragment sheet = (androidx.fragment.app.DialogFragment)
                browser.getSupportFragmentManager().findFragmentByTag("BrowserItemBottomSheet");
        // Returns the dialog window's decor view so findViewById searches the whole sheet; it
        // expects the sheet to be showing under that tag.
        return sheet.getDialog().getWindow().getDecorView();
    }

    @Test
    public void pageMediaIsListedByTheScannerAndDownloadedWithRefererAndCookies() throws Exception {
        Application app = TestSupport.playInstalledApp();
        try (TestSupport.LocalHttpServer server = new TestSupport.LocalHttpServer()) {
            String page = server.url("/watch.html");
            String video = server.url("/clip.mp4");
            String stream = server.url("/live/index.m3u8");
            // The video tag's src is relative, so it points at the same server's /clip.mp4.
            server.serve("/watch.html", ("<html><body><video src='/clip.mp4'></video></body></html>").getBytes(), "text/html");
            // 4096 zero bytes are enough, since only the URL and headers matter for detection and
            // the hand-off.
            server.serve("/clip.mp4", new byte[4096], "video/mp4");
            server.serve("/live/index.m3u8", PLAYLIST.getBytes(), "application/vnd.apple.mpegurl");
            // The cookie is set for the page URL, and the editor hand-off later has to carry
            // "sid=42".
            CookieManager.getInstance().setCookie(page, "sid=42");
            BrowserActivity browser = BrowserJobTest.open(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
            WebView web = BrowserJobTest.current(browser).webView;
            HistoryBookmarksJobTest.visit(web, page, "Clip page");

            // The page's player fetches a playlist: the injected script reports it, a HEAD request sizes it
            MediaJSInterface bridge = (MediaJSInterface) shadowOf(web).getJavascriptInterface(MediaJSInterface.JS_INTERFACE_NAME);
            // Calls the bridge directly, as the injected script would. It passes the stream URL,
            // the playlist text with its MIME type, the page URL and an XMLHttpRequest kind.
            bridge.handleMediaUrl("GET", stream, stream, PLAYLIST, "application/vnd.apple.mpegurl", "", "", "", page, "", "XMLHttpRequest");
            // Detection finishes off the main thread, so this waits up to about 5 s, idling the
            // looper each round so results posted there reach browser.history.
            for (int i = 0; i < 200 && browser.history.isEmpty(); i++) {
                Thread.sleep(25);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(stream, ((DetectedMedia) browser.history.get(0)).url);
            assertEquals(PLAYLIST.length(), ((DetectedMedia) browser.history.get(0)).fileSize);

            // The scanner: disclaimer accepted, the page scanned (the scan script's answer for this page)
            browser.findViewById(R.id.btn_download_scanner).performClick();
            ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Advances the looper 2 s so the scanner's delayed scan reaches evaluateJavascript
            // before its callback is fetched.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // evaluateJavascript delivers the script's result as a JSON value; a script returning
            // a JSON string arrives quoted, hence JSONObject.quote around the array text.
            shadowOf(web).getLastEvaluatedJavascriptCallback()
                    .onReceiveValue(JSONObject.quote("[{\"url\":\"" + video + "\",\"title\":\"Video\",\"type\":\"video\"}]"));
            ShadowLooper.idleMainLooper();
            DownloadScannerDialog sheet = (DownloadScannerDialog) browser.getSupportFragmentManager().findFragmentByTag("download_scanner");
            RecyclerView list = sheet.getDialog().findViewById(R.id.rv_downloads);
            // The scan answer names only the video; the stream's row comes from the earlier bridge
            // detection, so the sheet lists both sources together.
            assertNotNull(rowFor(list, stream));
            // A row opens the file sheet; its download button hands the file to the download editor
            rowFor(list, video).itemView.findViewById(R.id.btn_download).performClick();
            ShadowLooper.idleMainLooper();
            fileSheet(browser).findViewById(R.id.btn_download).performClick();
            Intent editor = nextStarted(app);
            assertEquals(com.obdefen.manager.dialog.DownloadEditor.class.getName(), editor.getComponent().getClassName());
            assertEquals(video, editor.getStringExtra(Intent.EXTRA_TEXT));
            // The page travels as "BackUP" and the page's cookie as "Cookies", the extras that
            // DownloadEditor reads for a hand-off.
            assertEquals(page, editor.getStringExtra("BackUP"));
            assertEquals("sid=42", editor.getStringExtra("Cookies"));

            // The stream plays in the video player with the page as referer
            browser.findViewById(R.id.btn_download_scanner).performClick();
            // No disclaimer is clicked on this second open; the looper is advanced straight to the
            // scan.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // An empty scan answer, so the stream row can only come from the history kept since
            // the first step.
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("[]"));
            ShadowLooper.idleMainLooper();
            // The sheet is looked up again because a new fragment instance was shown under the
            // same tag.
            sheet = (DownloadScannerDialog) browser.getSupportFragmentManager().findFragmentByTag("download_scanner");
            // A tap on the whole row, not its download button, opens the file sheet for the
            // stream.
            rowFor(sheet.getDialog().findViewById(R.id.rv_downloads), stream).itemView.performClick();
            ShadowLooper.idleMainLooper();
            fileSheet(browser).findViewById(R.id.btn_play).performClick();
            Intent player = nextStarted(app);
            assertEquals(com.obdefen.manager.activity.VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
            // The player receives the stream URL and the page as "referer".
            assertEquals(stream, player.getStringExtra("video_url"));
            assertEquals(page, player.getStringExtra("referer"));

            // A playlist without an extension under /hls/, on a host with dots, is detected as a stream
            String hls = server.url("/hls/live");
            // The WebViewClient is called directly instead of loading the URL, so only the
            // interceptor's classification is tested.
            app.browser.ui.CustomWebViewClient client = (app.browser.ui.CustomWebViewClient) shadowOf(web).getWebViewClient();
            // A minimal request that is a plain GET, not main-frame, not a redirect, without
            // gesture or headers.
            client.shouldInterceptRequest(web, new WebResourceRequest() {
                public Uri getUrl() { return Uri.parse(hls); }
                public boolean isForMainFrame() { return false; }
                public boolean isRedirect() { return false; }
                public boolean hasGesture() { return false; }
                public String getMethod() { return "GET"; }
                public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
            });
            // detectedStreams is keyed by URL; the entry's extension is "m3u8" even though the
            // path /hls/live has none.
            assertEquals("m3u8", ((app.browser.ui.DetectedUrl) client.networkInterceptor.detectedStreams.get(hls)).extension);
        }
    }
}
