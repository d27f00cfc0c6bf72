/*
 * Checks candidate video URLs over the network and records the ones that look downloadable. The
 * network branch sends a HEAD request with the candidate's headers, Referer and Cookie. It judges
 * the reply by status, Content-Disposition, Content-Type and length, and adds an accepted URL to
 * activeLoadList only once. It then posts a kind-0 instance to the UI thread, which updates or
 * adds the matching DetectedMedia in history.
 */
package app.browser.ui;

import android.util.Log;

import com.obdefen.manager.browser.BrowserActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public final class VideoUrlValidator implements Runnable {

    /** 0: add the validated video to the list on the UI thread; otherwise: check the URL with a HEAD request. */
    public final int kind;

    public final BrowserActivity activity;

    public final DownloadInfo candidate;

    public VideoUrlValidator(BrowserActivity browserActivity, DownloadInfo downloadInfo, int i) {
        this.kind = i;
        this.activity = browserActivity;
        this.candidate = downloadInfo;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                BrowserActivity activity = this.activity;
                DownloadInfo downloadInfo = this.candidate;
                // History entries are matched by URL. A match has its quality set from the
                // candidate's referer and its source from its cookie, and the badge is not
                // refreshed.
                Iterator<DetectedMedia> it = activity.history.iterator();
                while (it.hasNext()) {
                    DetectedMedia next = it.next();
                    if (next.url.equals(downloadInfo.url)) {
                        next.quality = downloadInfo.referer;
                        next.source = downloadInfo.cookie;
                        return;
                    }
                }
                // New entries take the referer and cookie in the same positions, and the badge
                // then shows the new history size.
                DetectedMedia detectedMedia = new DetectedMedia(downloadInfo.url, "video", downloadInfo.referer, downloadInfo.cookie);
                activity.history.add(detectedMedia);
                activity.updateBadge(activity.history.size());
                return;
            default:
                BrowserActivity browser = this.activity;
                DownloadInfo info = this.candidate;
                BrowserActivity browserActivity = BrowserActivity.instance;
                boolean downloadable = false;
                HttpURLConnection httpURLConnection = null;
                try {
                    URL url = new URL(info.url);
                    String cookie = info.cookie;
                    String referer = info.referer;
                    httpURLConnection = (HttpURLConnection) url.openConnection();
                    // HEAD asks only for headers, so the check downloads no body.
                    httpURLConnection.setRequestMethod("HEAD");
                    httpURLConnection.setConnectTimeout(5000);
                    httpURLConnection.setReadTimeout(5000);
                    httpURLConnection.setInstanceFollowRedirects(true);
                    // A null header map throws here; the catch below handles it and the URL stays
                    // rejected.
                    Iterator<Map.Entry<String, String>> it2 = info.headers.entrySet().iterator();
                    while (it2.hasNext()) {
                        Map.Entry<String, String> next2 = it2.next();
                        httpURLConnection.setRequestProperty(next2.getKey(), next2.getValue());
                    }
                    // Referer and Cookie are set after the header map, so they replace any entries
                    // of the same name from it.
                    if (referer != null && !referer.isEmpty()) {
                        httpURLConnection.setRequestProperty("Referer", referer);
                    }
                    if (cookie != null && !cookie.isEmpty()) {
                        httpURLConnection.setRequestProperty("Cookie", cookie);
                    }
                    int responseCode = httpURLConnection.getResponseCode();
                    String contentType = httpURLConnection.getContentType();
                    String headerField = httpURLConnection.getHeaderField("Content-Disposition");
                    String headerField2 = httpURLConnection.getHeaderField("Content-Length");
                    long parseLong;
                    // A malformed Content-Length becomes -1. A missing one falls back to
                    // getContentLength, which also gives -1 when the length is unknown.
                    if (headerField2 != null) {
                        try {
                            parseLong = Long.parseLong(headerField2);
                        } catch (NumberFormatException nfe) {
                            parseLong = -1L;
                        }
                    } else {
                        parseLong = httpURLConnection.getContentLength();
                    }
                    httpURLConnection.disconnect();
                    Log.d("BrowserActivity", "Validate video: " + info.url);
                    Log.d("BrowserActivity", "  Response: " + responseCode + ", Type: " + contentType + ", Length: " + parseLong);
                    // Redirects have already been followed, so only a final 200 or 206 can pass.
                    if (responseCode == 200 || responseCode == 206) {
                        // An attachment disposition is accepted whatever the Content-Type says.
                        if (headerField != null && headerField.toLowerCase().contains("attachment")) {
                            downloadable = true;
                        } else {
                            String lowerCase = contentType != null ? contentType.toLowerCase() : null;
                            // Video, generic binary and HLS or DASH manifest types are accepted,
                            // and text or HTML types are rejected. A missing or other type is
                            // judged by size: 102401 bytes passes, but exactly 102400 or an
                            // unknown -1 does not.
                            if (lowerCase != null && (lowerCase.startsWith("video/") || lowerCase.contains("octet-stream") || lowerCase.contains("mp4") || lowerCase.contains("webm") || lowerCase.contains("mpeg") || lowerCase.contains("x-flv") || lowerCase.contains("x-matroska") || lowerCase.contains("mpegurl") || lowerCase.contains("dash+xml"))) {
                                downloadable = true;
                            } else if (lowerCase == null || (!lowerCase.startsWith("text/") && !lowerCase.contains("html"))) {
                                // Unknown type: accept only responses larger than 100 KB
                                downloadable = parseLong > 102400;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or a timeout, leaves downloadable
                    // false.
                    app.log.AppLog.logError(e, new StringBuilder("Error validating video URL: "), "BrowserActivity");
                    if (httpURLConnection != null) {
                        httpURLConnection.disconnect();
                    }
                }
                if (downloadable) {
                    // The duplicate check and the add happen under the list's lock, so two
                    // validators for the same URL store it once. Only the one that stored it posts
                    // to the UI thread.
                    synchronized (browser.activeLoadList) {
                        ArrayList<DownloadInfo> arrayList = browser.activeLoadList;
                        int size = arrayList.size();
                        for (int i = 0; i < size; i++) {
                            if (arrayList.get(i).url.equals(info.url)) {
                                return;
                            }
                        }
                        browser.activeLoadList.add(info);
                        Log.d("BrowserActivity", "Video validated and stored: " + info.url);
                        browser.runOnUiThread(new VideoUrlValidator(browser, info, 0));
                        return;
                    }
                }
                // Both rejected URLs and failures reach this line; duplicates return earlier
                // without logging.
                Log.d("BrowserActivity", "Video URL not downloadable, skipping: ".concat(info.url));
                return;
        }
    }
}
