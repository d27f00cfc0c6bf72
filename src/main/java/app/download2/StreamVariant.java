/*
 * Derives the display label: a WxH resolution becomes the height plus "p", other resolution text
 * is kept as it is, and without a resolution the bitrate is used.
 */
package app.download2;

/**
 * Stream variant info for quality selection.
 */
public final class StreamVariant {
    public final String url;
    public final int bitrate;
    public int height;
    public final String label;

    public StreamVariant(String url, String resolution, int bitrate) {
        this.url = url;
        this.bitrate = bitrate;

        if (resolution != null && !resolution.isEmpty()) {
            String variantLabel;
            try {
                // Lowercasing first means 1280X720 also splits; e.g. 1920x1080 gives height 1080
                // and the label 1080p.
                String[] parts = resolution.toLowerCase().split("x");
                if (parts.length == 2) {
                    // the width is only parsed to validate the resolution
                    Integer.parseInt(parts[0]);
                    height = Integer.parseInt(parts[1]);

                    variantLabel = height + "p";
                } else {
                    variantLabel = resolution;
                }
            } catch (Exception e) {
                // On a parse error such as "axb", the raw text is kept and height stays 0.
                variantLabel = resolution;
            }
            label = variantLabel;
        } else {
            if (bitrate >= 1_000_000) {
                // e.g. 2500000 gives "2.5 Mbps" in the default locale's format; the Kbps form uses
                // integer division, so 1500 gives "1 Kbps".
                label = String.format("%.1f Mbps", bitrate / 1_000_000.0);
            } else if (bitrate >= 1_000) {
                label = String.format("%d Kbps", bitrate / 1_000);
            } else {
                label = bitrate + " bps";
            }
        }
    }

    @Override
    public final String toString() {
        return label;
    }
}
