/*
 * Turns a WebView download into a request for the download editor. It collects the cookies for the
 * URL and the page URL as referrer, pulls a file name from Content-Disposition, unescapes HTML
 * entities in the URL, builds an alternative name from the current tab's title, and hands the
 * intent to AppUtils.startIntentThread. URLs using the app's own schemes are opened with
 * ACTION_VIEW instead and never reach the editor.
 */
package app.browser.ui;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import app.util.AppUtils;
import com.obdefen.manager.browser.BrowserActivity;
import com.obdefen.manager.dialog.DownloadEditor;
import androidx.core.text.HtmlCompat;

/**
 * DownloadListener — opens the download editor when a WebView download starts.
 */
public final class DownloadStartListener implements DownloadListener {

  public final BrowserActivity activity;
  public final WebView webView;

  public DownloadStartListener(BrowserActivity activity, WebView webView) {
    this.activity = activity;
    this.webView = webView;
  }

  @Override
  public void onDownloadStart(String url, String userAgent, String contentDisposition,
                              String mimetype, long contentLength) {
    Log.d("BrowserActivity", "DownloadListener triggered: " + url);
    Log.d("BrowserActivity", "  mimetype: " + mimetype + ", contentLength: " + contentLength);
    Log.d("BrowserActivity", "  contentDisposition: " + contentDisposition);
    
    String cookies = null;
    try {
      // A failed cookie lookup is printed and the download continues without cookies.
      cookies = CookieManager.getInstance().getCookie(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String referrer = webView.getUrl();
    
    // Extract filename from Content-Disposition header
    String filename = null;
    if (contentDisposition != null && !contentDisposition.isEmpty()) {
      // The first match wins; attachment; filename="My File.mp4" yields group 1 "My File.mp4",
      // becoming My_File.mp4, while filename*=UTF-8''a%20b.zip yields group 2 "a%20b.zip", decoded
      // to "a b.zip" and then a_b.zip.
      java.util.regex.Pattern p =
          java.util.regex.Pattern.compile("filename[*]?=(?:UTF-8'')?(?:\"([^\"]*)\"|'?([^'\"\\s;]+)'?)", java.util.regex.Pattern.CASE_INSENSITIVE);
      java.util.regex.Matcher m = p.matcher(contentDisposition);
      if (m.find()) {
        filename = m.group(1) != null ? m.group(1) : m.group(2);
        try {
          // If decoding throws, the raw match is kept without the underscore replacement.
          filename = java.net.URLDecoder.decode(filename, "UTF-8");
          filename = filename.replace("+", "_").replace(" ", "_");
        } catch (Exception e) { }
      }
    }
    
    // An empty URL stops here, after parsing, so no intent is started.
    if (url == null || url.isEmpty()) return;
    
    Log.d("BrowserActivity", "handleDownloadFromWebView:");
    Log.d("BrowserActivity", "  url: " + url);
    Log.d("BrowserActivity", "  filename: " + filename);
    Log.d("BrowserActivity", "  referer: " + referrer);
    Log.d("BrowserActivity", "  cookies: " + (cookies != null ? "[" + cookies.length() + " chars]" : "null"));
    // The user agent is cut to its first 50 characters in the log.
    Log.d("BrowserActivity", "  userAgent: " + (userAgent != null ? userAgent.substring(0, Math.min(50, userAgent.length())) + "..." : "null"));
    Log.d("BrowserActivity", "  mimetype: " + mimetype);
    Log.d("BrowserActivity", "  contentLength: " + contentLength);
    
    String finalUrl = url;
    try {
      // fromHtml turns entities such as &amp; back into &; on failure the raw URL is used.
      finalUrl = HtmlCompat.fromHtml(url, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Handle app's own scheme — don't send back to downloader
    if (finalUrl.startsWith("tmdownloader://") || finalUrl.startsWith("tdm://")) {
      try {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
      } catch (Exception e) {
        android.widget.Toast.makeText(activity, "Cannot handle this link", android.widget.Toast.LENGTH_SHORT).show();
      }
      return;
    }

    Intent i = new Intent(AppUtils.appContext, DownloadEditor.class);
    i.setAction(Intent.ACTION_VIEW);
    i.putExtra(Intent.EXTRA_TEXT, finalUrl);
    
    // Send filename if extracted
    if (filename != null && !filename.isEmpty()) {
      i.putExtra("com.android.extra.filename", filename);
    }
    
    // Prefer WebView page title as altFilename:
    // mimetype-resolved file type + sanitized page title.
    Tab currentTab = (Tab) activity.tabManager.c;
    if (currentTab != null && currentTab.webView != null) {
      String pageTitle = currentTab.webView.getTitle();
      if (pageTitle != null && !pageTitle.isEmpty()) {
        // Resolve extension: Content-Disposition > download URL > mimetype
        String ext = "";
        if (filename != null && filename.contains(".")) {
          ext = filename.substring(filename.lastIndexOf("."));
        } else {
          String checkPath = finalUrl.split("\\?")[0];
          // Only the last path segment can carry the file extension
          checkPath = checkPath.substring(checkPath.lastIndexOf('/') + 1);
          if (checkPath.contains(".")) {
            ext = checkPath.substring(checkPath.lastIndexOf("."));
          }
        }
        if (ext.isEmpty() && mimetype != null) {
          // Order matters: application/vnd.android.package-archive has no earlier match and ends
          // up as .apk through "android".
          if (mimetype.contains("mp4")) ext = ".mp4";
          else if (mimetype.contains("webm")) ext = ".webm";
          else if (mimetype.contains("mkv")) ext = ".mkv";
          else if (mimetype.contains("apk") || mimetype.contains("android")) ext = ".apk";
          else if (mimetype.contains("zip")) ext = ".zip";
          else if (mimetype.contains("pdf")) ext = ".pdf";
        }
        // Sanitize title for use as filename
        String cleanTitle = pageTitle.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        String altName = cleanTitle;
        // The suffix test ignores case so a title like "clip.MP4" with .mp4 is not given a second
        // extension.
        if (!ext.isEmpty() && !cleanTitle.toLowerCase().endsWith(ext.toLowerCase())) {
          altName = cleanTitle + ext;
        }
        i.putExtra("com.android.extra.altfilename", altName);
      }
    }
    
    // Send metadata from WebView
    if (referrer != null && !referrer.isEmpty()) i.putExtra("BackUP", referrer);
    if (cookies != null && !cookies.isEmpty()) i.putExtra("Cookies", cookies);
    if (userAgent != null && !userAgent.isEmpty()) i.putExtra("UserAgent", userAgent);
    AppUtils.startIntentThread(i);
  }
}
