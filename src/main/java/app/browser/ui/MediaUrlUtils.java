/*
 * Static helpers that sort URLs into media, downloads, embed pages and ad hosts, map WebView error
 * codes, and drive a page scan. scanPageForMedia runs a script in the WebView that returns a JSON
 * array of {url, title, type} objects and hands the result to a JsResultHandler along with the
 * callback and cached items. parseItemsJson turns such JSON into DetectedMedia, using
 * isDownloadUrl and isEmbedPageUrl to filter and classifyMediaType to label. showAuthDialog asks
 * the user for HTTP credentials on the current BrowserActivity and keeps the dialog in the static
 * authDialog field.
 */
package app.browser.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.obdefen.manager.R;
import com.obdefen.manager.browser.BrowserActivity;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.TaggedHolder;
import androidx.appcompat.app.AlertDialog;
import app.util.DialogClickListener;

public abstract class MediaUrlUtils {

    // Hosts of ad and tracking services
    public static final String[] AD_HOST_PATTERNS = {
        "googleads.g.doubleclick.net",
        "doubleclick.net",
        "googlesyndication.com",
        "googletagmanager.com",
        "googletagservices.com",
        "google-analytics.com",
        "analytics.google.com",
        "fundingchoicesmessages.google.com",
        "adtrafficquality.google",
        "google.com/recaptcha",
        "google.com/pagead",
        "ep1.adtrafficquality.google",
        "ep2.adtrafficquality.google",
        "static.cloudflareinsights.com",
    };

    /**
     * Holds the dialog most recently created by showAuthDialog; it is null when creating or
     * showing that dialog threw.
     */
    public static AlertDialog authDialog;

    /**
     * Case-sensitive suffix test with no query handling, so callers lowercase and strip the query
     * first: "a.mp4" is true, while "a.MP4" and "a.mp4?x=1" are both false.
     */
    public static boolean hasDownloadExtension(String u) {
        String[] exts = {".mp4",".mkv",".avi",".webm",".mov",".flv",".wmv",".m4v",".3gp",".m3u8",".mpd",".mp3",".m4a",".wav",".flac",".ogg",".aac",".wma",".apk",".apks",".xapk",".zip",".rar",".7z",".tar",".gz",".bz2",".pdf",".doc",".docx",".xls",".xlsx",".ppt",".pptx",".exe",".msi",".dmg"};
        for (String ext : exts) {
            if (u.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isStreamUrl(String u) {
        if (u == null) return false;
        String lower = u.toLowerCase();
        String path = lower.split("\\?")[0];
        String ext = "";
        int lastDot = path.lastIndexOf('.');
        if (lastDot > path.lastIndexOf('/') && lastDot < path.length() - 1) {
            ext = path.substring(lastDot + 1);
        }
        String[] noise = {"js", "css", "html", "htm", "php", "asp", "aspx", "jsp", "png", "jpg", "jpeg", "gif", "svg", "ico", "webp", "bmp", "woff", "woff2", "ttf", "eot", "otf", "ts", "key", "m4s", "txt", "json", "xml", "csv", "map", "vtt", "srt"};
        for (String n : noise) {
            if (ext.equals(n)) return false;
        }
        return lower.contains(".mp4") || lower.contains(".webm") || lower.contains(".m3u8") ||
               lower.contains(".mpd")  || lower.contains(".mkv")  || lower.contains(".avi") ||
               lower.contains(".mov")  || lower.contains(".flv")  || lower.contains(".wmv") ||
               lower.contains(".m4v")  || lower.contains("/hls/") || lower.contains("/dash/") ||
               lower.contains("/stream");
    }

    public static boolean isAdHost(String u) {
        if (u == null || u.isEmpty()) return false;
        String lower = u.toLowerCase();
        for (String pattern : AD_HOST_PATTERNS) {
            if (lower.contains(pattern)) return true;
        }
        return false;
    }

    public static boolean isEmbedPageUrl(String u) {
        if (u == null) return false;
        String lower = u.toLowerCase();
        String base = lower.split("\\?")[0];
        if (hasDownloadExtension(base)) return false;
        String[] segments = {"/e/", "/embed/", "/watch/", "/play/", "/player/",
            "/view/", "/stream/", "/video/", "/download/", "/file/",
            "/f/", "/v/", "/d/", "/get/", "/dl/"};
        for (String seg : segments) {
            if (lower.contains(seg)) {
                int idx = lower.indexOf(seg);
                // The segment is found in the lowercased full URL, query included, and only the
                // text after it is cut at '?' before the extension test.
                String after = lower.substring(idx + seg.length());
                String afterBase = after.split("\\?")[0];
                if (!hasDownloadExtension(afterBase)) return true;
                break;
            }
        }
        return false;
    }

    public static boolean isDownloadUrl(String u) {
        if (u.isEmpty() || (!u.startsWith("http://") && !u.startsWith("https://"))) {
            return false;
        }
        String lower = u.toLowerCase();
        String base = lower.split("\\?")[0];
        // These schemes are rejected when they appear anywhere in the URL, not only at its start.
        if (lower.contains("javascript:") || lower.contains("data:")) {
            return false;
        }
        String[] noise = {".html", ".htm", ".php", ".asp", ".aspx", ".jsp", ".do", ".action", ".cgi", ".pl",
                ".js", ".css", ".json", ".scss", ".less", ".sass", ".ts", ".key", ".m4s", ".txt", ".xml",
                ".csv", ".vtt", ".srt", ".map", ".png", ".jpg", ".jpeg", ".gif", ".svg", ".ico", ".webp",
                ".bmp", ".woff", ".woff2", ".ttf", ".eot", ".otf"};
        // Page, script, style, image, font, subtitle and segment extensions on the path rule the
        // URL out before any positive test runs.
        for (String ext : noise) {
            if (base.endsWith(ext)) {
                return false;
            }
        }
        return hasDownloadExtension(base) || lower.contains("/download") || lower.contains("/get") ||
               lower.contains("/file") || lower.contains("/media") || lower.contains("/video") ||
               lower.contains("/audio") || lower.contains(".m3u8") || lower.contains(".mpd") ||
               (!base.endsWith("/") && base.substring(base.lastIndexOf('/') + 1).contains("."));
    }

    public static String classifyMediaType(String url, String fallback) {
        String lower = url.toLowerCase();
        if (lower.matches(".*\\.(mp4|mkv|avi|webm|mov|flv|wmv|m4v|3gp|m3u8|mpd).*")) return "video";
        if (lower.matches(".*\\.(mp3|m4a|wav|flac|ogg|aac|wma).*")) return "audio";
        if (lower.matches(".*\\.(apk|apks|xapk).*")) return "apk";
        if (lower.matches(".*\\.(zip|rar|7z|tar|gz|bz2).*")) return "archive";
        if (lower.matches(".*\\.(pdf|doc|docx|xls|xlsx|ppt|pptx|txt).*")) return "document";
        return fallback;
    }

    // Maps a WebView error code to an error category
    public static int mapWebErrorCode(int errorCode) {
        switch (errorCode) {
            case -8:
                return 2;
            case -7:
            case -6:
                return 1;
            case -2:
                return 7;
            case -14:
            case -13:
            case -12:
            case -10:
                return 4;
            case -11:
                return 3;
            default:
                return 6;
        }
    }

    /**
     * Builds DetectedMedia from a JSON array, keeping the first accepted entry for each non-empty
     * URL. Entries typed "iframe" skip URL filtering and keep that type. Other entries must pass
     * isDownloadUrl and fail isEmbedPageUrl, and are relabelled by classifyMediaType with their
     * JSON type as the fallback. A rejected URL is not recorded as seen, so a later "iframe" entry
     * with the same URL can still be added.
     */
    public static ArrayList parseItemsJson(String jsonStr) {
        ArrayList items = new ArrayList();
        HashSet seen = new HashSet();
        try {
            JSONArray arr = new JSONArray(jsonStr);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                String url = obj.optString("url", "");
                obj.optString("title", "Download");
                String type = obj.optString("type", "file");
                if (!url.isEmpty() && !seen.contains(url)) {
                    if ("iframe".equals(type)) {
                        seen.add(url);
                        items.add(new DetectedMedia(url, type));
                    } else if (isDownloadUrl(url) && !isEmbedPageUrl(url)) {
                        seen.add(url);
                        String classifiedType = classifyMediaType(url, type);
                        items.add(new DetectedMedia(url, classifiedType));
                    }
                }
            }
        } catch (Exception e) {
            // Any parse failure is logged and whatever was collected before it is returned; input
            // that is not a JSON array returns an empty list.
            e.printStackTrace();
        }
        return items;
    }

    public static void scanPageForMedia(WebView webView, ArrayList cachedItems, ScanCallback callback) {
        // With no WebView the callback gets its error at once and no script runs.
        if (webView == null) {
            callback.onError2("No page loaded");
            return;
        }

        webView.getUrl();

        // Collects media and download links from the page and returns them as JSON
        String js = "(function() {"
            + "  var items = [];"
            + "  var seen = {};"
            + "  function isValidUrl(url) {"
            + "    if (!url) return false;"
            + "    if (url.startsWith('blob:')) return false;"
            + "    if (url.startsWith('javascript:')) return false;"
            + "    if (url.startsWith('data:')) return false;"
            + "    if (url.startsWith('#')) return false;"
            + "    return url.startsWith('http://') || url.startsWith('https://');"
            + "  }"
            + "  document.querySelectorAll('video').forEach(function(v) {"
            + "    if (v.src && isValidUrl(v.src) && !seen[v.src]) {"
            + "      seen[v.src] = true;"
            + "      items.push({url: v.src, title: 'Video', type: 'video'});"
            + "    }"
            + "    v.querySelectorAll('source').forEach(function(s) {"
            + "      if (s.src && isValidUrl(s.src) && !seen[s.src]) {"
            + "        seen[s.src] = true;"
            + "        items.push({url: s.src, title: 'Video', type: 'video'});"
            + "      }"
            + "    });"
            + "  });"
            + "  document.querySelectorAll('audio').forEach(function(a) {"
            + "    if (a.src && isValidUrl(a.src) && !seen[a.src]) {"
            + "      seen[a.src] = true;"
            + "      items.push({url: a.src, title: 'Audio', type: 'audio'});"
            + "    }"
            + "    a.querySelectorAll('source').forEach(function(s) {"
            + "      if (s.src && isValidUrl(s.src) && !seen[s.src]) {"
            + "        seen[s.src] = true;"
            + "        items.push({url: s.src, title: 'Audio', type: 'audio'});"
            + "      }"
            + "    });"
            + "  });"
            + "  var exts = /\\.(apk|apks|xapk|zip|rar|7z|tar|gz|mp4|mkv|avi|webm|mov|mp3|m4a|wav|flac|ogg|aac|pdf|doc|docx|exe)(\\?|$)/i;"
            + "  document.querySelectorAll('a[href]').forEach(function(a) {"
            + "    var href = a.href;"
            + "    if (href && isValidUrl(href) && !seen[href]) {"
            + "      if (exts.test(href) || a.hasAttribute('download')) {"
            + "        seen[href] = true;"
            + "        var title = a.textContent.trim() || a.title || 'Download';"
            + "        items.push({url: href, title: title.substring(0, 100), type: 'file'});"
            + "      }"
            + "    }"
            + "  });"
            + "  document.querySelectorAll('button[data-url], button[data-href], [role=button][data-url]').forEach(function(b) {"
            + "    var url = b.getAttribute('data-url') || b.getAttribute('data-href');"
            + "    if (url && isValidUrl(url) && !seen[url]) {"
            + "      seen[url] = true;"
            + "      var title = b.textContent.trim() || 'Download';"
            + "      items.push({url: url, title: title.substring(0, 100), type: 'file'});"
            + "    }"
            + "  });"
            + "  document.querySelectorAll('input[type=hidden]').forEach(function(inp) {"
            + "    var val = inp.value;"
            + "    if (val && isValidUrl(val) && exts.test(val) && !seen[val]) {"
            + "      seen[val] = true;"
            + "      items.push({url: val, title: 'Download', type: 'file'});"
            + "    }"
            + "  });"
            + "  document.querySelectorAll('[data-download], [data-file], [data-link]').forEach(function(el) {"
            + "    var url = el.getAttribute('data-download') || el.getAttribute('data-file') || el.getAttribute('data-link');"
            + "    if (url && isValidUrl(url) && !seen[url]) {"
            + "      seen[url] = true;"
            + "      items.push({url: url, title: el.textContent.trim() || 'Download', type: 'file'});"
            + "    }"
            + "  });"
            + "  document.querySelectorAll('iframe').forEach(function(f) {"
            + "    try {"
            + "      var src = f.src || f.getAttribute('data-src');"
            + "      if (src && isValidUrl(src) && !seen[src]) {"
            + "        seen[src] = true;"
            + "        items.push({url: src, title: 'Embedded Content', type: 'iframe'});"
            + "      }"
            + "    } catch(e) {}"
            + "  });"
            + "  var scripts = document.querySelectorAll('script');"
            + "  var videoPattern = /[\"'](https?:\\/\\/[^\"'\\s]+\\.(mp4|webm|m3u8|mpd|mkv|avi|mov))[\"']/gi;"
            + "  var downloadPattern = /[\"'](https?:\\/\\/[^\"'\\s]+\\.(apk|apks|xapk|zip|rar|7z))[\"']/gi;"
            + "  scripts.forEach(function(s) {"
            + "    var content = s.textContent || s.innerHTML;"
            + "    var match;"
            + "    while ((match = videoPattern.exec(content)) !== null) {"
            + "      var url = match[1];"
            + "      if (!seen[url] && isValidUrl(url)) {"
            + "        seen[url] = true;"
            + "        items.push({url: url, title: 'Video', type: 'video'});"
            + "      }"
            + "    }"
            + "    while ((match = downloadPattern.exec(content)) !== null) {"
            + "      var url = match[1];"
            + "      if (!seen[url] && isValidUrl(url)) {"
            + "        seen[url] = true;"
            + "        items.push({url: url, title: 'Download', type: 'file'});"
            + "      }"
            + "    }"
            + "  });"
            + "  document.querySelectorAll('[onclick]').forEach(function(el) {"
            + "    var onclick = el.getAttribute('onclick');"
            + "    if (onclick) {"
            + "      var urlMatch = onclick.match(/https?:\\/\\/[^\"'\\s\\)]+\\.(apk|zip|rar|mp4|mp3)/i);"
            + "      if (urlMatch && !seen[urlMatch[0]]) {"
            + "        seen[urlMatch[0]] = true;"
            + "        items.push({url: urlMatch[0], title: el.textContent.trim() || 'Download', type: 'file'});"
            + "      }"
            + "    }"
            + "  });"
            + "  return JSON.stringify(items);"
            + "})();";

        // The script only admits http(s) URLs. It reads video and audio sources, links that have a
        // file extension or a download attribute, buttons and elements with URL data attributes,
        // hidden inputs, iframes, quoted URLs inside inline scripts, and onclick handlers, sharing
        // one seen map so each URL is listed once. Link and button titles are cut to 100
        // characters. evaluateJavascript runs asynchronously, so results reach JsResultHandler
        // later, wrapped in a TaggedHolder with the callback and cached items, and this method
        // returns first.
        webView.evaluateJavascript(js, new JsResultHandler(new TaggedHolder(10, callback, cachedItems)));
    }

    public static void showAuthDialog(final HttpAuthHandler handler, final String host) {
        // With no live activity, no dialog is built, authDialog is left unchanged and the request
        // is cancelled.
        if (BrowserActivity.instance == null || BrowserActivity.instance.isFinishing()) {
            handler.cancel();
            return;
        }
        // The dialog is built on the static activity instance; the OK button passes both text
        // fields, the host and the handler to DialogButtonListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(BrowserActivity.instance);
        builder.setCancelable(true);
        LayoutInflater inflater = BrowserActivity.instance.getLayoutInflater();
        View view = inflater.inflate(R.layout.item_author, null);
        final EditText userInput = (EditText) view.findViewById(R.id.auth_user);
        final EditText passInput = (EditText) view.findViewById(R.id.auth_pass);
        userInput.setHint(R.string.username);
        passInput.setHint(R.string.password);
        builder.setTitle(R.string.authorization);
        builder.setView(view);
        builder.setPositiveButton(R.string.okay, new DialogButtonListener(userInput, passInput, host, handler));
        builder.setNegativeButton(R.string.canc, new DialogClickListener(7));
        // If creating or showing the dialog throws, the error is swallowed and authDialog is set
        // to null, so it never refers to a dialog that failed to appear.
        try {
            authDialog = builder.create();
            authDialog.show();
        } catch (Throwable th) {
            authDialog = null;
        }
    }
}
