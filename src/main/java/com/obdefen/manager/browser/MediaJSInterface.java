/*
 * Receives network reports from the script that getInjectionScript builds and injectScript runs in
 * a WebView. Page XHR and fetch calls first reach logXHR, which records a request hash in the
 * tab's StreamDetector, and completed responses reach handleMediaUrl. handleMediaUrl drops a URL
 * repeated within 5 seconds, classifies it with isMediaUrl, passes media URLs to
 * StreamDetector.recordScriptUrl and scans any text body for further .m3u8 and .mpd URLs.
 * recentUrls is the state that changes, and it is pruned on each accepted report.
 */
package com.obdefen.manager.browser;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;


import app.core.TaggedHolder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.browser.ui.CustomWebViewClient;
import app.browser.ui.MediaCallback;
import app.browser.ui.MediaEntryFilter;
import app.browser.ui.StreamDetector;

/**
 * JavaScript bridge for one browser tab. Injected page code reports XHR and fetch traffic here,
 * and media URLs are forwarded to that tab's StreamDetector. The callback must be a TaggedHolder
 * whose second is a BrowserActivity and whose first is the String key into tabExtras; otherwise
 * the casts throw.
 */
public class MediaJSInterface {
    private static final String TAG = "MediaJSInterface";
    /**
     * Must equal the window property the injected script calls, window.TDMInterface, so this
     * object has to be registered with the WebView under this name.
     */
    public static final String JS_INTERFACE_NAME = "TDMInterface";
    
    private final MediaCallback callback;
    
    /**
     * Maps each accepted URL to the time it was accepted; JavascriptInterface methods are called
     * on a WebView background thread, so this map is used off the UI thread.
     */
    private final ConcurrentHashMap<String, Long> recentUrls = new ConcurrentHashMap<>();
    /**
     * A URL reported again within this many milliseconds of its last accepted report is ignored;
     * isEntryExpired treats entries older than 10000 ms, twice this window, as expired.
     */
    private static final long DUPLICATE_THRESHOLD_MS = 5000;

    /**
     * Exposes the private expiry check to other classes.
     */
    public static boolean isOldEntry(long now, Map.Entry entry) {
        return isEntryExpired(now, entry);
    }
    
    /**
     * Removes entries through a MediaEntryFilter built with the current time; removeIf on the
     * entry-set view deletes from the map itself.
     */
    private void cleanOldEntries() {
        long now = System.currentTimeMillis();
        recentUrls.entrySet().removeIf(new MediaEntryFilter(now));
    }

    /**
     * Variant lines of a master playlist are only logged; URLs are passed on solely by the two
     * pattern scans below, which also run on content that is not a playlist.
     */
    private void extractUrlsFromContent(String content, String pageUrl, String source) {
        if (content == null || content.isEmpty()) {
            return;
        }
        
        // Both tags must be present: #EXTM3U marks an HLS playlist and #EXT-X-STREAM-INF marks
        // variant entries, whose URI lines are the ones not starting with #.
        if (content.contains("#EXTM3U") && content.contains("#EXT-X-STREAM-INF")) {
            String[] lines = content.split("\n");
            for (String line : lines) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    if (line.contains(".m3u8") || line.startsWith("http")) {
                        Log.d(TAG, "Found variant playlist: " + line);
                    }
                }
            }
        }
        
        extractUrlsWithPattern(content, pageUrl, "https?://[^\"'\\s]+\\.m3u8[^\"'\\s]*");
        extractUrlsWithPattern(content, pageUrl, "https?://[^\"'\\s]+\\.mpd[^\"'\\s]*");
    }

    /**
     * Each match is reported to the tab's StreamDetector with method GET and the page URL; when no
     * client is stored under the tag, or it has no detector, the match is dropped silently.
     */
    private void extractUrlsWithPattern(String content, String pageUrl, String pattern) {
        try {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(content);
            
            while (m.find()) {
                // Strips any quote or angle bracket left in the match before the http prefix
                // check.
                String url = m.group().replaceAll("[\"'<>]", "");
                if (url.startsWith("http") && callback != null) {
                    Log.d(TAG, "Extracted URL from content: " + url);
                    TaggedHolder holder = (TaggedHolder) callback;
                    CustomWebViewClient client = (CustomWebViewClient) ((BrowserActivity) holder.owner).tabExtras.get((String) holder.tag);
                    if (client != null) {
                        StreamDetector detector = client.networkInterceptor;
                        if (detector != null) {
                            detector.recordScriptUrl(url, pageUrl, "GET");
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Ignore regex errors
        }
    }
    
    public MediaJSInterface(MediaCallback callback) {
        this.callback = callback;
    }
    
    /**
     * Builds the hook as one string. The window._tdmInjected flag makes a repeat run in the same
     * window do nothing. setRequestHeader is wrapped to keep each XHR's headers, and open is
     * wrapped to call logXHR and to report the finished response through handleMediaUrl on load.
     * fetch is wrapped to do the same from a cloned response, so the page's own body stays unread.
     * Each bridge call sits in its own try/catch, so a bridge failure does not interrupt the
     * page's request.
     */
    public static String getInjectionScript() {
        return "(function tdmHook() {" +
            "  if(window._tdmInjected) return;" +
            "  window._tdmInjected = true;" +

            "  var realXHROpen = XMLHttpRequest.prototype.open;" +
            "  var realXHRSetHeader = XMLHttpRequest.prototype.setRequestHeader;" +
            "  var realFetch = window.fetch;" +

            // Capture XHR headers
            "  XMLHttpRequest.prototype.setRequestHeader = function(header, value) {" +
            "    if(!this._headers) this._headers = {};" +
            "    this._headers[header] = value;" +
            "    return realXHRSetHeader.apply(this, arguments);" +
            "  };" +

            // Override XHR open to capture responses
            "  XMLHttpRequest.prototype.open = function(method, url, async, user, password) {" +
            "    var xhr = this;" +
            "    try { window.TDMInterface.logXHR(window.location.href, url, method); } catch(e) {}" +
            "    xhr.addEventListener('load', function() {" +
            "      try {" +
            "        window.TDMInterface.handleMediaUrl(" +
            "          method, url, xhr.responseURL," +
            "          (xhr.responseType === '' || xhr.responseType === 'text') ? xhr.responseText : ''," +
            "          xhr.getResponseHeader('content-type') || ''," +
            "          xhr.getResponseHeader('content-disposition') || ''," +
            "          xhr.getResponseHeader('content-length') || ''," +
            "          xhr.getResponseHeader('content-range') || ''," +
            "          window.location.href," +
            "          xhr._headers ? JSON.stringify(xhr._headers) : ''," +
            "          'XMLHttpRequest'" +
            "        );" +
            "      } catch(e) {}" +
            "    });" +
            "    return realXHROpen.apply(this, arguments);" +
            "  };" +

            // Override fetch: await response, clone to read body
            "  window.fetch = async function(resource, init) {" +
            "    var url = (typeof resource === 'string') ? resource : (resource.url || '');" +
            "    var method = (init && init.method) ? init.method : 'GET';" +
            "    try { window.TDMInterface.logXHR(window.location.href, url, method); } catch(e) {}" +
            "    var response = await realFetch.apply(this, arguments);" +
            "    try {" +
            "      var cloned = response.clone();" +
            "      cloned.text().then(function(text) {" +
            "        try {" +
            "          window.TDMInterface.handleMediaUrl(" +
            "            method, url, response.url, text," +
            "            response.headers.get('content-type') || ''," +
            "            response.headers.get('content-disposition') || ''," +
            "            response.headers.get('content-length') || ''," +
            "            response.headers.get('content-range') || ''," +
            "            window.location.href," +
            "            (init && init.headers) ? JSON.stringify(init.headers) : ''," +
            "            'fetch'" +
            "          );" +
            "        } catch(e) {}" +
            "      }).catch(function(e) {});" +
            "    } catch(e) {}" +
            "    return response;" +
            "  };" +

            "  function injectIntoFrames() {" +
            "    try {" +
            "      var frames = document.querySelectorAll('iframe');" +
            "      for(var i = 0; i < frames.length; i++) {" +
            "        try {" +
            "          var frameWin = frames[i].contentWindow;" +
            "          if(frameWin && !frameWin._tdmInjected) {" +
            "            frameWin.eval('(' + tdmHook.toString() + ')();');" +
            "          }" +
            "        } catch(e) {}" +
            "      }" +
            "    } catch(e) {}" +
            "  }" +
            "  setTimeout(injectIntoFrames, 1000);" +
            "  setTimeout(injectIntoFrames, 3000);" +
            "  setTimeout(injectIntoFrames, 5000);" +
            "})();";
    }

    /**
     * A null WebView does nothing, and the script's result is ignored. Once running, the script
     * re-evaluates its own source in each iframe at 1, 3 and 5 seconds; frames it cannot script
     * throw inside its try and are skipped.
     */
    public static void injectScript(WebView webView) {
        if (webView == null) return;
        webView.evaluateJavascript(getInjectionScript(), null);
    }
    
    private boolean isMediaUrl(String url, String contentType, String responseText) {
        if (url == null) return false;
        
        if (isTrackingUrl(url)) return false;
        
        String urlLower = url.toLowerCase();
        String contentTypeLower = contentType != null ? contentType.toLowerCase() : "";
        String cleanUrl = urlLower.split("\\?")[0];

        if (cleanUrl.endsWith(".gif") || cleanUrl.endsWith(".png") || 
            cleanUrl.endsWith(".jpg") || cleanUrl.endsWith(".jpeg")) {
            return false;
        }

        if (cleanUrl.endsWith(".m3u8") || cleanUrl.endsWith(".mpd") ||
            cleanUrl.contains("/hls/") || cleanUrl.contains("/dash/") ||
            cleanUrl.contains("/live/") || cleanUrl.contains("/stream/") ||
            contentTypeLower.contains("mpegurl") || contentTypeLower.contains("m3u8") ||
            contentTypeLower.contains("dash+xml") || contentTypeLower.contains("mpd") ||
            contentTypeLower.contains("video/") || contentTypeLower.contains("audio/") ||
            cleanUrl.endsWith(".mp4") || cleanUrl.endsWith(".webm") ||
            cleanUrl.endsWith(".mkv") || cleanUrl.endsWith(".avi") ||
            cleanUrl.endsWith(".mov") || cleanUrl.endsWith(".flv") ||
            cleanUrl.endsWith(".mp3") || cleanUrl.endsWith(".m4a")) {
            return true;
        }

        // Accepts playlists whose URL and content type pass none of the checks above, as long as
        // the body text was passed in.
        if (responseText != null && responseText.trim().startsWith("#EXTM3U")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Substring match of the lower-cased URL against a fixed list of ping, pixel, track, beacon,
     * analytics and ad host fragments; a null URL counts as not tracking.
     */
    private boolean isTrackingUrl(String url) {
        if (url == null) return false;
        String urlLower = url.toLowerCase();
        
        return urlLower.contains("/ping.") || urlLower.contains("/pixel.") ||
               urlLower.contains("/track.") || urlLower.contains("/beacon.") ||
               urlLower.contains("/analytics") || urlLower.contains("jwpltx.com") ||
               urlLower.contains("googlesyndication") || urlLower.contains("googleads") ||
               urlLower.contains("doubleclick") || urlLower.contains("facebook.com/tr") ||
               urlLower.contains("google-analytics");
    }
    
    /**
     * Always answers true; neither argument is read.
     */
    @JavascriptInterface
    public boolean isAjaxConnectionAllowed(String param1, String param2) {
        return true;
    }

    @JavascriptInterface
    public void logXHR(String pageUrl, String requestUrl, String method) {
        Log.d(TAG, "XHR: " + method + " " + requestUrl);
        if (callback != null) {
            TaggedHolder holder = (TaggedHolder) callback;
            CustomWebViewClient client = (CustomWebViewClient) ((BrowserActivity) holder.owner).tabExtras.get((String) holder.tag);
            if (client != null) {
                StreamDetector detector = client.networkInterceptor;
                if (detector != null) {
                    int requestKey = StreamDetector.keyHash(pageUrl, requestUrl, method);
                    detector.seenKeys.add(requestKey);
                }
            }
        }
    }
    
    /**
     * The argument order must match the handleMediaUrl calls in the injected script, which pass
     * empty strings for missing headers and an empty body for non-text XHR responses.
     */
    @JavascriptInterface
    public void handleMediaUrl(String method, String url, String responseURL, String responseText, 
                               String contentType, String contentDisposition, String contentLength,
                               String contentRange, String pageUrl, String requestHeaders, String source) {
        try {
            // Prefers the response's final URL, which for XHR reflects redirects, and falls back
            // to the requested URL when that is empty.
            String actualUrl = (responseURL != null && !responseURL.isEmpty()) ? responseURL : url;
            
            if (actualUrl == null || actualUrl.isEmpty()) return;
            // blob: and data: URLs stop here, before deduplication, so they never enter
            // recentUrls.
            if (actualUrl.startsWith("blob:") || actualUrl.startsWith("data:")) return;

            Long lastSeen = recentUrls.get(actualUrl);
            long now = System.currentTimeMillis();
            
            // For reports at 1000, 4000 and 7000 ms, 4000 is skipped (3000 < 5000) and leaves the
            // stored 1000 unchanged, so 7000 (6000 apart) is accepted.
            if (lastSeen != null && (now - lastSeen) < DUPLICATE_THRESHOLD_MS) {
                return;
            }
            
            // Recorded before the media check, so non-media URLs are also ignored if repeated
            // within the next 5 seconds.
            recentUrls.put(actualUrl, now);
            cleanOldEntries();
            
            Log.d(TAG, "Media URL detected via " + source + ": " + actualUrl);
            Log.d(TAG, "  Content-Type: " + contentType);
            Log.d(TAG, "  Page URL: " + pageUrl);
            
            if (isMediaUrl(actualUrl, contentType, responseText)) {
                if (callback != null) {
                    TaggedHolder holder = (TaggedHolder) callback;
                    CustomWebViewClient client = (CustomWebViewClient) ((BrowserActivity) holder.owner).tabExtras.get((String) holder.tag);
                    if (client != null) {
                        StreamDetector detector = client.networkInterceptor;
                        if (detector != null) {
                            detector.recordScriptUrl(actualUrl, pageUrl, method);
                        }
                    }
                }
            }

            // The body is scanned even when the URL itself was not classed as media, such as a
            // JSON response listing playlist links.
            if (responseText != null && !responseText.isEmpty()) {
                extractUrlsFromContent(responseText, pageUrl, source);
            }

        } catch (Exception e) {
            // Any runtime failure, including the tab lookup casts, is logged rather than thrown
            // back to the WebView's bridge thread.
            app.log.AppLog.logError(e, new StringBuilder("Error handling media URL: "), TAG);
        }
    }

    /**
     * With now at 20000 and a stored 9000, the age is 11000 > 10000, so the entry is expired; an
     * entry exactly 10000 ms old is kept.
     */
    private static boolean isEntryExpired(long now, Map.Entry entry) {
        return now - (Long) entry.getValue() > 10000;
    }
}
