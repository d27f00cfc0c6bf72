/*
 * Passes the URL of each download the WebView starts, after AppUtils.extractUrl, to the download
 * editor. Other download details are ignored.
 */
package app.action2;

import android.webkit.DownloadListener;

import app.util.AppUtils;
import com.obdefen.manager.activity.WebActivity;

public final class DownloadStartListener implements DownloadListener {
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        WebActivity.openDownloadEditor(AppUtils.extractUrl(url));
    }
}
