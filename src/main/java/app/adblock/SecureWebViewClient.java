/*
 * Filters and routes everything a WebView loads. It blocks unwanted schemes, answers ad requests
 * with harmless bodies, sends app and download links to other screens and supplies HTTP auth
 * credentials. A page start or main-frame request records the current page through setCurrentPage.
 * The later checks in shouldInterceptRequest read that URL and the isAppPage flag to decide
 * whether ad blocking applies. Requests that AdBlocker marks as ads get a bundled asset script
 * from loadMockAdScript or, failing that, an empty body from blankResponse. Blocked loads call
 * notifyBlocked, which is throttled to three seconds, and isRepeatHost keeps the request filter
 * and link handler to one notice per host.
 */
package app.adblock;

import app.action.DelayedTask;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obdefen.manager.activity.WebActivity;
import com.obdefen.manager.browser.BrowserActivity;

import app.base.BaseActivity;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.browser.ui.BrowserAction;
import app.browser.ui.MediaUrlUtils;

import app.download2.SiteRule;
import app.download2.SiteRules;

import app.util.DownloadUtils;

import app.auth.AuthPrompt;

public class SecureWebViewClient extends WebViewClient {

    /**
     * Holds the application context rather than the activity, so the client does not keep a
     * finished activity alive; it is null when no activity was given, which turns off ad blocking,
     * asset scripts and the context fallback in notifyBlocked.
     */
    public final Context context;
    /**
     * Hosts, or whole URLs when no host can be parsed, that have already triggered a block notice.
     * WebView calls shouldInterceptRequest off the UI thread, so the set is synchronized and the
     * page fields below are volatile. This class only ever adds entries.
     */
    public final Set<String> seenHosts = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Time of the last shown block notice in milliseconds; starting at 0 lets the first notice
     * through.
     */
    public volatile long lastInterceptTime = 0;
    public volatile String currentPageUrl = null;
    public volatile boolean isAppPage = false;

    /**
     * A null activity is accepted and leaves context null instead of throwing.
     */
    public SecureWebViewClient(BaseActivity activity) {
        this.context = activity != null ? activity.getApplicationContext() : null;
    }

    public static boolean isUrlSafe(String url) {
        if (url == null) return false;
        try {
            String lower = url.toLowerCase();
            // Block intent:// URLs
            if (lower.startsWith("intent://")) return false;

            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();

            if ("file".equalsIgnoreCase(scheme)) {
                return lower.startsWith("file:///android_res/raw/home");
            }
            if (isExternalAppScheme(url)) return true;
            if (isInternalScheme(url)) return true;
            if (scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) return true;
            if (scheme != null && (scheme.equalsIgnoreCase("about") || scheme.equalsIgnoreCase("javascript"))) return true;
            if (scheme != null && scheme.equalsIgnoreCase("data")) return true;
            if (scheme != null && scheme.equalsIgnoreCase("blob")) return true;

            Log.d("SecureWVC", "isUrlSafe blocking unknown scheme: " + url);
            return false;
        } catch (Exception e) {
            // If parsing throws, plain http and https URLs are still let through, so one odd URL
            // cannot block ordinary web pages.
            if (url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://")) return true;
            Log.e("SecureWVC", "Error checking URL safety: " + url, e);
            return false;
        }
    }

    /**
     * Case-insensitive prefix match on the app's own link schemes. isUrlSafe treats these as safe,
     * and shouldOverrideUrlLoading gives two of them special handling.
     */
    public static boolean isInternalScheme(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("tdm://") ||
               lower.startsWith("tdmbrowser://") ||
               lower.startsWith("tdmstory://") ||
               lower.startsWith("tdmvideo://") ||
               lower.startsWith("urlvplayer://") ||
               lower.startsWith("urlplayer://") ||
               lower.startsWith("tmhelper://") ||
               lower.startsWith("tmdownloader://");
    }

    /**
     * Case-insensitive prefix match. "tel:" and "mailto:" have no "//", so "TEL:123" matches as
     * well.
     */
    public static boolean isExternalAppScheme(String url) {
        if (url == null) return false;
        String lower = url.toLowerCase();
        return lower.startsWith("tg://") ||
               lower.startsWith("telegram://") ||
               lower.startsWith("whatsapp://") ||
               lower.startsWith("market://") ||
               lower.startsWith("tel:") ||
               lower.startsWith("mailto:") ||
               lower.startsWith("viber://") ||
               lower.startsWith("fb://") ||
               lower.startsWith("twitter://") ||
               lower.startsWith("instagram://") ||
               lower.startsWith("youtube://") ||
               lower.startsWith("spotify://");
    }

    /**
     * Plain substring match anywhere in the URL, so a query parameter that contains one of these
     * domains also counts as a CDN. It is checked before AdBlocker.isAdUrl so that shared
     * libraries are never replaced.
     */
    public static boolean isCdnUrl(String url) {
        String lower = url.toLowerCase();
        return lower.contains("fonts.googleapis.com") ||
               lower.contains("fonts.gstatic.com") ||
               lower.contains("ajax.googleapis.com") ||
               lower.contains("cdnjs.cloudflare.com") ||
               lower.contains("cdn.jsdelivr.net") ||
               lower.contains("unpkg.com") ||
               lower.contains("stackpath.bootstrapcdn.com") ||
               lower.contains("maxcdn.bootstrapcdn.com") ||
               lower.contains("code.jquery.com") ||
               lower.contains("ajax.aspnetcdn.com") ||
               lower.contains("use.fontawesome.com") ||
               lower.contains("kit.fontawesome.com");
    }

    /**
     * Picks a content type from substrings of the URL, so a matching resource type still gets a
     * body it can parse. The ".js" test comes first, so "x.json" also gets a JavaScript comment
     * body. Unmatched or null URLs get an empty text/plain body.
     */
    public static WebResourceResponse blankResponse(String url) {
        String contentType = "text/plain";
        byte[] body = new byte[0];
        if (url != null) {
            String lower = url.toLowerCase();
            if (lower.contains(".js") || lower.contains("javascript")) {
                contentType = "application/javascript";
                body = "/* */".getBytes();
            } else if (lower.contains(".css")) {
                contentType = "text/css";
            } else if (lower.contains(".png") || lower.contains(".gif") || lower.contains(".jpg") || lower.contains(".jpeg") || lower.contains(".webp") || lower.contains(".svg")) {
                // Transparent 1x1 GIF
                contentType = "image/gif";
                body = new byte[]{
                    0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0x01, 0x00, 0x01, 0x00, (byte)0x80, 0x00, 0x00, 0x00, 0x00, 0x00, 
                    0x00, 0x00, 0x00, 0x21, (byte)0xf9, 0x04, 0x01, 0x00, 0x00, 0x00, 0x00, 0x2c, 0x00, 0x00, 0x00, 0x00, 
                    0x01, 0x00, 0x01, 0x00, 0x00, 0x02, 0x02, 0x44, 0x01, 0x00, 0x3b
                };
            }
        }
        
        WebResourceResponse res = new WebResourceResponse(contentType, "utf-8", new ByteArrayInputStream(body));
        // Status 200 with an open CORS header lets a page's script or fetch see the request
        // succeed rather than fail.
        res.setStatusCodeAndReasonPhrase(200, "OK");
        
        // Add CORS and Cache-Control headers
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", contentType);
        // A five-minute cache keeps repeated requests for the same blocked resource from reaching
        // this method again in that time.
        headers.put("Cache-Control", "max-age=300");
        headers.put("Access-Control-Allow-Origin", "*");
        res.setResponseHeaders(headers);
        
        return res;
    }

    /**
     * Matches the URL against three groups of ad-script patterns in order and uses the first
     * match, so a URL fitting two groups gets the earlier asset. It returns null when nothing
     * matches, when context is null or when the asset cannot be opened, and the caller then falls
     * back to blankResponse.
     */
    public final WebResourceResponse loadMockAdScript(String url) {
        if (context == null) return null;
        try {
            String urlLower = url.toLowerCase();
            String assetName = null;
            
            if (urlLower.contains("adsbygoogle.js") || urlLower.contains("adsbygoogle.min.js") || (urlLower.contains("googlesyndication.com") && urlLower.contains("/pagead/"))) {
                assetName = "scriptlets/googlesyndication_adsbygoogle.js";
            } else if (urlLower.contains("gpt.js") || urlLower.contains("pubads") || urlLower.contains("googletagservices.com") || urlLower.contains("doubleclick.net/tag/")) {
                assetName = "scriptlets/googletagservices_gpt.js";
            } else if (urlLower.contains("googletagmanager.com/gtm")) {
                assetName = "scriptlets/googletagmanager_gtm.js";
            }
            
            if (assetName != null) {
                // The stream is handed to WebView, which reads the asset as the response body.
                InputStream is = context.getAssets().open(assetName);
                if (is != null) {
                    WebResourceResponse response = new WebResourceResponse("application/javascript", "utf-8", is);
                    response.setStatusCodeAndReasonPhrase(200, "OK");
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/javascript");
                    headers.put("Cache-Control", "max-age=3600");
                    headers.put("Access-Control-Allow-Origin", "*");
                    response.setResponseHeaders(headers);
                    return response;
                }
            }
        } catch (Exception e) {
            Log.e("SecureWVC", "Error loading mock ad script", e);
        }
        return null;
    }

    /**
     * Substring test on the recorded page URL, so a page whose path or query merely contains a
     * listed fragment also counts. Matching pages are exempt from ad blocking.
     */
    public final boolean isWellKnownPage() {
        if (currentPageUrl == null) return false;
        String u = currentPageUrl.toLowerCase();
        return u.contains("google.") || u.contains(".google.com")
                || u.contains("youtube.com") || u.contains("youtu.be")
                || u.contains("facebook.com") || u.contains("fb.com")
                || u.contains("twitter.com") || u.contains("x.com")
                || u.contains("instagram.com")
                || u.contains("reddit.com")
                || u.contains("amazon.")
                || u.contains("bing.com")
                || u.contains("yahoo.com")
                || u.contains("linkedin.com")
                || u.contains("github.com")
                || u.contains("stackoverflow.com")
                || u.contains("wikipedia.org")
                || u.contains("whatsapp.com")
                || u.contains("tiktok.com")
                || u.contains("netflix.com") || u.contains("twitch.tv");
    }

    /**
     * Returns false and records the key the first time a host is seen, and true after that. For
     * example, two blocked URLs on the same host give false and then true. When URI parsing fails
     * or yields no host, the full URL string is used as the key instead.
     */
    public final boolean isRepeatHost(String url) {
        if (url == null) return false;
        String host = null;
        try {
            URI uri = new URI(url);
            host = uri.getHost();
        } catch (Exception ignored) {}
        if (host != null) {
            // contains followed by add is two separate locked calls, so two threads racing on a
            // new host can both get false.
            if (seenHosts.contains(host)) return true;
            seenHosts.add(host);
            return false;
        }

        if (seenHosts.contains(url)) return true;
        seenHosts.add(url);
        return false;
    }

    /**
     * Throttled: with a notice at t=1000, a call at t=2500 is dropped and one at t=4100 goes
     * through, since 3100 ≥ 3000. The browser activity is preferred as the target, and nothing is
     * shown if no live activity is found.
     */
    public final void notifyBlocked() {
        long now = System.currentTimeMillis();
        if (now - lastInterceptTime < 3000) return;
        lastInterceptTime = now;
        Activity activity = null;
        if (BrowserActivity.instance != null && !BrowserActivity.instance.isFinishing()) {
            activity = BrowserActivity.instance;
        } else if (context instanceof Activity) {
            activity = (Activity) context;
        }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;
        // The task is posted to the UI thread because this method can be reached from WebView's
        // background request thread.
        activity.runOnUiThread(new DelayedTask(activity, 11));
    }

    /**
     * Resets isAppPage on every call so a flag from the previous page does not carry over. A host
     * matches only by equality or a dot-prefixed suffix, so a host that merely ends with the same
     * letters without a dot is not an app page.
     */
    public final void setCurrentPage(String url) {
        this.currentPageUrl = url;
        this.isAppPage = false;
        if (url != null) {
            try {
                String host = Uri.parse(url).getHost();
                if (host != null) {
                    host = host.toLowerCase();
                    if (host.equals("appsite.example") || host.endsWith(".appsite.example")) {
                        this.isAppPage = true;
                    }
                }
            } catch (Exception ignored) {}
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Both branches flush cookies so the finished page's cookies are written to storage. Any
        // exception here is ignored, so page completion never fails.
        try {
            if (BrowserActivity.instance != null) {
                if (BrowserActivity.instance != null) BrowserActivity.instance.runOnUiThread(new com.vungle.ads.a_2(6));
                CookieManager.getInstance().flush();
            } else {
                WebActivity.showUrlBar();
                CookieManager.getInstance().flush();
            }
        } catch (Exception ignored) {}
    }

    @Override
    public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
        try {
            // The page is recorded before the safety check, so isWellKnownPage and the whitelist
            // test see the new URL even when it is blocked.
            setCurrentPage(url);
            if (!isUrlSafe(url)) {
                notifyBlocked();
                // Stops the load and skips the base call when the scheme is not allowed.
                if (view != null) view.stopLoading();
                return;
            }
            super.onPageStarted(view, url, favicon);
        } catch (Exception e) {
            Log.e("SecureWVC", "Error in onPageStarted", e);
        }
    }

    @Override
    public final void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (handler == null) return;
        try {
            // A matching SiteRule holds saved credentials and answers the request while they are
            // still usable; otherwise the dialog asks for them.
            SiteRule siteRule = SiteRules.findByName(host);
            if (siteRule != null && handler.useHttpAuthUsernamePassword()) {
                handler.proceed(siteRule.user, siteRule.token);
                return;
            }
            if (BrowserActivity.instance != null) {
                MediaUrlUtils.showAuthDialog(handler, host);
            } else {
                AuthPrompt.show(handler, host);
            }
        } catch (Exception e) {
            // Cancelling on failure keeps the auth request from staying unanswered.
            Log.e("SecureWVC", "Error in onReceivedHttpAuthRequest", e);
            handler.cancel();
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // Missing or unreadable URLs fall through to the base class, so WebView loads them
        // normally.
        if (request == null || request.getUrl() == null) return super.shouldInterceptRequest(view, request);
        String url;
        try { url = request.getUrl().toString(); } catch (Exception e) { return super.shouldInterceptRequest(view, request); }
        if (url == null || url.isEmpty()) return super.shouldInterceptRequest(view, request);

        try {

        if (request.isForMainFrame()) {
            // Only main-frame requests change the current page; subresources are judged against
            // the page that loaded them.
            setCurrentPage(url);
        }

        // App pages and trusted hosts, whether the page's or the request's own, skip all
        // filtering.
        if (isAppPage) return super.shouldInterceptRequest(view, request);
        if (currentPageUrl != null && DownloadUtils.isTrustedHost(currentPageUrl)) return super.shouldInterceptRequest(view, request);
        if (DownloadUtils.isTrustedHost(url)) return super.shouldInterceptRequest(view, request);

        // Ad blocking needs all six conditions. Whitelisted pages, well-known pages and CDN URLs
        // are exempted before the AdBlocker pattern test runs.
        if (context != null
                && AdBlocker.isBlockingEnabled(context)
                && !AdBlocker.isWhitelisted(context, currentPageUrl)
                && !isWellKnownPage()
                && !isCdnUrl(url)
                && AdBlocker.isAdUrl(url)) {
            
            WebResourceResponse mockResponse = loadMockAdScript(url);
            if (mockResponse != null) return mockResponse;
            
            return blankResponse(url);
        }

        // Subresources with a disallowed scheme get an empty text/plain body instead of loading.
        // The notice is sent only on a host's first block.
        if (!isUrlSafe(url)) {
            if (!isRepeatHost(url)) notifyBlocked();
            return blankResponse(null);
        }
        } catch (Exception e) {
            // On any error the request is not intercepted and goes to the base class.
            Log.e("SecureWVC", "Error in shouldInterceptRequest", e);
        }
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url != null && (url.startsWith("tmhelper://") || url.startsWith("tmdownloader://"))) {
            try {
                Uri uri = Uri.parse(url);
                if ("download".equals(uri.getHost())) {
                    String downloadUrl = null;
                    String q = uri.getEncodedQuery();
                    if (q != null) {
                        for (String pair : q.split("&")) {
                            String[] kv = pair.split("=");
                            if (kv.length == 2 && "url".equals(kv[0])) {
                                downloadUrl = URLDecoder.decode(kv[1], "UTF-8");
                                break;
                            }
                        }
                    }
                    // Returning true stops WebView from loading the helper link itself. A link
                    // with no usable url parameter falls through to the checks below.
                    if (downloadUrl != null) {
                        final String finalUrl = downloadUrl;
                        try {
                            if (BrowserActivity.instance != null) {
                                if (BrowserActivity.instance != null && !finalUrl.isEmpty()) BrowserActivity.instance.runOnUiThread(new app.browser.ui.BrowserAction(finalUrl, 0));
                            } else {
                                WebActivity.openDownloadEditor(finalUrl);
                            }
                        } catch (Exception ignored) {}
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Intent links are swallowed rather than started.
        if (url != null && url.toLowerCase().startsWith("intent://")) {
            Log.d("SecureWVC", "Blocked intent:// URL: " + url);
            return true;
        }

        // Returns true even when no app can open the link, so WebView never tries to load such a
        // scheme as a page.
        if (url != null && isExternalAppScheme(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                Log.d("SecureWVC", "No app found to handle: " + url);
            }
            return true;
        }

        // Direct download links open the download flow instead of loading in the view.
        if (url != null && DownloadUtils.isDirectDownloadUrl(url)) {
            try {
                if (BrowserActivity.instance != null) {
                    if (BrowserActivity.instance != null && !url.isEmpty()) BrowserActivity.instance.runOnUiThread(new app.browser.ui.BrowserAction(url, 0));
                } else {
                    WebActivity.openDownloadEditor(url);
                }
            } catch (Exception ignored) {}
            return true;
        }

        // A null URL fails isUrlSafe and is swallowed here.
        if (!isUrlSafe(url)) {
            if (!isRepeatHost(url)) notifyBlocked();
            return true;
        }

        // Other safe URLs, including internal-scheme links not handled above, are passed to the
        // browser screen with action value 1 or to WebActivity.loadInput, and the base class then
        // decides whether WebView itself loads them.
        try {
            if (BrowserActivity.instance != null) {
                if (BrowserActivity.instance != null && url != null && !url.isEmpty()) BrowserActivity.instance.runOnUiThread(new app.browser.ui.BrowserAction(url, 1));
            } else {
                WebActivity.loadInput(url);
            }
        } catch (Exception ignored) {}
        return super.shouldOverrideUrlLoading(view, url);
    }
}
