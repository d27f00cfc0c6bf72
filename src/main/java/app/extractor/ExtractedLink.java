/*
 * Holds one candidate download link read from a JSON object, plus helpers that fill a missing
 * extension, filename and source domain from the URL itself. ExtractionTask builds these from
 * script results and calls isVideoUrl to classify each one. For video links it then runs the three
 * infer methods, each of which writes its field only when that field is null or empty, so values
 * supplied in the JSON always win.
 */
package app.extractor;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONObject;

public final class ExtractedLink {
    public String url;
    public String filename;
    public String extension;
    public long fileSize;
    public String sourceDomain;
    public String referer;
    public String cookies;

    /**
     * Returns null for null input, for a missing or empty url, or if reading the object throws.
     * Every other string field defaults to an empty string, and fileSize to 0, when its key is
     * absent.
     */
    public static ExtractedLink fromJson(JSONObject json) {
        if (json == null) return null;
        try {
            ExtractedLink link = new ExtractedLink();
            link.url = json.optString("url", "");
            link.filename = json.optString("filename", "");
            String quality = json.optString("quality", "");
            link.extension = json.optString("extension", "");
            link.fileSize = json.optLong("filesize", 0L);
            link.sourceDomain = json.optString("source_domain", "");
            link.referer = json.optString("referer", "");
            link.cookies = json.optString("cookies", "");
            String hostingId = json.optString("hosting_id", "");
            
            // Validate the link
            if (link.url == null || link.url.isEmpty()) {
                return null;
            }
            
            return link;
        } catch (Exception e) {
            return null;
        }
    }

    // Check if extension is missing and try to infer from URL
    public final void inferExtension() {
        if (extension == null || extension.isEmpty()) {
            if (url != null && !url.isEmpty()) {
                try {
                    // Remove query parameters
                    String cleanUrl = url.split("\\?")[0];
                    // Get last part of URL
                    int lastSlash = cleanUrl.lastIndexOf('/');
                    int lastDot = cleanUrl.lastIndexOf('.');
                    if (lastDot > lastSlash && lastDot > 0 && lastDot < cleanUrl.length() - 1) {
                        String inferredExt = cleanUrl.substring(lastDot + 1).toLowerCase();
                        // Only one to ten lowercase letters or digits are accepted, so
                        // "clip.tar.gz" yields "gz" and a tail like "mp4;x" leaves the extension
                        // unset.
                        if (inferredExt.length() <= 10 && inferredExt.matches("[a-z0-9]+")) {
                            extension = inferredExt;
                        }
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    // Check if filename is missing and try to infer from URL
    public final void inferFileName() {
        if (filename == null || filename.isEmpty()) {
            if (url != null && !url.isEmpty()) {
                try {
                    // Remove query parameters
                    String cleanUrl = url.split("\\?")[0];
                    // Get last part of URL
                    int lastSlash = cleanUrl.lastIndexOf('/');
                    // A URL ending in a slash has lastSlash at the final index, so no name is
                    // taken from it.
                    if (lastSlash >= 0 && lastSlash < cleanUrl.length() - 1) {
                        String name = cleanUrl.substring(lastSlash + 1);
                        // Decode URL encoding if needed
                        try {
                            // Decoding runs before the character replacement below, so
                            // "my%20clip.mp4" becomes "my clip.mp4", and an encoded "%2F" that
                            // decodes to a slash is still turned into an underscore.
                            name = URLDecoder.decode(name, "UTF-8");
                        } catch (Exception e) {
                            // Keep original if decode fails
                        }
                        // Limit length to 255 characters
                        if (name.length() > 255) {
                            // The 255-character cap applies to the decoded name; the replacement
                            // that follows swaps one character for one, so the length stays within
                            // the cap.
                            name = name.substring(0, 255);
                        }
                        // Replace invalid filename characters with underscore
                        name = name.replaceAll("[<>:\"/\\\\|?*]", "_");
                        filename = name;
                    }
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    // Check if sourceDomain is missing and try to extract from URL
    public final void inferSourceDomain() {
        if (sourceDomain == null || sourceDomain.isEmpty()) {
            if (url != null && !url.isEmpty()) {
                try {
                    // java.net.URL throws MalformedURLException for schemes it has no handler for,
                    // and that case drops to the manual split below.
                    URL urlObj = new URL(url);
                    String host = urlObj.getHost();
                    if (host != null && !host.isEmpty()) {
                        sourceDomain = host.toLowerCase();
                    }
                } catch (MalformedURLException e) {
                    // Try to extract domain manually
                    try {
                        String lowerUrl = url.toLowerCase();
                        int schemeEnd = lowerUrl.indexOf("://");
                        if (schemeEnd > 0) {
                            int hostStart = schemeEnd + 3;
                            int hostEnd = lowerUrl.indexOf('/', hostStart);
                            if (hostEnd < 0) hostEnd = lowerUrl.indexOf('?', hostStart);
                            if (hostEnd < 0) hostEnd = lowerUrl.length();
                            sourceDomain = url.substring(hostStart, hostEnd);
                        }
                    } catch (Exception ignored) {}
                } catch (Exception e) {
                    // Ignore
                }
            }
        }
    }

    public final boolean isVideoUrl() {
        if (url == null) return false;
        // This is a plain substring test on the whole URL, so an extension in the query, as in
        // "page?f=a.mp4", counts, and ".mp4" also matches ".mp4v".
        String lower = url.toLowerCase();
        return lower.contains(".mp4") || lower.contains(".mkv") || lower.contains(".avi") 
               || lower.contains(".webm") || lower.contains(".m3u8") || lower.contains(".mpd") 
               || lower.contains(".mov") || lower.contains(".flv");
    }
}
