/*
 * Packs four untyped argument slots and a kind number into one Runnable, and run() casts the slots
 * back to the types the chosen branch expects. Kinds 8 and 9 probe a detected media URL over HTTP:
 * one sends a HEAD request to judge whether the URL is downloadable, the other sends a GET to tell
 * live playlists from finished ones, and both hand their verdict to a ScanResultCollector. Kind 4
 * downloads five block lists into one cache file and posts a FinishActionModeTask through the
 * manager's main handler. Kind 5 starts a page scan for media, kinds 6 and 7 update views, and any
 * other kind cancels and reschedules WorkManager work.
 */
package androidx.media3.exoplayer.source;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.media3.common.q_2;
import androidx.media3.extractor.text.webvtt.a_2;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.model.WorkGenerationalId;

import app.adblock.FinishActionModeTask;
import app.adblock.RemoteAdBlockManager;
import app.browser.ui.DetectedMedia;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.MediaScanCallback;
import app.browser.ui.MediaUrlUtils;
import app.browser.ui.ResultListAdapter;
import app.browser.ui.ScanResultCollector;
import app.browser.ui.Tab;
import app.browser.ui.UrlTarget;
import app.browser.MultiTypeHolder;
import app.util.ActionRunnable;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * What each slot holds depends on kind, and nothing checks it when the object is built; a wrong
 * type only surfaces as a ClassCastException when run() reaches the cast.
 */
public final class l_2 implements Runnable {
    /**
     * Values 4 to 9 have their own branches in run(); every other value falls through to the
     * WorkManager rescheduling branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * kind comes last and is stored as given, with no range check.
     */
    public l_2(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Expects first to be a DetectedMedia, second a fallback referer, third fallback cookies and
     * fourth the collector. It sends a HEAD request, classifies the reply and posts exactly one
     * recordDirectCheck to the main looper, whether or not the request throws.
     */
    private final void validateUrl() {
        DetectedMedia detectedMedia = (DetectedMedia) this.first;
        String url = detectedMedia.url;
        String referer = (String) this.second;
        String cookies = (String) this.third;
        ScanResultCollector scanResultCollector = (ScanResultCollector) this.fourth;
        // A failed check leaves the media counted as downloadable
        boolean downloadable = true;
        // -1 means unknown size. It stays -1 for non-2xx replies, redirects and errors thrown
        // before the length is read, and getContentLengthLong also returns -1 when the header is
        // absent.
        long contentLength = -1;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // HEAD returns only headers, so a large file is not transferred just to classify it.
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // With redirects followed, the 3xx branch below is reached only for redirects the
            // connection does not follow itself, such as a switch between http and https.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; "
                    + "SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) "
                    + "Chrome/120.0.0.0 Mobile Safari/537.36");
            // A non-empty per-media value in quality takes precedence over the referer passed in;
            // for example, a passed "a" and a quality of "b" send "b".
            String mediaReferer = detectedMedia.quality;
            if (!(mediaReferer == null || mediaReferer.isEmpty())) {
                referer = detectedMedia.quality;
            }
            if (referer != null && !referer.isEmpty()) {
                connection.setRequestProperty("Referer", referer);
            }
            // Cookies use the same precedence: a non-empty source on the media replaces the
            // cookies passed in.
            String mediaCookies = detectedMedia.source;
            if (!(mediaCookies == null || mediaCookies.isEmpty())) {
                cookies = detectedMedia.source;
            }
            if (cookies != null && !cookies.isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            // getResponseCode sends the request; any exception from here on skips to the catch
            // with downloadable still true.
            int responseCode = connection.getResponseCode();
            Log.d("DownloadScanner", "URL validation: " + url + " -> " + responseCode);
            boolean isDownloadable = false;
            // Only 200 and 206 lead to header inspection. Any other code is not downloadable,
            // except a redirect whose Location points at a download extension.
            if (!(responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL)) {
                // 401 and 403 only log here; isDownloadable stays false, so such media is reported
                // as not downloadable.
                if (responseCode == 403 || responseCode == 401) {
                    Log.d("DownloadScanner", "  Access denied (403/401) - excluding from results");
                } else if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP
                        || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                        || responseCode == 307) {
                    String location = connection.getHeaderField("Location");
                    Log.d("DownloadScanner", "  Redirect to: " + location);
                    // The Location is lowercased and cut at the first '?', so "/f.MP4?t=1" is
                    // checked as "/f.mp4".
                    if (location != null && MediaUrlUtils.hasDownloadExtension(
                            location.toLowerCase().split("\\?")[0])) {
                        isDownloadable = true;
                    }
                }
            } else {
                String contentType = connection.getContentType();
                contentLength = connection.getContentLengthLong();
                Log.d("DownloadScanner", "  Content-Type: " + contentType + ", Size: " + contentLength);
                // Without a content type only size decides: more than 1048576 bytes (1 MiB)
                // counts, and an unknown size of -1 never does.
                if (contentType == null) {
                    if (contentLength > 1048576) {
                        isDownloadable = true;
                    }
                } else {
                    contentType = contentType.toLowerCase();
                    // The type is lowercased and matched by prefix, so a parameter such as ";
                    // charset=..." or mixed case does not stop a match.
                    if (contentType.startsWith("video/") || contentType.startsWith("audio/")
                            || contentType.startsWith("application/octet-stream")
                            || contentType.startsWith("application/x-mpegurl")
                            || contentType.startsWith("application/vnd.apple.mpegurl")
                            || contentType.startsWith("application/dash+xml")
                            || contentType.contains("mpegurl")
                            || contentType.startsWith("application/zip")
                            || contentType.startsWith("application/x-rar")
                            || contentType.startsWith("application/x-7z")
                            || contentType.startsWith("application/pdf")
                            || contentType.startsWith("application/vnd.android.package-archive")) {
                        isDownloadable = true;
                    } else if (!contentType.startsWith("text/html")
                            && !contentType.startsWith("text/plain")
                            && !contentType.startsWith("application/json")
                            && !contentType.startsWith("application/xml")
                            && contentLength > 1048576) {
                        isDownloadable = true;
                    }
                }
            }
            connection.disconnect();
            downloadable = isDownloadable;
        } catch (Exception e) {
            a_2.q(e, new StringBuilder("URL validation error: "), "DownloadScanner");
        }
        // The lambda needs effectively final locals, so both mutable results are copied first.
        boolean result = downloadable;
        long size = contentLength;
        // The collector is always updated on the main thread, even though this method posts from
        // whichever thread calls it.
        new Handler(Looper.getMainLooper()).post(() -> {
            scanResultCollector.recordDirectCheck(detectedMedia, result, size);
        });
    }

    /**
     * Each branch ends with return, so exactly one job runs per call.
     */
    @Override
    public final void run() {
        switch (this.kind) {
            case 4: {
                // The two strings are stored in preferences as last_modified and etag, but only
                // after a successful save; listener receives progress posts and the final result.
                RemoteAdBlockManager remoteAdBlockManager = (RemoteAdBlockManager) this.first;
                String lastModified = (String) this.second;
                String etag = (String) this.third;
                MultiTypeHolder listener = (MultiTypeHolder) this.fourth;
                FinishActionModeTask result;
                File tempFile = null;
                FileOutputStream stream = null;
                try {
                    // Every outcome inside this labeled block assigns result before leaving it, so
                    // the single post at the end of the case reports it.
                    download: {
                        // run being set means cancellation. It is tested before starting,
                        // before each list, after every chunk, after the loop and in the catch
                        // block.
                        if (remoteAdBlockManager.run.get()) {
                            result = new FinishActionModeTask(0, "cancelled", false);
                            break download;
                        }
                        File cacheFile = remoteAdBlockManager.cacheFile();
                        File parentFile = cacheFile.getParentFile();
                        // A cache path without a parent directory cannot hold the temp file, so
                        // the run stops with an error result.
                        if (parentFile == null) {
                            result = new FinishActionModeTask(0, "Invalid cache directory", false);
                            break download;
                        }
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        // Lists are written to a temp file beside the cache, so the existing cache
                        // stays usable until the rename below replaces it.
                        tempFile = new File(parentFile, "blocklist_temp.txt");
                        stream = new FileOutputStream(tempFile);
                        int index = 0;
                        int totalBytes = 0;
                        // The loop covers list indices 0 to 4. index is incremented before
                        // logging, so the log shows 1/5 to 5/5.
                        while (index < 5) {
                            if (remoteAdBlockManager.run.get()) {
                                stream.close();
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                result = new FinishActionModeTask(0, "cancelled", false);
                                break download;
                            }
                            String listUrl = RemoteAdBlockManager.listUrl(index);
                            index++;
                            Log.d("RemoteAdBlockManager", "Downloading list " + index + "/5: " + listUrl);
                            try {
                                // The connection is kept on the manager rather than in a local, so
                                // both finally blocks can disconnect it and clear the field.
                                remoteAdBlockManager.conn = (HttpURLConnection) new URL(listUrl).openConnection();
                                remoteAdBlockManager.conn.setRequestMethod("GET");
                                remoteAdBlockManager.conn.setConnectTimeout(10000);
                                remoteAdBlockManager.conn.setReadTimeout(30000);
                                remoteAdBlockManager.conn.setInstanceFollowRedirects(true);
                                int responseCode = remoteAdBlockManager.conn.getResponseCode();
                                // A list that answers non-200 or throws is logged and skipped. The
                                // run still succeeds with whatever lists were saved, as long as at
                                // least one was.
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    InputStream inputStream = remoteAdBlockManager.conn.getInputStream();
                                    byte[] buffer = new byte[8192];
                                    while (true) {
                                        int read = inputStream.read(buffer);
                                        if (read == -1) {
                                            break;
                                        }
                                        if (remoteAdBlockManager.run.get()) {
                                            inputStream.close();
                                            stream.close();
                                            if (tempFile.exists()) {
                                                tempFile.delete();
                                            }
                                            result = new FinishActionModeTask(0, "cancelled", false);
                                            break download;
                                        }
                                        stream.write(buffer, 0, read);
                                        totalBytes += read;
                                        // A progress post carrying the current list number goes
                                        // out after each chunk; a 1,000,000-byte list causes at
                                        // least 123 posts at 8192 bytes per read.
                                        remoteAdBlockManager.main.post(new ActionRunnable(index, 3, listener));
                                    }
                                    inputStream.close();
                                    // The newline stops the last line of one list from joining the
                                    // first line of the next list.
                                    stream.write("\n".getBytes());
                                } else {
                                    Log.w("RemoteAdBlockManager",
                                            "Failed to download " + listUrl + ": " + responseCode);
                                }
                            } catch (Exception ex) {
                                Log.w("RemoteAdBlockManager", "Error downloading " + listUrl + ": " + ex.getMessage());
                            } finally {
                                // Clearing the field after each list leaves the outer finally
                                // nothing to disconnect on the normal path.
                                if (remoteAdBlockManager.conn != null) {
                                    remoteAdBlockManager.conn.disconnect();
                                    remoteAdBlockManager.conn = null;
                                }
                            }
                        }
                        // Nulling the stream after closing it keeps the outer finally from closing
                        // it a second time.
                        stream.close();
                        stream = null;
                        if (remoteAdBlockManager.run.get()) {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            result = new FinishActionModeTask(0, "cancelled", false);
                            break download;
                        }
                        // Zero bytes means no list contributed data, for example when all five
                        // answered non-200. The temp file is dropped and the old cache is kept.
                        if (totalBytes == 0) {
                            if (tempFile.exists()) {
                                tempFile.delete();
                            }
                            result = new FinishActionModeTask(0, "No lists downloaded", false);
                            break download;
                        }
                        // The old cache is deleted first because the result of File.renameTo onto
                        // an existing target depends on the platform.
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                        if (tempFile.renameTo(cacheFile)) {
                            // resetCache runs before loadDomains. The reported count is the size
                            // of the set loadDomains returns, or 0 when it returns null.
                            RemoteAdBlockManager.resetCache();
                            Set domains = remoteAdBlockManager.loadDomains();
                            int domainCount = domains != null ? domains.size() : 0;
                            // The stored time is the moment of this successful save, not the time
                            // of the request.
                            remoteAdBlockManager.prefs.edit().putString("last_modified", lastModified).putString("etag", etag).putLong("last_check", System.currentTimeMillis()).apply();
                            Log.d("RemoteAdBlockManager", "Downloaded 5 lists, total " + totalBytes + " bytes, " + domainCount + " domains");
                            result = new FinishActionModeTask(domainCount, null, true);
                        } else {
                            result = new FinishActionModeTask(0, "Failed to save cache file", false);
                        }
                    }
                } catch (Exception e) {
                    // An exception that happens after cancellation is reported as cancelled rather
                    // than as an error, and the partial temp file is removed.
                    if (remoteAdBlockManager.run.get()) {
                        if (tempFile != null && tempFile.exists()) {
                            tempFile.delete();
                        }
                        result = new FinishActionModeTask(0, "cancelled", false);
                    } else {
                        Log.e("RemoteAdBlockManager", "Error downloading blocklists", e);
                        // A null exception message is replaced so the result always carries some
                        // error text.
                        result = new FinishActionModeTask(0,
                                e.getMessage() != null ? e.getMessage() : "Unknown error", false);
                    }
                } finally {
                    // This covers exceptions that left the stream open; an error while closing is
                    // ignored so it cannot replace the result.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                    if (remoteAdBlockManager.conn != null) {
                        remoteAdBlockManager.conn.disconnect();
                        remoteAdBlockManager.conn = null;
                    }
                }
                // The result and listener are handed to the main handler inside a q_2 built with
                // 27.
                remoteAdBlockManager.main.post(new q_2(27, listener, result));
                return;
            }
            case 5: {
                BrowserActivity browserActivity = (BrowserActivity) this.first;
                Tab tab = (Tab) this.second;
                ArrayList results = (ArrayList) this.third;
                DownloadScannerDialog downloadScannerDialog = (DownloadScannerDialog) this.fourth;
                // The scan gets a copy of blockedUrls, so later changes to the activity's list do
                // not affect this scan. Results accumulate in the passed list through the
                // callback, which also holds the dialog.
                MediaUrlUtils.scanPageForMedia(tab.webView, new ArrayList<>(browserActivity.blockedUrls), new MediaScanCallback(browserActivity, results, downloadScannerDialog));
                return;
            }
            case 6: {
                RadioButton radioButton = (RadioButton) this.first;
                TextView labelView = (TextView) this.second;
                TextView unitView = (TextView) this.third;
                TextView hintView = (TextView) this.fourth;
                // The checked state picks between retention by days and retention by entry count,
                // and all three views are set together so their text matches.
                if (radioButton.isChecked()) {
                    labelView.setText(R.string.retention_days_label);
                    unitView.setText(R.string.days);
                    hintView.setText(R.string.retention_days_hint);
                } else {
                    labelView.setText(R.string.retention_count_label);
                    unitView.setText(R.string.entries);
                    hintView.setText(R.string.retention_count_hint);
                }
                return;
            }
            case 7: {
                List<String> urls = (List<String>) this.first;
                ArrayList targets = (ArrayList) this.second;
                ResultListAdapter resultListAdapter = (ResultListAdapter) this.third;
                CardView cardView = (CardView) this.fourth;
                for (String url : urls) {
                    // targets is appended to without being cleared first, so entries it already
                    // holds are kept ahead of the new ones.
                    targets.add(new UrlTarget(url));
                }
                // setItems is called only when there is something to show; an empty list just
                // hides the card.
                if (!targets.isEmpty()) {
                    resultListAdapter.setItems(targets);
                    cardView.setVisibility(View.VISIBLE);
                } else {
                    cardView.setVisibility(View.GONE);
                }
                return;
            }
            case 8:
                validateUrl();
                return;
            case 9: {
                DetectedMedia media = (DetectedMedia) this.first;
                String referrer = (String) this.second;
                String cookies = (String) this.third;
                ScanResultCollector scanResultCollector = (ScanResultCollector) this.fourth;
                HttpURLConnection httpURLConnection = null;
                BufferedReader br = null;
                // isLive defaults to false, so every path that does not read a 200 body reports
                // not live.
                boolean isLive = false;
                try {
                    URL url = new URL(media.url);
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    httpURLConnection.setRequestMethod("GET");
                    httpURLConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 10; " +
                            "SM-G973F) AppleWebKit/537.36 (KHTML, like Gecko) " +
                            "Chrome/120.0.0.0 Mobile Safari/537.36");
                    if (referrer != null && !referrer.isEmpty()) {
                        httpURLConnection.setRequestProperty("Referer", referrer);
                    }
                    if (cookies != null && !cookies.isEmpty()) {
                        httpURLConnection.setRequestProperty("Cookie", cookies);
                    }
                    // setRequestProperty replaces an earlier value, so a non-empty quality or
                    // source overrides the referrer or cookies set above; this is the same
                    // precedence validateUrl uses.
                    if (media.quality != null && !media.quality.isEmpty()) {
                        httpURLConnection.setRequestProperty("Referer", media.quality);
                    }
                    if (media.source != null && !media.source.isEmpty()) {
                        httpURLConnection.setRequestProperty("Cookie", media.source);
                    }
                    // Both timeouts are 10 seconds, twice those of the HEAD check in validateUrl.
                    httpURLConnection.setConnectTimeout(10000);
                    httpURLConnection.setReadTimeout(10000);
                    int responseCode = httpURLConnection.getResponseCode();
                    // Only 200 is read here; a 206 or a redirect that was not followed leaves
                    // isLive false.
                    if (responseCode == 200) {
                        br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
                        StringBuilder content = new StringBuilder();
                        String line;
                        // The whole playlist is kept in memory with lines rejoined by "\n",
                        // because the markers checked below may appear anywhere in it.
                        while ((line = br.readLine()) != null) {
                            content.append(line).append("\n");
                        }
                        String playlist = content.toString();
                        // A media playlist without ENDLIST is live, EVENT or not. A master playlist,
                        // a non-200 response or an error all report not live.
                        isLive = !playlist.contains("#EXT-X-ENDLIST") && !playlist.contains("#EXT-X-STREAM-INF");
                    }
                } catch (Exception e) {
                    Log.e("DownloadScanner", "Error checking live status: " + e.getMessage());
                } finally {
                    if (br != null) try {
                        br.close();
                    } catch (Exception e) {
                    }
                    if (httpURLConnection != null) try {
                        httpURLConnection.disconnect();
                    } catch (Exception e) {
                    }
                }
                // Unlike validateUrl, the collector is called on the current thread, not posted to
                // the main looper. A throwing callback is logged so the exception does not escape
                // run().
                try {
                    scanResultCollector.recordStreamType(media, isLive);
                    return;
                } catch (Exception e) {
                    a_2.q(e, new StringBuilder("Callback error: "), "DownloadScanner");
                    return;
                }
            }
            // Any kind other than 4 to 9 lands here. The work is cancelled on every scheduler
            // first, then scheduled again through the same list.
            default: {
                // first holds the Scheduler list, second the work id, third the WorkManager
                // configuration and fourth its database.
                List schedulers = (List) this.first;
                WorkGenerationalId workId = (WorkGenerationalId) this.second;
                Configuration configuration = (Configuration) this.third;
                WorkDatabase workDatabase = (WorkDatabase) this.fourth;
                for (Scheduler scheduler : (List<Scheduler>) schedulers) {
                    // Only the spec id goes to cancel; the generation carried by workId is not
                    // passed.
                    scheduler.cancel(workId.getWorkSpecId());
                }
                // Rescheduling uses the same scheduler list that was just cancelled, with the
                // given configuration and database.
                Schedulers.schedule(configuration, workDatabase, schedulers);
                return;
            }
        }
    }
}
