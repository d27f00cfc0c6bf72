// Stand-in for media3-exoplayer-hls: extracts the samples of one HLS media chunk.
package androidx.media3.exoplayer.hls;

import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;

import java.io.IOException;

public interface HlsMediaChunkExtractor {
    void init(ExtractorOutput extractorOutput);

    boolean read(ExtractorInput extractorInput) throws IOException;

    boolean isPackedAudioExtractor();

    boolean isReusable();

    HlsMediaChunkExtractor recreate();

    void onTruncatedSegmentParsed();
}
