package app.browser.ui;

import java.util.Map;

/**
 * A media or file URL seen by a tab's StreamDetector, with its Referer, kind ("stream", "video",
 * "audio" or "file"), extension and request headers.
 */
public final class DetectedUrl {
    public String url;
    public String referer;
    public String mediaType;
    public String extension;
    public Map<String, String> headers;
    /**
     * Content-Length from a HEAD probe, or -1 while unknown.
     */
    public long fileSize = -1L;

    /**
     * The scanner list item: the Referer and cookies travel as quality and source, as the
     * download actions expect.
     */
    public final DetectedMedia toUiItem() {
        String cookie = this.headers != null ? this.headers.get("Cookie") : null;
        DetectedMedia media = new DetectedMedia(this.url, this.mediaType, this.referer, cookie);
        if (this.extension != null) {
            media.extension = this.extension;
        }
        media.fileSize = this.fileSize;
        return media;
    }
}
