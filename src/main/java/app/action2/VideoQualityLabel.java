/*
 * An immutable description of one stream variant. Its quality label is computed once here, from
 * the resolution height when a resolution is given and from the bitrate otherwise.
 */
package app.action2;

public final class VideoQualityLabel {
    public final String         url;
    public final int            bitrate;
    public final String         resolution;
    public final String         quality;

    public VideoQualityLabel(String url, int bitrate, String resolution) {
        this.url        = url;
        this.bitrate    = bitrate;
        this.resolution = resolution;
        String q;

        if (resolution != null && !resolution.isEmpty()) {
            // Resolution is parsed as width x height, so 1280x720 gives height 720 and the label
            // 720p. Anything that does not split into two parts, or has a non-numeric height, is
            // used as the label unchanged.
            String[] parts = resolution.toLowerCase().split("x");
            if (parts.length == 2) {
                try {
                    int height = Integer.parseInt(parts[1]);
                    if (height >= 2160)      q = "4K";
                    else if (height >= 1080) q = "1080p";
                    else if (height >= 720)  q = "720p";
                    else if (height >= 480)  q = "480p";
                    else if (height >= 360)  q = "360p";
                    else                     q = height + "p";
                } catch (NumberFormatException e) { q = resolution; }
            } else { q = resolution; }
        } else {
            // The thresholds are strict, so a bitrate of exactly 2_500_000 yields 720p, not 1080p.
            if (bitrate > 5_000_000)       q = "1080p+";
            else if (bitrate > 2_500_000)  q = "1080p";
            else if (bitrate > 1_500_000)  q = "720p";
            else if (bitrate > 800_000)    q = "480p";
            else if (bitrate > 400_000)    q = "360p";
            else                           q = "Low";
        }
        this.quality = q;
    }
}
