/*
 * Merges a media scan's results into one list, stored as browser.history. Scan items come first,
 * then cached entries, suggested sites and active loads. A URL set makes each later source add
 * only URLs not yet listed. Scan items that carry a quality are also added to loadedEntries, which
 * is locked whenever it is read or changed. The list's size goes to ActionRunnable mode 6 on the
 * UI thread, and errors go to DeferredTask mode 3 there.
 */
package app.browser.ui;

import android.util.Log;

import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.ads.DeferredTask;
import app.util.ActionRunnable;

public final class ScanResultHandler implements IframeScanListener {
    public final BrowserActivity browser;

    public ScanResultHandler(BrowserActivity browserActivity) {
        this.browser = browserActivity;
    }

    @Override // app.browser.ui.ScanCallback
    public final void onError2(String str) {
        this.browser.runOnUiThread(new DeferredTask(this, 3));
    }

    @Override // app.browser.ui.IframeScanListener
    public final void addIframeUrls(ArrayList arrayList) {
        // Appends every given URL to browser.blockedUrls; the log then shows that collection's new
        // size.
        this.browser.blockedUrls.addAll(arrayList);
        Log.d("BrowserActivity","Cached iframe URLs: " + this.browser.blockedUrls.size());
    }

    @Override // app.browser.ui.ScanCallback
    public final void onScanComplete(List list) {
        StringBuilder sb = new StringBuilder("Scan complete: ");
        sb.append(list != null ? list.size() : 0);
        sb.append(" items, cachedIframeItems: ");
        sb.append(this.browser.loadedEntries.size());
        Log.d("BrowserActivity",sb.toString());
        ArrayList arrayList = new ArrayList();
        ArrayList arrayList2 = new ArrayList();
        HashSet hashSet = new HashSet();
        Iterator it = list.iterator();
        
        while (it.hasNext()) {
            DetectedMedia media = (DetectedMedia) it.next();
            // Keeps only non-empty http or https URLs, so blob: and data: URLs drop out. Scan
            // items are not checked against each other, only against the sources added after them.
            if (media.url != null && !media.url.isEmpty() && !media.url.startsWith("blob:") && !media.url.startsWith("data:") && (media.url.startsWith("http://") || media.url.startsWith("https://"))) {
                arrayList.add(media);
                hashSet.add(media.url);
                
                // Items with a non-empty quality are the ones cached in loadedEntries further
                // down.
                if (media.quality != null && !media.quality.isEmpty()) {
                    arrayList2.add(media);
                    Log.d("BrowserActivity","Found iframe item: " + media.url.substring(0, Math.min(80, media.url.length())) + "...");
                }
            }
        }
        
        Log.d("BrowserActivity","New iframe items found: " + arrayList2.size());
        int size = 0;
        
        synchronized (this.browser.loadedEntries) {
            // Cached entries fill in URLs the current scan did not find, and size counts how many
            // were added this way.
            for (DetectedMedia cachedMedia : (List<DetectedMedia>) this.browser.loadedEntries) {
                if (cachedMedia != null && cachedMedia.url != null && !hashSet.contains(cachedMedia.url)) {
                    arrayList.add(cachedMedia);
                    hashSet.add(cachedMedia.url);
                    size++;
                }
            }
        }
        
        Log.d("BrowserActivity","Added " + size + " items from cache");
        
        synchronized (this.browser.loadedEntries) {
            // Each quality-bearing scan item is cached only if no cached entry has the same URL.
            // The check walks the whole cache, so with n cached entries it costs up to n
            // comparisons per item.
            for (DetectedMedia iframeMedia : (List<DetectedMedia>) arrayList2) {
                if (iframeMedia != null && iframeMedia.url != null) {
                    boolean isAlreadyCached = false;
                    
                    for (DetectedMedia existingMedia : (List<DetectedMedia>) this.browser.loadedEntries) {
                        if (existingMedia != null && iframeMedia.url.equals(existingMedia.url)) {
                            isAlreadyCached = true;
                            break;
                        }
                    }
                    
                    if (!isAlreadyCached) {
                        this.browser.loadedEntries.add(iframeMedia);
                        Log.d("BrowserActivity","Cached new iframe item: " + iframeMedia.url.substring(0, Math.min(80, iframeMedia.url.length())) + "...");
                    }
                }
            }
        }
        
        Log.d("BrowserActivity","Total cached iframe items now: " + this.browser.loadedEntries.size());
        // Suggested sites come after cached entries, so a cached URL wins over a suggestion with
        // the same URL.
        Iterator it2 = this.browser.getSuggestedSites().iterator();
        
        while (it2.hasNext()) {
            DetectedMedia suggestedMedia = (DetectedMedia) it2.next();
            if (suggestedMedia != null && suggestedMedia.url != null && !hashSet.contains(suggestedMedia.url)) {
                arrayList.add(suggestedMedia);
                hashSet.add(suggestedMedia.url);
            }
        }
        
        synchronized (this.browser.activeLoadList) {
            Iterator it3 = this.browser.activeLoadList.iterator();
            
            while (it3.hasNext()) {
                DownloadInfo downloadItem = (DownloadInfo) it3.next();
                // Active loads are added last and only for URLs not already listed, and the list
                // stays locked while it is walked.
                if (downloadItem != null && !hashSet.contains(downloadItem.url)) {
                    // An active load becomes a DetectedMedia labelled "video", keeping its Referer
                    // and cookies as quality and source.
                    DetectedMedia downloadMedia = new DetectedMedia(downloadItem.url, "video", downloadItem.referer, downloadItem.cookie);
                    arrayList.add(downloadMedia);
                    hashSet.add(downloadItem.url);
                }
            }
        }
        
        // history is replaced with a new list rather than changed in place, and only the count is
        // passed to the UI-thread task.
        this.browser.history = arrayList;
        int size2 = arrayList.size();
        this.browser.runOnUiThread(new ActionRunnable(size2, 6, this));
    }
}
