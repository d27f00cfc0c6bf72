/*
 * Handles the end of a media scan in the browser. It merges the host's suggested sites with the
 * scan results, dropping repeated URLs, and sorts each item into one of three groups: shown at
 * once, manifest stream needing a live check, or URL needing validation. It starts one thread per
 * pending check, and each thread's ScanResultCollector shares a countdown and a result list before
 * handing off to JsonStateHolder. publishFoundItems stores found items on the host under its lock
 * and then updates the UI. The untyped fields are cast to whatever each method needs.
 */
package app.core;

import android.app.Activity;
import android.util.Log;
import android.util.SparseArray;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.browser.ui.BrowserUpdateTask;
import app.browser.ui.DetectedMedia;
import app.browser.ui.DownloadScannerDialog;
import app.browser.ui.MediaUrlUtils;
import app.browser.ui.ScanCallback;
import app.browser.ui.ScanResultCollector;

public final class DownloadHolder implements ScanCallback {
    /**
     * Each method casts these fields to its own types: onScanComplete treats context and items as
     * the target URL and cookies, while publishFoundItems treats them as views. A wrong argument
     * type fails with ClassCastException.
     */
    public final Object callback;
    public final Object context;
    public final Object items;
    public final Object host;

    public DownloadHolder(final BrowserActivity browserActivity, final Object dialog, final Object s,
            final Object arrayList) {
        this.host = browserActivity;
        this.callback = dialog;
        this.context = s;
        this.items = arrayList;
    }

    @Override
    public final void onError2(final String error) {
        // When suggestions exist they replace the host's history and the error is dropped; the
        // error string only reaches the UI when there are no suggestions.
        ArrayList suggestions = ((BrowserActivity) this.host).getSuggestedSites();
        if (!suggestions.isEmpty()) {
            ((BrowserActivity) this.host).history = suggestions;
            Activity activity = (BrowserActivity) this.host;
            DownloadScannerDialog dialog = (DownloadScannerDialog) this.callback;
            activity.runOnUiThread(new BrowserUpdateTask(this, dialog, 0));
            return;
        }
        Activity activity = (BrowserActivity) this.host;
        DownloadScannerDialog dialog = (DownloadScannerDialog) this.callback;
        activity.runOnUiThread(new androidx.emoji2.text.m_2(this, dialog, error, 27));
    }

    @Override
    public final void onScanComplete(List results) {
        ArrayList suggestions = ((BrowserActivity) this.host).getSuggestedSites();
        // If there are neither results nor suggestions, history is reset to an empty list and the
        // mode-1 update task is posted instead of running any checks.
        if ((results == null || results.isEmpty()) && suggestions.isEmpty()) {
            ((BrowserActivity) this.host).history = new ArrayList();
            Activity activity = (BrowserActivity) this.host;
            DownloadScannerDialog dialog = (DownloadScannerDialog) this.callback;
            activity.runOnUiThread(new BrowserUpdateTask(this, dialog, 1));
            return;
        } else {
            ArrayList allScannedMedia = new ArrayList();
            HashSet seenUrls = new HashSet();

            // Suggestions are added before scan results, so when both contain the same URL the
            // suggestion's entry is the one kept.
            for (Iterator suggestionIterator = suggestions.iterator(); suggestionIterator.hasNext();) {
                DetectedMedia suggestion = (DetectedMedia) suggestionIterator.next();
                if (suggestion != null && suggestion.url != null && !seenUrls.contains(suggestion.url)) {
                    allScannedMedia.add(suggestion);
                    seenUrls.add(suggestion.url);
                }
            }

            if (results != null) {
                for (Iterator resultIterator = results.iterator(); resultIterator.hasNext();) {
                    DetectedMedia scanned = (DetectedMedia) resultIterator.next();
                    if (scanned != null && scanned.url != null && !seenUrls.contains(scanned.url)) {
                        allScannedMedia.add(scanned);
                        seenUrls.add(scanned.url);
                    }
                }
            }

            // These are the target URL and saved cookies, passed unchanged to every check thread.
            String targetUrl = (String) this.context;
            String savedCookies = (String) this.items;
            JsonStateHolder callbackHolder = new JsonStateHolder(this, allScannedMedia);
            // Every item may have been dropped for a null URL, so this branch still completes with
            // an empty list to make sure the callback fires.
            if (allScannedMedia.isEmpty()) {
                callbackHolder.onScanComplete(new ArrayList());
            } else {
                ArrayList urlsToValidate = new ArrayList();
                ArrayList immediateResults = new ArrayList();
                ArrayList streamsToCheck = new ArrayList();
                Iterator mediaIterator = allScannedMedia.iterator();

                while (true) {
                    if (!mediaIterator.hasNext()) {
                        // The classification loop runs to the end before any thread starts, so the
                        // countdown total is known up front; for example, two URLs and one stream
                        // give 3.
                        int totalPendingChecks = urlsToValidate.size() + streamsToCheck.size();
                        if (totalPendingChecks == 0) {
                            callbackHolder.onScanComplete(immediateResults);
                        } else {
                            // Zero pending checks means completing right away with the immediate
                            // results, because no collector would ever count down.
                            Log.d("DownloadScanner", "Validating " + urlsToValidate.size() + " URLs, checking " + streamsToCheck.size() + " streams for live status");
                            // shared countdown of checks still running
                            int[] remainingChecks = new int[] { totalPendingChecks };
                            // Immediate results seed the shared list that every collector appends
                            // its checked items to.
                            ArrayList finalResults = new ArrayList(immediateResults);
                            Iterator pendingIterator = streamsToCheck.iterator();

                            Object callback;
                            while (pendingIterator.hasNext()) {
                                DetectedMedia stream = (DetectedMedia) pendingIterator.next();
                                // All collectors share the same countdown array and result list,
                                // so whichever check finishes last can see the full set.
                                callback = new ScanResultCollector(finalResults, remainingChecks, callbackHolder);
                                // A stream needs a non-empty URL to get a thread, while a
                                // validated URL only needs to be non-null. Items that fail are
                                // recorded as failed at once, so the countdown still reaches zero.
                                if (stream != null && stream.url != null && !stream.url.isEmpty()) {
                                    (new Thread(new androidx.media3.exoplayer.source.l_2(stream, targetUrl, savedCookies, (ScanResultCollector) callback, 9))).start();
                                } else {
                                    ((ScanResultCollector) callback).recordStreamType(stream, false);
                                }
                            }

                            pendingIterator = urlsToValidate.iterator();

                            while (pendingIterator.hasNext()) {
                                DetectedMedia video = (DetectedMedia) pendingIterator.next();
                                callback = new ScanResultCollector(finalResults, remainingChecks, callbackHolder);
                                if (video != null && video.url != null) {
                                    (new Thread(new androidx.media3.exoplayer.source.l_2(video, targetUrl, savedCookies, (ScanResultCollector) callback, 8))).start();
                                } else {
                                    ((ScanResultCollector) callback).recordDirectCheck(video, false, -1L);
                                }
                            }
                        }
                        break;
                    }

                    DetectedMedia media = (DetectedMedia) mediaIterator.next();
                    if (media != null && media.url != null) {
                        String urlLower = media.url.toLowerCase();
                        // The query string is stripped for the extension test; for example,
                        // "clip.mp4?x=1" becomes "clip.mp4". The manifest test below still looks
                        // at the whole lowercased URL.
                        String basePath = urlLower.split("\\?")[0];
                        boolean isManifest = urlLower.contains(".m3u8") || urlLower.contains(".mpd");
                        // The order of tests matters: manifests first (cached ones skip the live
                        // check), then iframe items, then ignored items, then download extensions
                        // (embed pages still get validated), and everything else is validated.
                        if (isManifest) {
                            if (media.cached) {
                                immediateResults.add(media);
                            } else {
                                streamsToCheck.add(media);
                            }
                        } else if ("iframe".equals(media.label)) {
                            immediateResults.add(media);
                        } else if (media.ignored) {
                            immediateResults.add(media);
                        } else if (MediaUrlUtils.hasDownloadExtension(basePath)) {
                            if (MediaUrlUtils.isEmbedPageUrl(media.url)) {
                                urlsToValidate.add(media);
                            } else {
                                immediateResults.add(media);
                            }
                        } else {
                            urlsToValidate.add(media);
                        }
                    }
                }
            }
            return;
        }
    }

    public void publishFoundItems(final ArrayList foundItems) {
        // Items are discarded when the host reports no active scan.
        if (!((BrowserActivity) this.host).isScanActive()) {
            return;
        }
        // The list copy and the closing flag are set together under the host's lock, so a reader
        // holding that lock sees both changes or neither.
        synchronized (((BrowserActivity) this.host).lock2) {
            ((BrowserActivity) this.host).bookmarks = foundItems != null ? new ArrayList(foundItems) : null;
            ((BrowserActivity) this.host).closing = true;
        }
        ((BrowserActivity) this.host).runOnUiThread(new androidx.media3.exoplayer.audio.k_2(this, (LinearLayout) this.callback,
                (LinearLayout) this.context, (FrameLayout) this.items, foundItems, 3));
    }

    /**
     * Fills the four fields with empty array-backed maps and sparse arrays instead of the host,
     * views and strings used by the other constructor.
     */
    public DownloadHolder() {
        this.callback = new ArrayMap();
        this.context = new SparseArray();
        this.items = new LongSparseArray();
        this.host = new ArrayMap();
    }

    // Throws any throwable unchecked, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

}
