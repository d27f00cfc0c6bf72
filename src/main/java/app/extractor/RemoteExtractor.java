/*
 * Loads per-site extraction settings from a cached JSON file, attaches downloaded or cached script
 * text to each site and hosting entry, and uses each site's regular expressions to pull direct
 * video, hosting and redirect links out of fetched HTML. One shared instance holds the application
 * context, a main-thread Handler, a single-thread executor and the loaded config, while static
 * helpers do the HTTP fetching, regex compilation and decoding. processWatchingPage decodes
 * encoded page content when present, runs extractLinks, fills file sizes with HEAD requests and
 * posts the result to the main thread. processRedirectLink follows redirect pages recursively
 * through fetchUrlWithReferer and uses a visited set to stop loops. Most failures are logged and
 * become null, an empty list or the unchanged input link instead of an exception.
 */
package app.extractor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

import app.browser.ui.BrowserAdCallback;
import app.core.Holder;
import app.log.AppLog;

public final class RemoteExtractor {
    private static final int MAX_CACHE_SIZE = 20;
    /**
     * Filled on the first getInstance call. Reads and writes made through getInstance are
     * serialized by the class lock.
     */
    public static RemoteExtractor instance = null;
    public final Context appContext;
    /**
     * Holder whose first is an ArrayList of ExtractorConfig sites and whose second is an ArrayList
     * of ExtractorScript hosting entries, as the casts in the constructor and loadAllScripts
     * require. It stays null until a cached config file parses, and every method that reads it
     * checks for null first.
     */
    public Holder config;
    public boolean configReady = false;
    /**
     * Bound to the main looper, so Runnables posted from processWatchingPage reach the callback on
     * the UI thread whatever thread did the extraction.
     */
    public final Handler mainHandler;
    /**
     * A single worker thread, so any tasks submitted here run one at a time in submission order.
     */
    public final ExecutorService executor;
    public final SharedPreferences prefs;

    /**
     * Keeps the application context rather than the passed one, so this long-lived object holds
     * only the process-wide context. The constructor restores the last cached config and cached
     * scripts from local files without touching the network.
     */
    public RemoteExtractor(Context context) {
        this.appContext = context.getApplicationContext();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        prefs = context.getSharedPreferences("extractor_prefs", Context.MODE_PRIVATE);
        new LruCache<>(MAX_CACHE_SIZE);
        try {
            // This is the same file that cacheConfig writes. When it is missing, config stays null
            // and loadAllScripts and extractFromHosting treat the extractor as unconfigured.
            File cachedConfig = new File(appContext.getCacheDir(), "extractor_config.json");
            if (cachedConfig.exists()) {
                FileInputStream fis = new FileInputStream(cachedConfig);
                // Lines are joined with no separator. JSON stays valid because newlines between
                // tokens are only whitespace and cannot occur inside JSON strings.
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        sb.append(line);
                    } else {
                        reader.close();
                        break;
                    }
                }
                // Any JSON or Holder parsing error jumps to the catch, which resets config to
                // null.
                Holder fromJson = Holder.fromJson(new JSONObject(sb.toString()));
                // config is assigned before the script files are attached, so an exception while
                // reading scripts still sends control to the catch and discards the whole loaded
                // config.
                config = fromJson;
                // Each site's script text is stored in nameArabic from the file "<id>.js" under
                // the scripts cache directory. A site with no cached file gets null.
                Iterator<ExtractorConfig> it = ((ArrayList<ExtractorConfig>) fromJson.first).iterator();
                while (it.hasNext()) {
                    ExtractorConfig site = it.next();
                    String cachedScript = readCachedScript(site.id + ".js");
                    site.nameArabic = cachedScript;
                    Log.d("RemoteExtractor", "Cached script for " + site.id + ": " + (cachedScript != null ? cachedScript.length() + " chars" : "null"));
                }
                // Hosting scripts use the "hosting_" file prefix, so a hosting entry and a site
                // with the same id never overwrite each other's cached file.
                Iterator<ExtractorScript> it2 = ((ArrayList<ExtractorScript>) config.second).iterator();
                while (it2.hasNext()) {
                    ExtractorScript source = it2.next();
                    source.name = readCachedScript("hosting_" + source.id + ".js");
                }
                Log.d("RemoteExtractor", "Loaded cached config");
            } else {
                Log.d("RemoteExtractor", "No embedded config - waiting for server config");
                config = null;
            }
        } catch (Exception e) {
            Log.e("RemoteExtractor", "Failed to load cached config: " + e.getMessage());
            Log.d("RemoteExtractor", "No embedded config - waiting for server config");
            config = null;
        }
    }

    /**
     * The class lock ensures only one instance is built even under concurrent first calls. Later
     * calls ignore their context argument and return the existing instance.
     */
    public static synchronized RemoteExtractor getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteExtractor(context);
        }
        return instance;
    }

    /**
     * Turns a string returned by JavaScript evaluation back into plain text. null, empty, the
     * literal null and a quoted null all give "". One surrounding pair of quotes is removed, then
     * escaped quotes, escaped slashes, double backslashes, \n, \t and \r are unescaped in that
     * order, each replace working on the output of the one before. For example, the seven
     * characters "x\"y" become x"y.
     */
    public static String cleanJsString(String str) {
        if (str == null || str.isEmpty() || str.equals("null") || str.equals("\"null\"")) {
            return "";
        }
        try {
            String cleaned = str;
            // Both ends must be quotes. A single-character input of one quote has length 1 and is
            // left as it is, instead of being cut to an empty substring.
            if (cleaned.startsWith("\"") && cleaned.endsWith("\"") && cleaned.length() >= 2) {
                cleaned = cleaned.substring(1, cleaned.length() - 1);
            }
            return cleaned.replace("\\\"", "\"").replace("\\\\/", "/").replace("\\\\", "\\").replace("\\n", "\n").replace("\\t", "\t").replace("\\r", "\r");
        } catch (Exception e) {
            AppLog.logError(e, new StringBuilder("cleanJsString error: "), "RemoteExtractor");
            return str;
        }
    }

    /**
     * Runs synchronously on the caller's thread and performs one blocking HTTP GET per entry, so
     * it must not be called on the Android main thread. Sites and hosting entries with an empty
     * script path keep their current script text untouched.
     */
    public final void loadAllScripts() {
        if (this.config == null) {
            Log.d("RemoteExtractor", "loadAllScripts: config is null");
            return;
        }
        Log.d("RemoteExtractor", "Loading scripts for " + ((ArrayList) this.config.first).size() + " sites...");
        Iterator<ExtractorConfig> it = ((ArrayList<ExtractorConfig>) this.config.first).iterator();
        while (it.hasNext()) {
            ExtractorConfig site = it.next();
            if (site.script != null && !site.script.isEmpty()) {
                // The base comes from the cdn.url system property, or from a built-in default, and
                // the relative script path is appended directly, so the base must end with a
                // slash.
                String url = System.getProperty("cdn.url", "https://cdn.example/extractors/") + site.script;
                Log.d("RemoteExtractor", "Fetching script: " + url);
                String script = fetchUrl(url);
                if (script != null) {
                    site.nameArabic = script;
                    // A fresh download overwrites the cached copy, so the next constructor run
                    // starts from the newest script.
                    cacheScript(site.id + ".js", script);
                    Log.d("RemoteExtractor", "Loaded script for " + site.id + " (" + script.length() + " chars)");
                } else {
                    Log.w("RemoteExtractor", "Failed to fetch script for " + site.id + ", trying cache...");
                    // On fetch failure the in-memory script is replaced by the cached copy, which
                    // may be null. Any text loaded earlier is then lost if the cache file is
                    // missing.
                    site.nameArabic = readCachedScript(site.id + ".js");
                    if (site.nameArabic != null) {
                        AppLog.appendAndLog(new StringBuilder("Loaded cached script for "), site.id, "RemoteExtractor");
                    } else {
                        Log.e("RemoteExtractor", "No script available for " + site.id);
                    }
                }
            }
        }
        // Same fetch, cache and fallback flow for hosting entries, using the "hosting_" file
        // prefix. A failure with no cache only logs the fetch warning and leaves name null.
        Iterator<ExtractorScript> it2 = ((ArrayList<ExtractorScript>) this.config.second).iterator();
        while (it2.hasNext()) {
            ExtractorScript source = it2.next();
            if (source.script != null && !source.script.isEmpty()) {
                String url2 = System.getProperty("cdn.url", "https://cdn.example/extractors/") + source.script;
                Log.d("RemoteExtractor", "Fetching hosting script: " + url2);
                String script2 = fetchUrl(url2);
                if (script2 != null) {
                    source.name = script2;
                    cacheScript("hosting_" + source.id + ".js", script2);
                    AppLog.appendAndLog(new StringBuilder("Loaded hosting script for "), source.id, "RemoteExtractor");
                } else {
                    Log.w("RemoteExtractor", "Failed to fetch hosting script for " + source.id);
                    // There is no separate log line when the cache is also empty, so a null name
                    // here means neither source was available.
                    source.name = readCachedScript("hosting_" + source.id + ".js");
                }
            }
        }
    }

    /**
     * Flag value 2 is Pattern.CASE_INSENSITIVE, so every site pattern matches regardless of letter
     * case. Null, empty or invalid patterns return null, so callers test for null instead of
     * catching PatternSyntaxException.
     */
    public static Pattern compilePattern(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        try {
            return Pattern.compile(pattern, 2);
        } catch (PatternSyntaxException e) {
            Log.e("RemoteExtractor", "Invalid regex pattern: " + truncateForLog(50, pattern) + " - " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns at most the first maxLength characters, with null and empty strings replaced by
     * readable markers for log output. The length comes first in the parameter list. For example,
     * truncateForLog(50, s) on a 120-character s returns its first 50 characters.
     */
    public static String truncateForLog(int maxLength, String str) {
        if (str == null) {
            return "null";
        }
        if (str.isEmpty()) {
            return "(empty)";
        }
        int safeEnd = Math.min(str.length(), maxLength);
        if (str.length() <= 0) {
            return "(out of bounds)";
        }
        return str.substring(0, safeEnd);
    }

    public static String decodeShortenerUrl(String shortenerUrl) {
        if (shortenerUrl.isEmpty()) {
            return null;
        }
        try {
            // The value starts right after whichever query parameter is present
            int paramIndex = shortenerUrl.indexOf("?link=");
            // 6, 5 and 10 are the lengths of "?link=", "?url=" and "?redirect=", so valueStart
            // points just past the equals sign. It is computed before the -1 check but is used
            // only after a match has been found.
            int valueStart = paramIndex + 6;
            if (paramIndex == -1) {
                paramIndex = shortenerUrl.indexOf("?url=");
                valueStart = paramIndex + 5;
                if (paramIndex == -1) {
                    paramIndex = shortenerUrl.indexOf("?redirect=");
                    valueStart = paramIndex + 10;
                }
            }
            if (paramIndex == -1) {
                Log.w("RemoteExtractor", "decodeShortenerUrl: No link parameter found in URL");
                return null;
            }
            String base64Part = shortenerUrl.substring(valueStart);
            // Cutting at the first "&" keeps later query parameters out of the Base64 text. For
            // example, "?link=ABC&x=1" leaves ABC.
            int ampIndex = base64Part.indexOf('&');
            if (ampIndex != -1) {
                base64Part = base64Part.substring(0, ampIndex);
            }
            try {
                // URL-decoding turns escapes such as %3D back into Base64 padding characters. If
                // decoding fails, the raw value is kept and used as it is.
                base64Part = URLDecoder.decode(base64Part, "UTF-8");
            } catch (Exception e) {
            }
            if (base64Part.isEmpty()) {
                Log.w("RemoteExtractor", "decodeShortenerUrl: Empty base64 part");
                return null;
            }
            // Flag 8 is Base64.URL_SAFE, which reads "-" and "_" in place of "+" and "/".
            // Malformed input throws IllegalArgumentException, which the first catch below turns
            // into null.
            byte[] decoded = Base64.decode(base64Part, 8);
            String result = new String(decoded, "UTF-8");
            // The scheme check rejects text that decoded without error but is not a link.
            if (result.startsWith("http://") || result.startsWith("https://")) {
                return result;
            }
            Log.w("RemoteExtractor", "decodeShortenerUrl: Decoded result is not a valid URL: " + truncateForLog(50, result));
            return null;
        } catch (IllegalArgumentException e2) {
            Log.e("RemoteExtractor", "Failed to decode shortener (invalid base64): " + e2.getMessage());
            return null;
        } catch (Exception e3) {
            app.log.AppLog.logError(e3, new StringBuilder("Failed to decode shortener: "), "RemoteExtractor");
            return null;
        }
    }

    // Collects the quoted parts that start with the site's prefix and decodes them with the site's method
    public static String decodeEncodedContent(String html, ExtractorConfig site) {
        // All three decoding settings come from the site config. The offset is used only by the
        // subtract method.
        String decodeMethod = site.decodeAlgorithm;
        String encodedPrefix = site.encodedPattern;
        int decodeOffset = site.decodeSubtractValue;
        if (encodedPrefix == null || encodedPrefix.isEmpty()) {
            return null;
        }
        if (decodeMethod == null || decodeMethod.isEmpty()) {
            // With no method configured, base64_subtract is assumed, which then requires a
            // positive offset.
            decodeMethod = "base64_subtract";
        }
        // A missing or non-positive offset stops decoding for every method except "base64" and
        // "rot13", which do not use it.
        if (decodeOffset <= 0 && !"base64".equals(decodeMethod) && !"rot13".equals(decodeMethod)) {
            return null;
        }
        try {
            // Pattern.quote wraps the prefix in \Q and \E, and removing both markers puts the raw
            // prefix into the regex. Any regex metacharacters in the prefix therefore act as
            // syntax. For example, prefix ab builds '(ab[^']+)'.
            String prefixPattern = Pattern.quote(encodedPrefix).replace("\\Q", "").replace("\\E", "");
            // Single-quoted strings are collected first. Every match is appended in document order
            // with no separator, so the decoder gets one continuous string.
            Pattern singleQuoted = compilePattern("'(" + prefixPattern + "[^']+)'");
            StringBuilder encoded = new StringBuilder();
            if (singleQuoted != null) {
                try {
                    Matcher matcher = singleQuoted.matcher(html);
                    // These patterns always have one group, so the groupCount test never ends the
                    // loop early.
                    while (matcher.find() && matcher.groupCount() >= 1) {
                        String part = matcher.group(1);
                        if (part != null) {
                            encoded.append(part);
                        }
                    }
                } catch (Exception e) {
                    Log.w("RemoteExtractor", "Pattern matching error: " + e.getMessage());
                }
            }
            // Double-quoted strings are scanned only when no single-quoted part was found. The two
            // quote styles are never mixed.
            if (encoded.length() == 0) {
                Pattern doubleQuoted = compilePattern("\"(" + prefixPattern + "[^\"]+)\"");
                if (doubleQuoted != null) {
                    try {
                        Matcher matcher = doubleQuoted.matcher(html);
                        while (matcher.find() && matcher.groupCount() >= 1) {
                            String part = matcher.group(1);
                            if (part != null) {
                                encoded.append(part);
                            }
                        }
                    } catch (Exception e) {
                        Log.w("RemoteExtractor", "Pattern matching error (double quotes): " + e.getMessage());
                    }
                }
            }
            if (encoded.length() == 0) {
                Log.e("RemoteExtractor", "No encoded parts found with pattern: " + encodedPrefix);
                return null;
            }
            String encodedString = encoded.toString();
            Log.d("RemoteExtractor", "ShortenerDecode: Encoded string length: " + encodedString.length());
            // startsWith sends any method name that begins with base64_subtract, including
            // suffixed variants, to the subtract decoder.
            if (decodeMethod.startsWith("base64_subtract")) {
                return decodeBase64Subtract(decodeOffset, encodedString);
            }
            if ("base64".equals(decodeMethod)) {
                // Flag 0 is Base64.DEFAULT. Invalid input throws, and the outer catch turns that
                // into null.
                byte[] decodedBytes = Base64.decode(encodedString, 0);
                return new String(decodedBytes, "UTF-8");
            }
            if ("rot13".equals(decodeMethod)) {
                // Shifts ASCII letters by 13 and keeps their case, leaving every other character
                // as it is. For example, 'a' (0) gives (0+13)%26 = 13 = 'n', and 'N' (13) gives
                // 26%26 = 0 = 'A'.
                StringBuilder rotated = new StringBuilder();
                for (char ch : encodedString.toCharArray()) {
                    if (ch >= 'a' && ch <= 'z') {
                        rotated.append((char) ((ch - 'a' + 13) % 26 + 'a'));
                    } else if (ch >= 'A' && ch <= 'Z') {
                        rotated.append((char) ((ch - 'A' + 13) % 26 + 'A'));
                    } else {
                        rotated.append(ch);
                    }
                }
                return rotated.toString();
            }
            // Any unrecognized method name falls back to the subtract decoder with the configured
            // offset.
            return decodeBase64Subtract(decodeOffset, encodedString);
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Decode error: "), "RemoteExtractor");
        }
        return null;
    }

    public static String extractShortenerLink(String html, ExtractorConfig site) {
        String shortenerPattern;
        if (html.isEmpty()) {
            return null;
        }
        if (site.shortenerPattern != null && !site.shortenerPattern.isEmpty()) {
            shortenerPattern = site.shortenerPattern;
        } else {
            shortenerPattern = "href=[\"'](https?://[^\"']*\\?link=([^\"']+))[\"']";
        }
        Pattern pattern = compilePattern(shortenerPattern);
        // An invalid site pattern falls back to the default link pattern instead of giving up.
        if (pattern == null) {
            pattern = compilePattern("href=[\"'](https?://[^\"']*\\?link=([^\"']+))[\"']");
        }
        if (pattern == null) {
            return null;
        }
        try {
            Matcher matcher = pattern.matcher(html);
            if (matcher.find() && matcher.groupCount() >= 1) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Shortener pattern matching error: "), "RemoteExtractor");
        }
        return null;
    }

    /**
     * Same flow as extractShortenerLink but for hrefs whose path contains /watching/. Only the
     * first match is returned, and null is returned when nothing matches or the site pattern has
     * no group.
     */
    public static String extractWatchingLink(String html, ExtractorConfig site) {
        String watchingPattern;
        if (html.isEmpty()) {
            return null;
        }
        if (site.watchingPattern != null && !site.watchingPattern.isEmpty()) {
            watchingPattern = site.watchingPattern;
        } else {
            watchingPattern = "href=[\"'](https?://[^\"']*/watching/[^\"']+)[\"']";
        }
        Pattern pattern = compilePattern(watchingPattern);
        if (pattern == null) {
            pattern = compilePattern("href=[\"'](https?://[^\"']*/watching/[^\"']+)[\"']");
        }
        if (pattern == null) {
            return null;
        }
        try {
            Matcher matcher = pattern.matcher(html);
            if (matcher.find() && matcher.groupCount() >= 1) {
                return matcher.group(1);
            }
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Watching pattern matching error: "), "RemoteExtractor");
        }
        return null;
    }

    /**
     * Returns true as soon as any of the site's redirect patterns finds a match anywhere in the
     * URL, case-insensitively, because find does not require a full match. Invalid patterns are
     * skipped, and every pattern is recompiled on each call.
     */
    public static boolean isRedirectLink(String url, ExtractorConfig site) {
        if (site.redirectPatterns == null || site.redirectPatterns.isEmpty()) {
            AppLog.appendAndLog(new StringBuilder("isRedirectLink: No redirect patterns for site "), site.name, "RemoteExtractor");
            return false;
        }
        Log.d("RemoteExtractor", "isRedirectLink: Checking URL: " + url + " against " + site.redirectPatterns.size() + " patterns");
        Iterator<String> it = site.redirectPatterns.iterator();
        while (it.hasNext()) {
            String patternStr = it.next();
            Log.d("RemoteExtractor", "isRedirectLink: Testing pattern: " + patternStr);
            Pattern pattern = compilePattern(patternStr);
            if (pattern != null && pattern.matcher(url).find()) {
                Log.d("RemoteExtractor", "isRedirectLink: MATCH! URL is a redirect link");
                return true;
            }
        }
        Log.d("RemoteExtractor", "isRedirectLink: No match found");
        return false;
    }

    public static boolean isDirectVideoUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        // Lower-casing first makes both the scheme test and the extension tests case-insensitive.
        String lowerUrl = url.toLowerCase();
        if (!lowerUrl.startsWith("http")) {
            return false;
        }
        String urlWithoutQuery = lowerUrl.split("\\?")[0];
        String[] skipExtensions = {
            ".js",
            ".css",
            ".json",
            ".xml",
            ".png",
            ".jpg",
            ".jpeg",
            ".gif",
            ".svg",
            ".webp",
            ".ico",
            ".woff",
            ".woff2",
            ".ttf",
            ".eot",
            ".ts",
            ".key",
            ".m4s",
            ".html",
            ".htm",
            ".php",
            ".asp",
            ".txt",
            ".vtt",
            ".srt",
            ".map"
        };
        for (String ext : skipExtensions) {
            if (urlWithoutQuery.endsWith(ext)) {
                return false;
            }
        }
        // This test runs on the full lower-cased URL, so an extension found only in the query
        // string still counts once the path passed the skip list.
        return lowerUrl.contains(".mp4") || lowerUrl.contains(".mkv") || lowerUrl.contains(".avi") || lowerUrl.contains(".webm") || lowerUrl.contains(".m3u8") || lowerUrl.contains(".mpd") || lowerUrl.contains(".mov") || lowerUrl.contains(".flv");
    }

    /**
     * Public entry that starts each redirect walk with an empty visited set.
     */
    public static List processRedirectLink(ExtractedLink redirectLink, ExtractorConfig site) {
        return processRedirectLink(redirectLink, site, new HashSet<String>());
    }

    /**
     * Fetches a redirect page, finds the next URL with the site's next-link patterns, recurses
     * while that URL is still a redirect, then scans the final download page for links. For a
     * non-null link with a URL the result is never empty: on any failure, dead end or zero matches
     * it holds the original redirectLink.
     */
    private static List processRedirectLink(ExtractedLink redirectLink, ExtractorConfig site, Set<String> visited) {
        List<ExtractedLink> results = new ArrayList<>();
        if (redirectLink == null || redirectLink.url == null) {
            return results;
        }
        String redirectUrl = redirectLink.url;
        // Upgrading to https happens before the visited check, so the http and https forms of one
        // address count as the same visit.
        if (redirectUrl.startsWith("http://")) {
            redirectUrl = redirectUrl.replace("http://", "https://");
        }
        Log.d("RemoteExtractor", "processRedirectLink: Processing " + redirectUrl);
        // Set.add returns false for a URL already seen, which ends a cycle. For example, a chain
        // A, B, A stops on the second A and returns the link pointing to A.
        if (!visited.add(redirectUrl)) {
            results.add(redirectLink);
            return results;
        }
        try {
            Log.d("RemoteExtractor", "processRedirectLink: Fetching with referer: " + redirectLink.referer);
            String html = fetchUrlWithReferer(redirectUrl, redirectLink.referer);
            if (html == null || html.isEmpty()) {
                Log.w("RemoteExtractor", "processRedirectLink: Failed to fetch redirect page (null or empty)");
                results.add(redirectLink);
                return results;
            }
            Log.d("RemoteExtractor", "processRedirectLink: Got HTML, length=" + html.length());
            String nextUrl = null;
            Log.d("RemoteExtractor", "processRedirectLink: nextLinkPatterns count: " + (site.nextLinkPatterns != null ? site.nextLinkPatterns.size() : 0));
            // Patterns are tried in list order and the first one that finds anything wins. Its
            // group 1 is used when the pattern has a group, otherwise the whole match.
            if (site.nextLinkPatterns != null) {
                Iterator<String> it = site.nextLinkPatterns.iterator();
                while (it.hasNext()) {
                    String patternStr = it.next();
                    Log.d("RemoteExtractor", "processRedirectLink: Testing pattern: " + patternStr);
                    Pattern pattern = compilePattern(patternStr);
                    if (pattern != null) {
                        Matcher matcher = pattern.matcher(html);
                        if (matcher.find()) {
                            if (matcher.groupCount() >= 1) {
                                nextUrl = matcher.group(1);
                            } else {
                                nextUrl = matcher.group(0);
                            }
                            Log.d("RemoteExtractor", "processRedirectLink: Pattern matched! nextUrl=" + nextUrl);
                            break;
                        }
                        Log.d("RemoteExtractor", "processRedirectLink: Pattern did not match");
                    }
                }
            }
            if (nextUrl == null) {
                Log.w("RemoteExtractor", "processRedirectLink: No next URL found in HTML");
                // Only the first 500 characters are logged. Math.min keeps substring in range for
                // shorter pages.
                Log.d("RemoteExtractor", "processRedirectLink: HTML preview: " + html.substring(0, Math.min(500, html.length())));
                results.add(redirectLink);
                return results;
            }
            Log.d("RemoteExtractor", "processRedirectLink: Found next URL: " + nextUrl);
            // A next URL that is itself a redirect is followed by recursion, using the current
            // page as referer and carrying the original cookies. Depth is bounded by the number of
            // distinct URLs because of the visited set.
            if (isRedirectLink(nextUrl, site)) {
                ExtractedLink nextLink = new ExtractedLink();
                nextLink.url = nextUrl;
                nextLink.referer = redirectUrl;
                nextLink.cookies = redirectLink.cookies;
                return processRedirectLink(nextLink, site, visited);
            }
            // The download page is requested with the last redirect page as referer.
            String downloadPageHtml = fetchUrlWithReferer(nextUrl, redirectUrl);
            if (downloadPageHtml == null || downloadPageHtml.isEmpty()) {
                results.add(redirectLink);
                return results;
            }
            // finalLinkPatterns take priority, and the general linkPatterns are used when none are
            // configured.
            List<String> finalPatterns = site.finalLinkPatterns;
            if (finalPatterns == null || finalPatterns.isEmpty()) {
                finalPatterns = site.linkPatterns;
            }
            Set<String> seenUrls = new HashSet<>();
            if (finalPatterns != null) {
                Iterator<String> it2 = finalPatterns.iterator();
                while (it2.hasNext()) {
                    String patternStr2 = it2.next();
                    Pattern pattern2 = compilePattern(patternStr2);
                    if (pattern2 != null) {
                        Matcher matcher2 = pattern2.matcher(downloadPageHtml);
                        while (matcher2.find()) {
                            String url = matcher2.groupCount() >= 1 ? matcher2.group(1) : matcher2.group(0);
                            if (url != null && !url.isEmpty()) {
                                // Quotes and angle brackets are removed and spaces encoded. For
                                // example, a b.mp4" becomes a%20b.mp4.
                                String cleanUrl = url.replaceAll("[\"'<>]", "");
                                if (cleanUrl.contains(" ")) {
                                    cleanUrl = cleanUrl.replace(" ", "%20");
                                }
                                // Excluded domains, thumbnail paths and common image extensions
                                // are dropped. These extension tests match anywhere in the URL,
                                // and seenUrls keeps each URL once per page.
                                if (!site.isExcludedDomain(cleanUrl) && !cleanUrl.contains("/thumb/") && !cleanUrl.contains(".webp") && !cleanUrl.contains(".jpg") && !cleanUrl.contains(".png") && !cleanUrl.contains(".gif") && !seenUrls.contains(cleanUrl)) {
                                    seenUrls.add(cleanUrl);
                                    ExtractedLink resultLink = new ExtractedLink();
                                    resultLink.url = cleanUrl;
                                    // Each found link uses the download page as its referer.
                                    resultLink.referer = nextUrl;
                                    resultLink.cookies = redirectLink.cookies;
                                    resultLink.inferFileName();
                                    resultLink.inferExtension();
                                    resultLink.inferSourceDomain();
                                    results.add(resultLink);
                                    Log.d("RemoteExtractor", "processRedirectLink: Found direct URL: " + cleanUrl);
                                }
                            }
                        }
                    }
                }
            }
            // With no usable final link, the original redirect link is returned so the caller
            // still has something to open.
            if (results.isEmpty()) {
                results.add(redirectLink);
                return results;
            }
            return results;
        } catch (Exception e) {
            Log.e("RemoteExtractor", "processRedirectLink error: " + e.getMessage());
            results.add(redirectLink);
            return results;
        }
    }

    /**
     * Returns the input unchanged in a one-element list unless config exists and findHostingForUrl
     * gives an entry whose name holds non-empty script text. That text only gates the fetch: the
     * fetched page is scanned by extractVideoUrlsFromHtml, and its results replace the input only
     * when there is at least one. Null input or a null URL gives an empty list.
     */
    public final ArrayList<ExtractedLink> extractFromHosting(ExtractedLink input) {
        ArrayList<ExtractedLink> results = new ArrayList<>();
        if (input == null || input.url == null) {
            return results;
        }
        if (this.config == null) {
            results.add(input);
            return results;
        }
        ExtractorScript hosting = this.config.findHostingForUrl(input.url);
        if (hosting == null || hosting.name == null || hosting.name.isEmpty()) {
            results.add(input);
            return results;
        }
        try {
            String html = fetchUrlWithReferer(input.url, input.referer);
            if (html == null || html.isEmpty()) {
                results.add(input);
                return results;
            }
            ArrayList<ExtractedLink> videoUrls = extractVideoUrlsFromHtml(html, input);
            if (!videoUrls.isEmpty()) {
                results.addAll(videoUrls);
                return results;
            }
            results.add(input);
            return results;
        } catch (Exception e) {
            Log.e("RemoteExtractor", "Hosting extraction error: " + e.getMessage());
            results.add(input);
            return results;
        }
    }

    /**
     * Runs five built-in patterns over the page in turn: one matches bare media URLs, and four
     * match url, source or file keys in JSON or JavaScript. Results follow pattern order, then
     * position in the page, and a URL found by several patterns is kept once. Each candidate must
     * also pass isDirectVideoUrl. html must not be null.
     */
    public static ArrayList<ExtractedLink> extractVideoUrlsFromHtml(String html, ExtractedLink input) {
        ArrayList<ExtractedLink> results = new ArrayList<>();
        if (html.isEmpty()) {
            return results;
        }
        String[] videoPatterns = {
            "https?://[^\"'\\s<>]+\\.(?:mp4|mkv|avi|webm|m3u8)[^\"'\\s<>]*",
            "\"url\"\\s*:\\s*\"(https?://[^\"]+\\.(?:mp4|mkv|avi|webm)[^\"]*)\"",
            "'url'\\s*:\\s*'(https?://[^']+\\.(?:mp4|mkv|avi|webm)[^']*)'",
            "source\\s*:\\s*[\"'](https?://[^\"']+\\.(?:mp4|mkv|avi|webm)[^\"']*)[\"']",
            "file\\s*:\\s*[\"'](https?://[^\"']+\\.(?:mp4|mkv|avi|webm)[^\"']*)[\"']"
        };
        Set<String> foundUrls = new HashSet<>();
        for (String patternStr : videoPatterns) {
            Pattern pattern = compilePattern(patternStr);
            if (pattern != null) {
                try {
                    Matcher matcher = pattern.matcher(html);
                    while (matcher.find()) {
                        // The first pattern has no capture group and so gives the whole match. The
                        // others give group 1.
                        String url = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group(0);
                        if (url != null && !url.isEmpty()) {
                            // Every backslash is removed, so escaped slashes inside a match become
                            // plain ones. The &amp; entity is also turned back into &.
                            String cleanUrl = url.replace("\\", "").replace("&amp;", "&");
                            if (!foundUrls.contains(cleanUrl) && isDirectVideoUrl(cleanUrl)) {
                                foundUrls.add(cleanUrl);
                                ExtractedLink link = new ExtractedLink();
                                link.url = cleanUrl;
                                link.referer = input.url;
                                link.cookies = input.cookies;
                                detectQuality(cleanUrl);
                                link.inferFileName();
                                link.inferExtension();
                                link.inferSourceDomain();
                                results.add(link);
                                Log.d("RemoteExtractor", "extractVideoUrlsFromHtml: Found video URL: " + cleanUrl);
                            }
                        }
                    }
                } catch (Exception e) {
                    AppLog.logError(e, new StringBuilder("extractVideoUrlsFromHtml pattern error: "), "RemoteExtractor");
                }
            }
        }
        return results;
    }

    /**
     * Returns the first quality tier, from highest to lowest, whose markers appear anywhere in the
     * lower-cased URL. For example, movie_1080p.mp4 gives "1080p". Since the tests are substring
     * tests, "hd" in any part of the URL, including the host, gives "720p" unless a higher tier
     * matched first. Null or no marker gives "".
     */
    public static String detectQuality(String url) {
        if (url == null) {
            return "";
        }
        String lower = url.toLowerCase();
        if (lower.contains("2160p") || lower.contains("4k")) {
            return "4K";
        }
        if (lower.contains("1080p") || lower.contains("fhd")) {
            return "1080p";
        }
        if (lower.contains("720p") || lower.contains("hd")) {
            return "720p";
        }
        if (lower.contains("480p") || lower.contains("sd")) {
            return "480p";
        }
        if (lower.contains("360p")) {
            return "360p";
        }
        if (lower.contains("240p")) {
            return "240p";
        }
        return "";
    }

    /**
     * Sends one blocking HEAD request per link, one after another, each limited to 10 seconds to
     * connect and 10 seconds to read. Only links with no size yet and a non-empty URL are queried.
     * The cast on each element sits outside the try, so an element that is not an ExtractedLink
     * throws out of the method.
     */
    public static void fetchFileSizes(ArrayList links) {
        if (links.isEmpty()) {
            return;
        }
        for (Object obj : links) {
            ExtractedLink link = (ExtractedLink) obj;
            if (link != null && link.fileSize <= 0 && link.url != null && !link.url.isEmpty()) {
                HttpURLConnection connection = null;
                try {
                    String url = link.url;
                    // The http to https upgrade matches the other fetch paths, so sizes are read
                    // from the same scheme the links are fetched with.
                    if (url.startsWith("http://")) {
                        url = url.replace("http://", "https://");
                    }
                    URL urlObj = new URL(url);
                    connection = (HttpURLConnection) urlObj.openConnection();
                    ((HttpURLConnection) connection).setRequestMethod("HEAD");
                    ((HttpURLConnection) connection).setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                    ((HttpURLConnection) connection).setInstanceFollowRedirects(true);
                    // Referer and cookies are sent so that servers which check them answer the
                    // HEAD request the same way they answer the download.
                    if (link.referer != null && !link.referer.isEmpty()) {
                        ((HttpURLConnection) connection).setRequestProperty("Referer", link.referer);
                    }
                    if (link.cookies != null && !link.cookies.isEmpty()) {
                        ((HttpURLConnection) connection).setRequestProperty("Cookie", link.cookies);
                    }
                    ((HttpURLConnection) connection).setConnectTimeout(10000);
                    ((HttpURLConnection) connection).setReadTimeout(10000);
                    int responseCode = ((HttpURLConnection) connection).getResponseCode();
                    if (responseCode == 200 || responseCode == 206) {
                        // getContentLengthLong returns -1 when the header is missing. The positive
                        // check leaves fileSize unchanged in that case, as with any other status
                        // or failure.
                        long contentLength = ((HttpURLConnection) connection).getContentLengthLong();
                        if (contentLength > 0) {
                            link.fileSize = contentLength;
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e) {
                        }
                    }
                } catch (Exception e2) {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e3) {
                        }
                    }
                } catch (Throwable th) {
                    if (connection != null) {
                        try {
                            connection.disconnect();
                        } catch (Exception e4) {
                        }
                    }
                    // Errors that are not Exceptions still close the connection before propagating
                    // to the caller.
                    throw th;
                }
            }
        }
    }

    /**
     * Scans the HTML in two passes: direct link patterns (the site's, or five default mp4 and mkv
     * patterns), then the site's hosting patterns. Both passes share seenUrls, so a URL already
     * taken as a direct link is not added again as a hosting link, and direct links always come
     * first in the result. Hosting links get no file name, extension or source domain inference.
     */
    public final ArrayList<ExtractedLink> extractLinks(String html, String referer, String cookies, ExtractorConfig site) {
        ArrayList<ExtractedLink> results = new ArrayList<>();
        Set<String> seenUrls = new HashSet<>();
        List<String> patterns = site.linkPatterns;
        // When the site has no patterns, the defaults look for .mp4 and .mkv links in href or src
        // attributes and as bare URLs.
        if (patterns == null || patterns.isEmpty()) {
            patterns = new ArrayList<>();
            patterns.add("href=[\"'](https?://[^\"']*\\.mp4[^\"']*)[\"']");
            patterns.add("src=[\"'](https?://[^\"']*\\.mp4[^\"']*)[\"']");
            patterns.add("(https?://[^\\s\"'<>]+\\.mp4[^\\s\"'<>]*)");
            patterns.add("href=[\"'](https?://[^\"']*\\.mkv[^\"']*)[\"']");
            patterns.add("(https?://[^\\s\"'<>]+\\.mkv[^\\s\"'<>]*)");
        }
        for (String patternStr : patterns) {
            // Null and empty entries are ignored silently. Invalid ones are skipped with a
            // warning.
            if (patternStr != null && !patternStr.isEmpty()) {
                Pattern pattern = compilePattern(patternStr);
                if (pattern == null) {
                    Log.w("RemoteExtractor", "Skipping invalid link pattern: " + truncateForLog(30, patternStr));
                } else {
                    try {
                        Matcher matcher = pattern.matcher(html);
                        while (matcher.find()) {
                            // Group 1 is used when the pattern has a capture group, otherwise the
                            // whole match.
                            String url = matcher.groupCount() >= 1 ? matcher.group(1) : matcher.group(0);
                            if (url != null && !url.isEmpty()) {
                                // "&amp;" is unescaped only for direct links. Hosting links keep
                                // it.
                                String cleanUrl = url.replace("&amp;", "&").replaceAll("[\"'<>]", "");
                                if (cleanUrl.contains(" ")) {
                                    cleanUrl = cleanUrl.replace(" ", "%20");
                                }
                                // The exclusion test runs before the duplicate test, so excluded
                                // URLs never enter seenUrls.
                                if (site.isExcludedDomain(cleanUrl)) {
                                    Log.d("RemoteExtractor", "ShortenerDecode: Skipping excluded domain: " + cleanUrl);
                                } else if (!seenUrls.contains(cleanUrl)) {
                                    seenUrls.add(cleanUrl);
                                    ExtractedLink link = new ExtractedLink();
                                    link.url = cleanUrl;
                                    link.referer = referer;
                                    link.cookies = cookies;
                                    detectQuality(cleanUrl);
                                    link.inferFileName();
                                    link.inferExtension();
                                    link.inferSourceDomain();
                                    results.add(link);
                                    Log.d("RemoteExtractor", "ShortenerDecode: Found link: " + cleanUrl);
                                }
                            }
                        }
                    } catch (Exception e) {
                        app.log.AppLog.logError(e, new StringBuilder("Link pattern matching error: "), "RemoteExtractor");
                    }
                }
            }
        }
        if (site.hostingPatterns != null && !site.hostingPatterns.isEmpty()) {
            for (String patternStr2 : site.hostingPatterns) {
                if (patternStr2 != null && !patternStr2.isEmpty()) {
                    Pattern pattern2 = compilePattern(patternStr2);
                    if (pattern2 != null) {
                        try {
                            Matcher matcher2 = pattern2.matcher(html);
                            while (matcher2.find()) {
                                String url2 = matcher2.groupCount() >= 1 ? matcher2.group(1) : matcher2.group(0);
                                if (url2 != null && !url2.isEmpty()) {
                                    // The same cleanup as for direct links (quotes and angle
                                    // brackets removed, spaces encoded).
                                    String cleanUrl2 = url2.replaceAll("[\"'<>]", "");
                                    if (cleanUrl2.contains(" ")) {
                                        cleanUrl2 = cleanUrl2.replace(" ", "%20");
                                    }
                                    if (site.isExcludedDomain(cleanUrl2)) {
                                        Log.d("RemoteExtractor", "ShortenerDecode: Skipping excluded hosting domain: " + cleanUrl2);
                                    } else if (!seenUrls.contains(cleanUrl2)) {
                                        seenUrls.add(cleanUrl2);
                                        ExtractedLink link2 = new ExtractedLink();
                                        link2.url = cleanUrl2;
                                        link2.referer = referer;
                                        link2.cookies = cookies;
                                        if (this.config != null) {
                                            this.config.findHostingForUrl(cleanUrl2);
                                        }
                                        results.add(link2);
                                        Log.d("RemoteExtractor", "ShortenerDecode: Found hosting link: " + cleanUrl2);
                                    }
                                }
                            }
                        } catch (Exception e2) {
                            app.log.AppLog.logError(e2, new StringBuilder("Hosting pattern matching error: "), "RemoteExtractor");
                        }
                    } else {
                        Log.w("RemoteExtractor", "Skipping invalid hosting pattern: " + truncateForLog(30, patternStr2));
                    }
                }
            }
        }
        return results;
    }

    public static ArrayList<ExtractedLink> parseExtractionResult(String result, String referer, String cookies) {
        ArrayList<ExtractedLink> links = new ArrayList<>();
        try {
            Log.d("RemoteExtractor", "parseExtractionResult: raw result length=" + (result != null ? result.length() : 0));
            if (result == null || result.isEmpty() || result.equals("null") || result.equals("\"null\"") || result.equals("\"\"")) {
                Log.d("RemoteExtractor", "parseExtractionResult: result is null or empty");
                return links;
            }
            String cleaned = result;
            if (cleaned.startsWith("\"") && cleaned.endsWith("\"") && cleaned.length() >= 2) {
                cleaned = cleaned.substring(1, cleaned.length() - 1);
            }
            if (cleaned == null || cleaned.isEmpty()) {
                Log.d("RemoteExtractor", "parseExtractionResult: result empty after unescape");
                return links;
            }
            // Only quotes, escaped slashes, double backslashes and \n are unescaped here. Unlike
            // cleanJsString, \t and \r stay escaped, which JSONArray still accepts inside strings.
            String cleaned2 = cleaned.replace("\\\"", "\"").replace("\\\\/", "/").replace("\\\\", "\\").replace("\\n", "\n");
            Log.d("RemoteExtractor", "parseExtractionResult: cleaned result=" + truncateForLog(300, cleaned2));
            JSONArray array = new JSONArray(cleaned2);
            Log.d("RemoteExtractor", "parseExtractionResult: found " + array.length() + " items in JSON array");
            for (int i = 0; i < array.length(); i++) {
                try {
                    JSONObject obj = array.getJSONObject(i);
                    ExtractedLink link = ExtractedLink.fromJson(obj);
                    if (link != null && link.url != null && !link.url.isEmpty()) {
                        // The caller's referer and cookies always overwrite whatever fromJson set.
                        link.referer = referer;
                        link.cookies = cookies;
                        links.add(link);
                        Log.d("RemoteExtractor", "parseExtractionResult: added link " + link.url);
                    }
                } catch (Exception e) {
                    Log.w("RemoteExtractor", "parseExtractionResult: failed to parse item " + i + ": " + e.getMessage());
                }
            }
        } catch (Exception e2) {
            String preview = truncateForLog(200, result);
            Log.e("RemoteExtractor", "Parse error: " + e2.getMessage() + " | result: " + preview);
        }
        return links;
    }

    /**
     * Sends a plain GET with a browser User-Agent, no referer and the connection's default
     * redirect handling. Only status 200 returns a body, and lines are rejoined with "\n", so CRLF
     * pages come back with LF and a trailing newline. Any other status or any exception gives
     * null.
     */
    public static String fetchUrl(String urlString) {
        try {
            Log.d("RemoteExtractor", "fetchUrl: " + urlString);
            URL url = new URL(urlString);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36");
            // Each fetch waits at most 15 seconds to connect and 15 seconds between reads.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            int responseCode = conn.getResponseCode();
            Log.d("RemoteExtractor", "fetchUrl response: " + responseCode);
            if (responseCode == 200) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                try {
                    StringBuilder stringBuilder = new StringBuilder();
                    while (true) {
                        String line = reader.readLine();
                        if (line != null) {
                            stringBuilder.append(line).append("\n");
                        } else {
                            reader.close();
                            conn.disconnect();
                            String content = stringBuilder.toString();
                            Log.d("RemoteExtractor", "fetchUrl success: " + content.length() + " chars");
                            return content;
                        }
                    }
                } finally {
                    reader.close();
                    conn.disconnect();
                }
            } else {
                Log.e("RemoteExtractor", "fetchUrl failed with code: " + responseCode);
                conn.disconnect();
                return null;
            }
        } catch (Exception e) {
            Log.e("RemoteExtractor", "Fetch error for " + urlString + ": " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    // Follows up to five redirects by hand so that each hop gets the previous URL as referer
    public static String fetchUrlWithReferer(String urlString, String referer) {
        // Only the starting URL is upgraded to https. Redirect Location values are used as
        // received.
        if (urlString != null && urlString.startsWith("http://")) {
            urlString = urlString.replace("http://", "https://");
            Log.d("RemoteExtractor", "fetchUrlWithReferer: Converted to HTTPS: " + urlString);
        }
        String currentUrl = urlString;
        String currentReferer = referer;
        int redirectCount = 0;
        // redirectCount rises by one per redirect. A page reached after four redirects is
        // returned, but a fifth redirect ends the loop and the method returns null.
        while (redirectCount < 5) {
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(currentUrl).openConnection();
                conn.setRequestMethod("GET");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");
                conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,*/*;q=0.8");
                conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                if (currentReferer != null && !currentReferer.isEmpty()) {
                    conn.setRequestProperty("Referer", currentReferer);
                }
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);
                // Automatic redirects are off so each hop can be sent with the previous URL as its
                // Referer header.
                conn.setInstanceFollowRedirects(false);
                int responseCode = conn.getResponseCode();
                Log.d("RemoteExtractor", "fetchUrlWithReferer: Response code " + responseCode + " for " + currentUrl);
                if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                    String location = conn.getHeaderField("Location");
                    // A redirect status with no Location header falls through to the status 200
                    // check, fails it and ends with null.
                    if (location != null && !location.isEmpty()) {
                        if (location.startsWith("/")) {
                            URL base = new URL(currentUrl);
                            location = base.getProtocol() + "://" + base.getHost() + location;
                        } else if (!location.startsWith("http")) {
                            URL base = new URL(currentUrl);
                            String path = base.getPath();
                            int lastSlash = path.lastIndexOf('/');
                            if (lastSlash >= 0) {
                                path = path.substring(0, lastSlash + 1);
                            }
                            location = base.getProtocol() + "://" + base.getHost() + path + location;
                        }
                        Log.d("RemoteExtractor", "Redirect " + redirectCount + ": " + currentUrl + " -> " + location);
                        redirectCount++;
                        conn.disconnect();
                        // The URL just left becomes the referer for the next hop.
                        currentReferer = currentUrl;
                        currentUrl = location;
                        continue;
                    }
                }
                if (responseCode == 200) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    try {
                        StringBuilder stringBuilder = new StringBuilder();
                        while (true) {
                            String line = reader.readLine();
                            if (line == null) {
                                break;
                            }
                            stringBuilder.append(line).append("\n");
                        }
                        return stringBuilder.toString();
                    } finally {
                        reader.close();
                        conn.disconnect();
                    }
                }
                Log.w("RemoteExtractor", "fetchUrlWithReferer: Unexpected response code " + responseCode);
                conn.disconnect();
            } catch (Exception e) {
                Log.e("RemoteExtractor", "Fetch with referer error: " + e.getMessage(), e);
            }
            // Reached after a non-200 status or an exception, so any outcome that is neither
            // success nor redirect stops the loop and returns null.
            break;
        }
        return null;
    }

    /**
     * Reads a file from the scripts subdirectory of the app cache, the same place cacheScript
     * writes. Lines are rejoined with "\n", so the text always ends in a newline. A missing or
     * unreadable file gives null.
     */
    public final String readCachedScript(String filename) {
        try {
            File cacheFile = new File(appContext.getCacheDir(), "scripts/" + filename);
            if (cacheFile.exists()) {
                FileInputStream fis = new FileInputStream(cacheFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                while (true) {
                    String line = reader.readLine();
                    if (line != null) {
                        sb.append(line).append("\n");
                    } else {
                        reader.close();
                        return sb.toString();
                    }
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the scripts directory when needed and overwrites any earlier file of the same name.
     * Bytes use the platform default charset, which is UTF-8 on Android and matches the reader
     * used when loading. Failures are only logged.
     */
    public final void cacheScript(String filename, String script) {
        try {
            File dir = new File(appContext.getCacheDir(), "scripts");
            dir.mkdirs();
            File file = new File(dir, filename);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(script.getBytes());
            fos.close();
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Failed to cache script: "), "RemoteExtractor");
        }
    }

    /**
     * Writes the file that the constructor loads on the next start. The in-memory config is not
     * changed by this call.
     */
    public final void cacheConfig(String json) {
        try {
            File file = new File(appContext.getCacheDir(), "extractor_config.json");
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(json.getBytes());
            fos.close();
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Failed to cache config: "), "RemoteExtractor");
        }
    }

    /**
     * Does all its work on the caller's thread, including the blocking HEAD requests in
     * fetchFileSizes, so it must run off the main thread. Only the notifications go to the main
     * thread. An ErrorNotifier task built with 4 is posted before anything else, then either
     * LinksReadyNotifier with the links or ExtractionErrorNotifier with the exception.
     */
    public final void processWatchingPage(String html, String referer, String cookies, ExtractorConfig site, BrowserAdCallback callback) {
        ErrorNotifier startTask = new ErrorNotifier(this, callback, 4);
        Handler handler = this.mainHandler;
        handler.post(startTask);
        try {
            String encodedPrefix = site.encodedPattern;
            String content;
            // Decoding is attempted only when the raw page contains the site's encoded prefix.
            if (encodedPrefix != null && !encodedPrefix.isEmpty() && html.contains(encodedPrefix)) {
                Log.d("RemoteExtractor", "ShortenerDecode: Found encoded content, decoding...");
                content = decodeEncodedContent(html, site);
                // Decoded text is used only when it is longer than 100 characters. For example, an
                // 80-character result falls back to the raw html.
                if (content != null && content.length() > 100) {
                    Log.d("RemoteExtractor", "ShortenerDecode: Decoded HTML length: " + content.length());
                } else {
                    content = html;
                }
            } else {
                content = html;
            }
            ArrayList<ExtractedLink> links = extractLinks(content, referer, cookies, site);
            // When the decoded content gives no links, the raw page is scanned again. When content
            // was already the raw page, this repeats the same scan with the same result.
            if (links.isEmpty()) {
                links = extractLinks(html, referer, cookies, site);
            }
            if (!links.isEmpty()) {
                // Sizes are written into the link objects before they are handed to the callback.
                fetchFileSizes(links);
            }
            handler.post(new LinksReadyNotifier(this, links, callback, 1));
        } catch (Exception e) {
            Log.e("RemoteExtractor", "Watching page error: " + e.getMessage());
            handler.post(new ExtractionErrorNotifier(this, callback, e, 1));
        }
    }

    /**
     * Splits the text on ".", pads each piece to a multiple of four characters with "=",
     * Base64-decodes it, keeps only its digits, subtracts the offset and appends that number as a
     * character. For example, a piece decoding to text "175" with offset 100 gives 75, which is
     * 'K'. Empty pieces from consecutive dots are skipped, and an empty input returns "".
     */
    public static String decodeBase64Subtract(int subtractValue, String encoded) {
        if (encoded.isEmpty()) {
            return "";
        }
        String[] numbers = encoded.split("\\.");
        StringBuilder result = new StringBuilder();
        for (String numStr : numbers) {
            if (numStr != null && !numStr.isEmpty()) {
                try {
                    // Padding example: a 6-character piece gets "==" to reach 8. A 5-character
                    // piece gets "===", which Base64 rejects, so that piece is skipped by the
                    // catch below.
                    while (numStr.length() % 4 != 0) {
                        numStr = numStr + "=";
                    }
                    byte[] decodedBytes = Base64.decode(numStr, 0);
                    String decodedStr = new String(decodedBytes, "UTF-8");
                    String digitsOnly = decodedStr.replaceAll("[^0-9]", "");
                    if (!digitsOnly.isEmpty()) {
                        try {
                            // A digit string too long for a long throws NumberFormatException, and
                            // only that piece is skipped.
                            long num = Long.parseLong(digitsOnly) - subtractValue;
                            // Values from 0 to 65535 become one char. Values from 65536 to 1114111
                            // go through appendCodePoint and become a surrogate pair. Negative and
                            // larger values are dropped without a log entry.
                            if (num >= 0 && num <= 65535) {
                                result.append((char) num);
                            } else if (num > 65535 && num <= 1114111) {
                                result.appendCodePoint((int) num);
                            }
                        } catch (NumberFormatException e) {
                            Log.w("RemoteExtractor", "decodeBase64Subtract: number too large: " + truncateForLog(20, digitsOnly));
                        }
                    }
                } catch (IllegalArgumentException e2) {
                    Log.w("RemoteExtractor", "decodeBase64Subtract: invalid base64 part");
                } catch (Exception e3) {
                }
            }
        }
        return result.toString();
    }
}
