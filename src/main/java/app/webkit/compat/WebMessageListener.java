/*
 * Callback for messages posted to a WebView. Implementations receive the WebView, the payload, a
 * Uri, a boolean and a JavaScriptReplyProxy for answering.
 */
package app.webkit.compat;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;

public interface WebMessageListener {
    public abstract void onPostMessage(WebView webView,
                                       WebMessagePayload payload,
                                       Uri host,
                                       boolean isDisabled,
                                       JavaScriptReplyProxy replyPort);
}
