/*
 * Holds one detected media URL with its label and an extension taken from the URL path. fileSize
 * starts at -1 and the flags start false. quality and source stay null unless the longer
 * constructors set them; those constructors chain through the two-argument one.
 */
package app.browser.ui;

import java.net.URL;

public final class DetectedMedia {
    public final String url;
    public final String label;
    public long fileSize;
    public String extension;
    public String quality;
    public String source;
    public boolean selected;
    public boolean cached;
    public boolean ignored;

    public DetectedMedia(String url, String label) {
        this.url = url;
        this.label = label;
        this.fileSize = -1L;

        String extension = "";
        try {
            if (url != null) {
                // Drops the query so that a dot inside it is not taken as the extension. A URL
                // made only of '?' characters splits to an empty array, and the exception lands in
                // the catch, leaving the extension empty.
                String urlWithoutQuery = url.split("\\?")[0];

                int lastDotIndex = urlWithoutQuery.lastIndexOf('.');

                int lastSlashIndex = urlWithoutQuery.lastIndexOf('/');

                if (lastDotIndex > lastSlashIndex && lastDotIndex < urlWithoutQuery.length() - 1) {
                    extension = urlWithoutQuery.substring(lastDotIndex + 1).toLowerCase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.extension = extension;

        this.quality = null;
        this.source = null;
        this.selected = false;

        if (url != null) {
            String lowerUrl = url.toLowerCase();

            // Quality markers are only probed here, the result is not stored
            if (!lowerUrl.contains("2160p") && !lowerUrl.contains("4k") && !lowerUrl.contains("1080p") && !lowerUrl.contains("fhd")
                    && !lowerUrl.contains("720p") && !lowerUrl.contains("hd") && !lowerUrl.contains("480p") && !lowerUrl.contains("sd")
                    && !lowerUrl.contains("360p")) {
                lowerUrl.contains("240p");
            }
        }

        if (url != null) {
            try {
                URL urlObject = new URL(url);
                String host = urlObject.getHost();
            } catch (Exception e) {
            }
        }

        this.cached = false;
        this.ignored = false;
    }

    public DetectedMedia(String url, String label, String quality) {
        this(url, label);
        this.quality = quality;
    }

    public DetectedMedia(String url, String label, String quality, String source) {
        this(url, label, quality);
        this.source = source;
    }
}
