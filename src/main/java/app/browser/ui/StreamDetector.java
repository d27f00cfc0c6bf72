/*
 * Sorts request and script URLs into streams, videos, audio or downloadable files, and records
 * each new URL once in detectedStreams. registerStream rejects tracking and ad URLs, images and
 * segment or key files. It then takes the extension from the last path segment and matches it
 * against four static extension sets, with a fallback for manifest suffixes and /hls/ paths. Each
 * new entry is logged. When a listener is set and the source is not network, a DetectedUrlTask is
 * also started on a new thread.
 */
package app.browser.ui;

import android.util.Log;

import com.obdefen.manager.browser.BrowserActivity;

import app.log.AppLog;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Detects media and file URLs from intercepted requests and scripts.
 */
public final class StreamDetector {

    /** extensions for direct video files */
    public static final java.util.HashSet videoExtensions;
    /** extensions for audio files */
    public static final java.util.HashSet audioExtensions;
    /** extensions for general files */
    public static final java.util.HashSet fileExtensions;

    /** extensions for streaming manifests */
    public static final java.util.HashSet streamExtensions;

    /**
     * Keyed by URL; putIfAbsent in registerStream makes the first registration win when threads
     * race.
     */
    public final ConcurrentHashMap detectedStreams;
    /**
     * A concurrent set of keyHash values added by recordScriptUrl.
     */
    public final Set seenKeys;

    /**
     * The fallback Referer for detections whose headers carry none. It starts empty.
     */
    public String referer ;
    /**
     * When null, detections are still stored and logged, but no follow-up task starts.
     */
    public BrowserCallbacks listener;

    static {
        // registerStream checks these sets in the order stream, video, audio, file; no extension
        // appears in more than one.
        HashSet videoSet = new HashSet();
        videoExtensions = videoSet;
        videoSet.add("mp4");
        videoExtensions.add("mkv");
        videoExtensions.add("avi");
        videoExtensions.add("webm");
        videoExtensions.add("mov");
        videoExtensions.add("flv");
        videoExtensions.add("wmv");
        videoExtensions.add("m4v");
        videoExtensions.add("3gp");
        HashSet streamSet = new HashSet();
        streamExtensions = streamSet;
        streamSet.add("m3u8");
        streamExtensions.add("mpd");
        HashSet audioSet = new HashSet();
        audioExtensions = audioSet;
        audioSet.add("mp3");
        audioExtensions.add("m4a");
        audioExtensions.add("wav");
        audioExtensions.add("flac");
        audioExtensions.add("ogg");
        audioExtensions.add("aac");
        audioExtensions.add("wma");
        HashSet fileSet = new HashSet();
        fileExtensions = fileSet;
        fileSet.add("apk");
        fileExtensions.add("apks");
        fileExtensions.add("xapk");
        fileExtensions.add("zip");
        fileExtensions.add("rar");
        fileExtensions.add("7z");
        fileExtensions.add("tar");
        fileExtensions.add("gz");
        fileExtensions.add("pdf");
        fileExtensions.add("doc");
        fileExtensions.add("docx");
        fileExtensions.add("xls");
        fileExtensions.add("xlsx");
        fileExtensions.add("exe");
        fileExtensions.add("msi");
        fileExtensions.add("dmg");
    }

    public StreamDetector() {
        this.detectedStreams = new ConcurrentHashMap();
        this.seenKeys = ConcurrentHashMap.newKeySet();
        this.referer = "";
    }

    /**
     * Null parts become empty strings, and the parts are joined with '|' before hashing. For
     * example, ("a", null, "c") hashes "a||c". Only the 32-bit hash is kept, so different inputs
     * can share a key.
     */
    public static int keyHash(String str, String str2, String str3) {
        StringBuilder sb = new StringBuilder();
        sb.append(str != null ? str : "");
        sb.append("|");
        sb.append(str2 != null ? str2 : "");
        sb.append("|");
        sb.append(str3 != null ? str3 : "");
        return sb.toString().hashCode();
    }

    public final void recordScriptUrl(String str, String str2, String str3) {
        // Empty, blob: and data: URLs are neither keyed nor registered.
        if (str.isEmpty() || str.startsWith("blob:") || str.startsWith("data:")) {
            return;
        }
        if (str2 == null) {
            str2 = this.referer;
        }
        // The key puts the referer first, then the URL, then the third argument.
        this.seenKeys.add(keyHash(str2, str, str3));
        // Script URLs are registered without headers, under the source tag js.
        registerStream(str, null, "js");
    }

    public final boolean registerStream(String str, Map<String, String> map, String str3) {
        String str4;
        String str5;
        // A URL that is already recorded returns false early; the putIfAbsent below settles any
        // race.
        if (str == null || str.isEmpty() || this.detectedStreams.containsKey(str)) {
            return false;
        }
        String lowerCase = str.toLowerCase();
        // These substrings are tested against the whole lowercased URL, query included. For
        // example, a path containing /log.txt is rejected.
        if (lowerCase.contains("/ping.") || lowerCase.contains("/pixel.") || lowerCase.contains("/track.") || lowerCase.contains("/beacon.") || lowerCase.contains("/analytics") || lowerCase.contains("/stat.") || lowerCase.contains("/log.") || lowerCase.contains("jwpltx.com") || lowerCase.contains("googlesyndication") || lowerCase.contains("googleads") || lowerCase.contains("doubleclick") || lowerCase.contains("facebook.com/tr") || lowerCase.contains("google-analytics")) {
            return false;
        }
        // Image suffixes are tested before the query, so image.png?x=1 is rejected.
        String lowerCase2 = str.split("\\?")[0].toLowerCase();
        if (lowerCase2.endsWith(".gif") || lowerCase2.endsWith(".png") || lowerCase2.endsWith(".jpg")) {
            return false;
        }
        try {
            String strSplit = str.split("\\?")[0].split("#")[0];
            int iLastIndexOf = strSplit.lastIndexOf(47);
            if (iLastIndexOf >= 0) {
                strSplit = strSplit.substring(iLastIndexOf + 1);
            }
            int iLastIndexOf2 = strSplit.lastIndexOf(46);
            str4 = (iLastIndexOf2 < 0 || iLastIndexOf2 >= strSplit.length() + (-1)) ? null : strSplit.substring(iLastIndexOf2 + 1).toLowerCase();
        } catch (Exception e) {
            app.log.AppLog.logError(e, new StringBuilder("Error extracting extension: "), "NetworkInterceptor");
            str4 = null;
        }
        if (str4 != null) {
            String lowerCase3 = str4.toLowerCase();
            // Media segments, keys and image types are rejected by extension, even when the path
            // test above let them through.
            if ("ts".equals(lowerCase3) || "m4s".equals(lowerCase3) || "key".equals(lowerCase3) || "gif".equals(lowerCase3) || "png".equals(lowerCase3) || "jpg".equals(lowerCase3) || "jpeg".equals(lowerCase3) || "webp".equals(lowerCase3) || "svg".equals(lowerCase3) || "ico".equals(lowerCase3)) {
                return false;
            }
        }
        // An extension found in none of the four sets leaves the type null, which sends the URL to
        // the suffix fallback below.
        String strQ = str4 != null ? streamExtensions.contains(str4.toLowerCase()) ? "stream" : videoExtensions.contains(str4.toLowerCase()) ? "video" : audioExtensions.contains(str4.toLowerCase()) ? "audio" : fileExtensions.contains(str4.toLowerCase()) ? "file" : null : null;
        if (strQ == null) {
            String lowerCase4 = str.split("\\?")[0].toLowerCase();
            if (lowerCase4.endsWith(".m3u8")) {
                strQ = "stream";
                str4 = "m3u8";
            } else if (lowerCase4.endsWith(".mpd")) {
                strQ = "stream";
                str4 = "mpd";
            } else {
                // An unclassified URL is kept only when its path contains "/hls/" and its last
                // path segment has no extension. It is then treated as an m3u8 stream.
                if (!lowerCase4.contains("/hls/") || str4 != null) {
                    return false;
                }
                strQ = "stream";
                str4 = "m3u8";
            }
        }
        // A Referer entry in the supplied headers wins over the detector's referer.
        String str6 = (map == null || !map.containsKey("Referer")) ? this.referer : map.get("Referer");
        DetectedUrl detectedUrl = new DetectedUrl();
        detectedUrl.url = str;
        detectedUrl.referer = str6;
        detectedUrl.mediaType = strQ;
        detectedUrl.extension = str4;
        System.currentTimeMillis();
        detectedUrl.headers = map;
        // Only the caller whose putIfAbsent succeeds goes on; a concurrent caller for the same URL
        // gets false and logs nothing.
        if (this.detectedStreams.putIfAbsent(str, detectedUrl) != null) {
            return false;
        }
        StringBuilder sb = new StringBuilder("Detected [");
        sb.append(str3);
        sb.append("] ");
        sb.append(strQ);
        sb.append(": ");
        // The log shows at most the first 80 characters of the URL.
        sb.append(str.substring(0, Math.min(80, str.length())));
        AppLog.appendAndLog(sb, "...", "NetworkInterceptor");
        BrowserCallbacks browserCallbacks = this.listener;
        if (browserCallbacks != null) {
            BrowserActivity browserActivity = browserCallbacks.activity;
            BrowserActivity browserActivity2 = BrowserActivity.instance;
            Log.d("BrowserActivity", android.support.v4.media.e_2.n("NetworkInterceptor detected: ", str, " (source: ", str3, ")"));
            // Network-sourced detections are only logged. Other sources start a kind-1
            // DetectedUrlTask with the listener's activity.
            if (!"network".equals(str3)) {
                new Thread(new DetectedUrlTask(browserActivity, detectedUrl, 1)).start();
            }
        }
        return true;
    }
}
