/*
 * Runs the background stages of link extraction, with the stage picked by the constructor that
 * built the task. Mode 0 scans page HTML for a shortener link or a watching page, mode 1 decodes
 * and fetches a shortener target, and mode 2 sorts script results into video, redirect and hosting
 * links, expands the last two and posts the collected list. Mode 0 can queue a mode 1 task on the
 * extractor's executor, and both of those can hand watching HTML to processWatchingPage. Every
 * outcome reaches the UI as a Runnable posted to the extractor's mainHandler. The three
 * constructors differ only in parameter order, so swapping arguments silently selects another
 * mode.
 */
package app.extractor;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import app.browser.ui.BrowserAdCallback;

public final class ExtractionTask implements Runnable {
    public final int mode;
    public final RemoteExtractor extractor;
    public final String url;
    public final BrowserAdCallback callback;
    public final String referer;
    public final String extra;
    public final ExtractorConfig config;

    /**
     * Mode 1 argument order: url is the shortener link, referer is the page it was found on, and
     * extra is passed on to processWatchingPage.
     */
    public ExtractionTask(RemoteExtractor extractor, String url, BrowserAdCallback callback, String referer, String extra, ExtractorConfig config) {
        this.mode = 1; // decode a shortener URL
        this.extractor = extractor;
        this.url = url;
        this.callback = callback;
        this.referer = referer;
        this.extra = extra;
        this.config = config;
    }

    /**
     * Mode 2 argument order: url, referer and extra are passed unchanged as the three arguments of
     * parseExtractionResult.
     */
    public ExtractionTask(RemoteExtractor extractor, String url, String referer, String extra, ExtractorConfig config, BrowserAdCallback callback) {
        this.mode = 2; // process script results
        this.extractor = extractor;
        this.url = url;
        this.referer = referer;
        this.extra = extra;
        this.config = config;
        this.callback = callback;
    }

    /**
     * Mode 0 argument order: url carries the page HTML rather than an address, referer is that
     * page's URL, and extra is passed on to processWatchingPage.
     */
    public ExtractionTask(RemoteExtractor extractor, String url, BrowserAdCallback callback, ExtractorConfig config, String referer, String extra) {
        this.mode = 0; // look for a shortener or watching link in a page
        this.extractor = extractor;
        this.url = url;
        this.callback = callback;
        this.config = config;
        this.referer = referer;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                String pageHtml = this.url;
                BrowserAdCallback callback = this.callback;
                ExtractorConfig config = this.config;
                RemoteExtractor staticMethodContext = this.extractor;
                Handler mainHandler = staticMethodContext.mainHandler;
                try {
                    // The HTML is cleaned by cleanJsString first; a null or empty result is
                    // reported as code 1 before any link search.
                    pageHtml = RemoteExtractor.cleanJsString(pageHtml);
                    if (pageHtml == null || pageHtml.isEmpty()) {
                        mainHandler.post(new ErrorNotifier(staticMethodContext, callback, 1));
                        return;
                    }
                    Log.d("RemoteExtractor", "ShortenerDecode: Got HTML, length=" + pageHtml.length());
                    String shortenerLink = RemoteExtractor.extractShortenerLink(pageHtml, config);
                    String originalUrl = this.referer;
                    String configObj = this.extra;
                    // A shortener link takes priority over the watching-page checks below, so a
                    // page containing both is always handled by the mode 1 task queued here.
                    if (shortenerLink != null && !shortenerLink.isEmpty()) {
                        Log.d("RemoteExtractor", "ShortenerDecode: Found shortener: " + shortenerLink);
                        if (shortenerLink == null || shortenerLink.isEmpty()) {
                            mainHandler.post(new ErrorNotifier(staticMethodContext, callback, 6));
                            return;
                        } else {
                            // Queues a new mode 1 task instead of decoding inline; the current
                            // page URL becomes its referer.
                            staticMethodContext.executor.execute(new ExtractionTask(staticMethodContext, shortenerLink, callback, originalUrl, configObj, config));
                            return;
                        }
                    }
                    boolean alreadyOnWatchingPage = false;
                    String watchingPattern = config.watchingPattern;
                    // The config's regex is tested with find against the page URL. An invalid
                    // regex, or no regex at all, falls back to a plain "/watching/" substring
                    // check.
                    if (watchingPattern != null && !watchingPattern.isEmpty()) {
                        try {
                            alreadyOnWatchingPage = Pattern.compile(watchingPattern).matcher(originalUrl).find();
                        } catch (Exception e) {
                            alreadyOnWatchingPage = originalUrl.contains("/watching/");
                        }
                    } else {
                        alreadyOnWatchingPage = originalUrl.contains("/watching/");
                    }
                    if (alreadyOnWatchingPage) {
                        Log.d("RemoteExtractor", "ShortenerDecode: Already on watching page");
                        // The current HTML is itself the watching page, so it is processed without
                        // another fetch.
                        staticMethodContext.processWatchingPage(pageHtml, originalUrl, configObj, config, callback);
                        return;
                    }
                    String watchingLink = RemoteExtractor.extractWatchingLink(pageHtml, config);
                    if (watchingLink != null && !watchingLink.isEmpty()) {
                        Log.d("RemoteExtractor", "ShortenerDecode: Found watching link: " + watchingLink);
                        // The watching page is fetched here and processed under its own URL; empty
                        // HTML is reported as code 2.
                        String watchingHtml = RemoteExtractor.fetchUrl(watchingLink);
                        if (watchingHtml == null || watchingHtml.isEmpty()) {
                            mainHandler.post(new ErrorNotifier(staticMethodContext, callback, 2));
                        } else {
                            staticMethodContext.processWatchingPage(watchingHtml, watchingLink, configObj, config, callback);
                        }
                        return;
                    }
                    // Neither a shortener link nor a watching link was found.
                    mainHandler.post(new ErrorNotifier(staticMethodContext, callback, 3));
                } catch (Exception ex) {
                    Log.e("RemoteExtractor", "ShortenerDecode extraction error: " + ex.getMessage());
                    String errorMsg = ex.getMessage() != null ? ex.getMessage() : "Unknown error";
                    // Any exception is reported through AuthPositiveListener with mode 0, carrying
                    // the message, or "Unknown error" when the exception has none.
                    mainHandler.post(new AuthPositiveListener(staticMethodContext, callback, errorMsg, 0));
                }
                return;
            case 1:
                String shortenerUrl = this.url;
                BrowserAdCallback browserCallback = this.callback;
                String referer = this.referer;
                String configRef = this.extra;
                ExtractorConfig extractorConfig = this.config;
                RemoteExtractor remoteExtractor = this.extractor;
                Handler handler = remoteExtractor.mainHandler;
                try {
                    // A null or empty decode result skips all fetching and reports code 0.
                    String decodedUrl = RemoteExtractor.decodeShortenerUrl(shortenerUrl);
                    if (decodedUrl != null && !decodedUrl.isEmpty()) {
                        Log.d("RemoteExtractor", "ShortenerDecode: Decoded watching URL: " + decodedUrl);
                        try {
                            // The shortener page is requested with the original page as referer;
                            // its HTML only feeds the length log line, and a failure here is
                            // logged without stopping the step.
                            String shortenerHtml = RemoteExtractor.fetchUrlWithReferer(shortenerUrl, referer);
                            int shortenerHtmlLength = shortenerHtml != null ? shortenerHtml.length() : 0;
                            Log.d("RemoteExtractor", "ShortenerDecode: Fetched shortener page, length=" + shortenerHtmlLength);
                        } catch (Exception e) {
                            Log.w("RemoteExtractor", "ShortenerDecode: Failed to fetch shortener page: " + e.getMessage());
                        }
                        // The decoded watching page is fetched with the shortener URL as referer.
                        // A response of 500 characters or fewer counts as a failed page: a
                        // 420-character response, for instance, is reported as code 5 rather than
                        // processed.
                        String watchingHtml = RemoteExtractor.fetchUrlWithReferer(decodedUrl, shortenerUrl);
                        if (watchingHtml != null && watchingHtml.length() > 500) {
                            remoteExtractor.processWatchingPage(watchingHtml, decodedUrl, configRef, extractorConfig, browserCallback);
                        } else {
                            int watchingHtmlLength = watchingHtml != null ? watchingHtml.length() : 0;
                            Log.w("RemoteExtractor", "ShortenerDecode: Watching page too short or null, length=" + watchingHtmlLength);
                            handler.post(new ErrorNotifier(remoteExtractor, browserCallback, 5));
                        }
                    } else {
                        handler.post(new ErrorNotifier(remoteExtractor, browserCallback, 0));
                    }
                } catch (Exception ex) {
                    Log.e("RemoteExtractor", "Shortener error: " + ex.getMessage(), ex);
                    String errorMsg = ex.getMessage() != null ? ex.getMessage() : "Unknown error";
                    // Mode 1 errors go to AuthPositiveListener with mode 1, which keeps them apart
                    // from the mode 0 errors above.
                    handler.post(new AuthPositiveListener(remoteExtractor, browserCallback, errorMsg, 1));
                }
                return;
            default:
                String watchingUrl = this.url;
                String configWatching = this.referer;
                String configJson = this.extra;
                BrowserAdCallback watchingCallback = this.callback;
                RemoteExtractor watchingExtractor = this.extractor;
                Handler watchingHandler = watchingExtractor.mainHandler;
                ExtractorConfig watchingConfig = this.config;
                try {
                    // The list holds ExtractedLink objects, and the raw casts below rely on that.
                    ArrayList extractedList = RemoteExtractor.parseExtractionResult(watchingUrl, configWatching, configJson);
                    Log.d("RemoteExtractor", "Parsed " + extractedList.size() + " links from script result");
                    ArrayList videoLinks = new ArrayList();
                    ArrayList deepHostingLinks = new ArrayList();
                    ArrayList redirectLinks = new ArrayList();
                    int listSize = extractedList.size();
                    // Each link lands in at most one bucket, checked in this order: excluded
                    // domains are dropped first, then video URLs, even if they also match a
                    // redirect pattern, then redirect links, then URLs that the extractor's own
                    // config maps to a hosting entry. Links matching none of these are discarded.
                    for (int idx = 0; idx < listSize; idx++) {
                        ExtractedLink link = (ExtractedLink) extractedList.get(idx);
                        String linkUrl = link.url;
                        if (linkUrl == null) continue;
                        
                        // Skip links on excluded domains
                        if (watchingConfig.isExcludedDomain(linkUrl)) {
                            Log.d("RemoteExtractor", "Skipping excluded domain: " + linkUrl);
                            continue;
                        }
                        
                        // Only video links found directly get their extension, filename and domain
                        // inferred here.
                        if (link.isVideoUrl()) {
                            link.inferExtension();
                            link.inferFileName();
                            link.inferSourceDomain();
                            videoLinks.add(link);
                        } else if (RemoteExtractor.isRedirectLink(linkUrl, watchingConfig)) {
                            redirectLinks.add(link);
                        } else if (watchingExtractor.config != null && watchingExtractor.config.findHostingForUrl(linkUrl) != null) {
                            watchingExtractor.config.findHostingForUrl(linkUrl);
                            // Found hosting link, add for deep extraction
                            deepHostingLinks.add(link);
                        }
                    }
                    // Process redirect links first
                    if (!redirectLinks.isEmpty()) {
                        Log.d("RemoteExtractor", "Processing " + redirectLinks.size() + " redirect links");
                        int redirectSize = redirectLinks.size();
                        for (int idx = 0; idx < redirectSize; idx++) {
                            ExtractedLink redirectLink = (ExtractedLink) redirectLinks.get(idx);
                            List<ExtractedLink> finalLinks = RemoteExtractor.processRedirectLink(redirectLink, watchingConfig);
                            videoLinks.addAll(finalLinks);
                        }
                    }
                    if (!deepHostingLinks.isEmpty()) {
                        int deepSize = deepHostingLinks.size();
                        for (int idx = 0; idx < deepSize; idx++) {
                            ExtractedLink hostingLink = (ExtractedLink) deepHostingLinks.get(idx);
                            List hostingExtractedList = watchingExtractor.extractFromHosting(hostingLink);
                            videoLinks.addAll(hostingExtractedList);
                        }
                    }
                    // File sizes are fetched for the whole combined list before it is posted.
                    RemoteExtractor.fetchFileSizes(videoLinks);
                    // Mode 0 of LinksReadyNotifier turns an empty list into a no-links message on
                    // the main thread.
                    watchingHandler.post(new LinksReadyNotifier(watchingExtractor, videoLinks, watchingCallback, 0));
                } catch (Exception extractionError) {
                    Log.e("RemoteExtractor", "Extraction error: " + extractionError.getMessage());
                    // Any exception, including one from a single redirect or hosting expansion,
                    // aborts the whole batch and is reported through ExtractionErrorNotifier.
                    watchingHandler.post(new ExtractionErrorNotifier(watchingExtractor, watchingCallback, extractionError, 0));
                }
                return;
        }
    }
}
