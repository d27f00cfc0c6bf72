package app.browser.ui;

import android.util.Log;

import com.obdefen.manager.browser.BrowserActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Follow-up of a URL detected in a page. Mode 1 runs on its own thread and asks the server for the
 * size with a HEAD request (sending the page's headers and Referer), then posts mode 0, which adds
 * the item to the activity's detected list and updates the badge.
 */
public final class DetectedUrlTask implements Runnable {
    public final int mode;
    public final BrowserActivity activity;
    public final DetectedUrl detected;

    public DetectedUrlTask(BrowserActivity activity, DetectedUrl detected, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.detected = detected;
    }

    @Override
    public final void run() {
        BrowserActivity act = this.activity;
        DetectedUrl item = this.detected;
        if (this.mode == 0) {
            if (!act.isActive()) return;
            for (Object entry : act.history) {
                if (item.url.equals(((DetectedMedia) entry).url)) return;
            }
            act.history.add(item.toUiItem());
            act.updateBadge(act.history.size());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setRequestMethod("HEAD");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(true);
            if (item.headers != null) {
                for (Map.Entry<String, String> header : item.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (item.referer != null && !item.referer.isEmpty()) {
                connection.setRequestProperty("Referer", item.referer);
            }
            int code = connection.getResponseCode();
            if (code == 200 || code == 206) {
                item.fileSize = connection.getContentLengthLong();
            }
        } catch (Exception e) {
            Log.d("NetworkInterceptor", "Size probe failed: " + item.url);
        } finally {
            if (connection != null) connection.disconnect();
        }
        act.runOnUiThread(new DetectedUrlTask(act, item, 0));
    }
}
