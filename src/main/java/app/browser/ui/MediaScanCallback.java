/*
 * Receives the outcome of an iframe scan for a BrowserActivity and its DownloadScannerDialog. An
 * error posts a TaskRunnable built from the dialog and the cached items to the UI thread. Iframe
 * URLs reported during the scan are appended to the activity's blockedUrls. On completion,
 * suggested sites, cached items and iframe items are merged into one list with no repeated URL,
 * stored as the activity's history and posted to the UI thread with the dialog. Iframe items that
 * carry a quality are also added to the activity's shared loadedEntries list.
 */
package app.browser.ui;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import android.util.Log;

import app.action2.TaskRunnable;

public final class MediaScanCallback implements IframeScanListener {

    public final BrowserActivity activity;
    public final ArrayList cachedItems;
    public final DownloadScannerDialog listener;

    /**
     * Keeps references to the activity, the list of items found so far and the dialog; nothing is
     * copied, so later changes to cachedItems are seen when a callback runs.
     */
    public MediaScanCallback(BrowserActivity activity, ArrayList cachedItems, DownloadScannerDialog listener) {
        this.activity = activity;
        this.cachedItems = cachedItems;
        this.listener = listener;
    }

    @Override
    public void onError2(String msg) {
        activity.runOnUiThread(new TaskRunnable(7, listener, cachedItems));
    }

    @Override
    public void addIframeUrls(ArrayList newIframeUrls) {
        activity.blockedUrls.addAll(newIframeUrls);
    }

    @Override
    public void onScanComplete(List iframeItems) {
        final ArrayList<DetectedMedia> merged = new ArrayList<>();
        // The first item seen for a URL wins, and sources are read in priority order: a URL
        // present in both suggested sites and cachedItems keeps the suggested entry. Null items
        // and items with a null url are skipped.
        final HashSet<String> seenUrls = new HashSet<>();

        // Add suggestedSites first
        ArrayList<DetectedMedia> suggested = activity.getSuggestedSites();
        for (DetectedMedia item : suggested) {
            if (item != null && item.url != null && !seenUrls.contains(item.url)) {
                merged.add(item);
                seenUrls.add(item.url);
            }
        }

        // Add cachedItems
        for (DetectedMedia item : (ArrayList<DetectedMedia>) cachedItems) {
            if (item != null && item.url != null && !seenUrls.contains(item.url)) {
                merged.add(item);
                seenUrls.add(item.url);
            }
        }

        // Add iframe items and cache the ones with a quality
        if (iframeItems != null) {
            for (DetectedMedia item : (List<DetectedMedia>) iframeItems) {
                if (item != null && item.url != null && !seenUrls.contains(item.url)) {
                    merged.add(item);
                    seenUrls.add(item.url);
                    // Only items with a non-empty quality are cached, and only when they were not
                    // already merged from an earlier source.
                    if (item.quality != null && !item.quality.isEmpty()) {
                        // The linear search and the add happen under one lock on loadedEntries, so
                        // other code synchronizing on that list cannot add the same URL between
                        // the check and the add.
                        synchronized (activity.loadedEntries) {
                            boolean exists = false;
                            for (DetectedMedia cached : (List<DetectedMedia>) activity.loadedEntries) {
                                if (cached != null && item.url.equals(cached.url)) {
                                    exists = true;
                                    break;
                                }
                            }
                            if (!exists) {
                                activity.loadedEntries.add(item);
                                // The logged URL is cut to its first 80 characters, and "..." is
                                // appended even when the URL is shorter.
                                Log.d("BrowserActivity", "Cached iframe item from deep scan: " + item.url.substring(0, Math.min(80, item.url.length())) + "...");
                            }
                        }
                    }
                }
            }
        }

        // History is replaced before the UI task is queued, so the task and any later reader see
        // the same merged list.
        activity.history = merged;
        activity.runOnUiThread(new androidx.emoji2.text.m_2(this, listener, merged, 26));
    }
}
