// Stand-in for media3-exoplayer-hls: HLS playback is not part of the stand-in, so no chunk extractor is made.
package androidx.media3.exoplayer.hls;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.extractor.ExtractorInput;

import java.util.List;
import java.util.Map;

public class DefaultHlsExtractorFactory implements HlsExtractorFactory {
    @Override
    public BundledHlsMediaChunkExtractor createExtractor(Uri uri, Format format, List<Format> muxedCaptionFormats,
            TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders,
            ExtractorInput sniffingExtractorInput, PlayerId playerId) {
        throw new UnsupportedOperationException("HLS chunk extraction is not part of the media3-exoplayer-hls stand-in");
    }
}
