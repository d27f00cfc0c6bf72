/*
 * Handles long presses on WebView content: it reads the hit-test result, sorts it into a link URL,
 * a link title and an image URL, and when a link or image is found runs a page script that looks
 * up the link text and image alt text, passing the JSON result to a PageContextCallback in mode 2.
 * Returning true consumes the long press; false leaves it to the WebView's default handling.
 */
package app.browser.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;

import com.obdefen.manager.browser.BrowserActivity;
import extractor.PageContextCallback;

public final class LinkLongClickListener implements View.OnLongClickListener {

  public final BrowserActivity activity;
  public final WebView webView;
  public final Tab tab;

  public LinkLongClickListener(BrowserActivity activity, WebView webView, Tab tab) {
    this.activity = activity;
    this.webView = webView;
    this.tab = tab;
  }

  @Override
  public boolean onLongClick(View v) {
    WebView.HitTestResult result = webView.getHitTestResult();
    if (result != null) {
      int type = result.getType();
      String extra = result.getExtra();
      // Unknown targets and editable fields are left to the default handling
      if (type != WebView.HitTestResult.UNKNOWN_TYPE &&
          type != WebView.HitTestResult.EDIT_TEXT_TYPE) {
        
        String linkUrl;
        String linkTitle;
        String imageUrl;
        
        // For phone, map and email targets the raw number or address is treated as the link URL.
        if (type == WebView.HitTestResult.PHONE_TYPE ||
            type == WebView.HitTestResult.GEO_TYPE ||
            type == WebView.HitTestResult.EMAIL_TYPE) {
          linkUrl = extra;
          linkTitle = null;
          imageUrl = null;
        } else if (type == WebView.HitTestResult.IMAGE_TYPE) {
          linkUrl = null;
          linkTitle = null;
          imageUrl = extra;
        } else if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
          // For a plain link the extra is the href; no title is available.
          linkUrl = extra;
          linkTitle = null;
          imageUrl = null;
        } else if (type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
          // Ask the WebView for the href and title of the link around the image
          Handler mHandler = new Handler(Looper.getMainLooper());
          // requestFocusNodeHref fills the message's data with the "url" and "title" of the
          // focused link around the image.
          Message msg = mHandler.obtainMessage();
          webView.requestFocusNodeHref(msg);
          imageUrl = extra;
          if (msg.getData() != null) {
            linkUrl = msg.getData().getString("url");
            linkTitle = msg.getData().getString("title");
          } else {
            linkTitle = null;
            linkUrl = null;
          }
        } else {
          // Any other hit type is not handled here.
          return false;
        }
        
        // The script checks the elements under the last touch point kept in window._lastTouchX and
        // _lastTouchY (0,0 if unset), takes the enclosing anchor's text cut to 200 characters and
        // an image's alt or title, then falls back to querying by exact href or src; quotes in
        // each URL are escaped so it fits in a JS string and an attribute selector.
        if (linkUrl != null || imageUrl != null) {
          // Extract link/image text via JavaScript
          webView.evaluateJavascript(
            "(function() {" +
            "var result = {linkText: '', imageAlt: ''};" +
            "try {" +
            "var elements = document.elementsFromPoint(window._lastTouchX || 0, window._lastTouchY || 0);" +
            "for (var i = 0; i < elements.length; i++) {" +
            "  var el = elements[i];" +
            "  if (el.tagName === 'A' || el.closest('a')) {" +
            "    var link = el.tagName === 'A' ? el : el.closest('a');" +
            "    result.linkText = link.textContent ? link.textContent.trim().substring(0, 200) : '';" +
            "  }" +
            "  if (el.tagName === 'IMG') {" +
            "    result.imageAlt = el.alt || el.title || '';" +
            "  }" +
            "}" +
            // Fallback: try to find link text from link URL
            "if (!result.linkText && '" + (linkUrl != null ? linkUrl.replace("'", "\\'") : "") + "') {" +
            "  var links = document.querySelectorAll('a[href=\"" + (linkUrl != null ? linkUrl.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") : "") + "\"]');" +
            "  if (links.length > 0) {" +
            "    result.linkText = links[0].textContent ? links[0].textContent.trim().substring(0, 200) : '';" +
            "  }" +
            "}" +
            // Fallback: try to find image alt from image URL
            "if (!result.imageAlt && '" + (imageUrl != null ? imageUrl.replace("'", "\\'") : "") + "') {" +
            "  var imgs = document.querySelectorAll('img[src=\"" + (imageUrl != null ? imageUrl.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"") : "") + "\"]');" +
            "  if (imgs.length > 0) {" +
            "    result.imageAlt = imgs[0].alt || imgs[0].title || '';" +
            "  }" +
            "}" +
            "} catch(e) {}" +
            "return JSON.stringify(result);" +
            "})();",
            new PageContextCallback(activity, linkTitle, linkUrl, imageUrl, tab, 2)
          );
          // The result arrives later in the callback; true is returned right away so the long
          // press is consumed.
          return true;
        }
      }
    }
    // Reached for a null hit test, unknown or editable targets, or when neither a link nor an
    // image URL was found.
    return false;
  }
}
