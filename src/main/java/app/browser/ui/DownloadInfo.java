package app.browser.ui;

import java.util.HashMap;
import java.util.Map;

/**
 * A downloadable stream intercepted by CustomWebViewClient, with the Referer, cookies and request
 * headers needed to fetch it again.
 */
public final class DownloadInfo {
    public String url;
    public String referer;
    public String cookie;
    public Map<String, String> headers = new HashMap<>();
}
