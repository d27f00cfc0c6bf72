/*
 * A single class acts both as an HLS extractor factory and as a chunk extractor. A factory
 * instance holds a DefaultHlsExtractorFactory in delegate and builds extractors through it. Each
 * extractor it returns is a new ExtractorWrapper around the bundled extractor. That wrapper
 * forwards every extractor call to its delegate, wrapping init's output in ExtractorOutputWrapper.
 */
package omid.device

import android.net.Uri
import androidx.media3.common.Format
import androidx.media3.common.util.TimestampAdjuster
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsExtractorFactory
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor
import androidx.media3.extractor.ExtractorInput
import androidx.media3.extractor.ExtractorOutput
import media.extractor.ExtractorOutputWrapper
import java.io.IOException

class ExtractorWrapper : HlsMediaChunkExtractor, HlsExtractorFactory {

    /**
     * Holds a different type depending on the constructor: a DefaultHlsExtractorFactory or an
     * HlsMediaChunkExtractor. Each method casts to the type it
     * needs, so calling one on the wrong kind of instance throws on the cast.
     */
    var delegate: Any? = null

    @Throws(IOException::class)
    override fun createExtractor(
        uri: Uri,
        format: Format,
        muxedCaptionFormats: List<Format>?,
        timestampAdjuster: TimestampAdjuster,
        responseHeaders: Map<String, List<String>>,
        sniffingExtractorInput: ExtractorInput,
        playerId: PlayerId
    ): HlsMediaChunkExtractor {
        val extractor: BundledHlsMediaChunkExtractor = (delegate as DefaultHlsExtractorFactory)
            .createExtractor(
                uri, format, muxedCaptionFormats, timestampAdjuster,
                responseHeaders, sniffingExtractorInput, playerId
            )
        // Wrapping the result means later init, read and recreate calls go through this class
        // rather than straight to the bundled extractor.
        return ExtractorWrapper(extractor)
    }

    // --- HlsMediaChunkExtractor delegation ---

    override fun init(output: ExtractorOutput) {
        (delegate as HlsMediaChunkExtractor).init(ExtractorOutputWrapper(output))
    }

    override fun isPackedAudioExtractor(): Boolean {
        return (delegate as HlsMediaChunkExtractor).isPackedAudioExtractor
    }

    override fun isReusable(): Boolean {
        return (delegate as HlsMediaChunkExtractor).isReusable
    }

    override fun onTruncatedSegmentParsed() {
        (delegate as HlsMediaChunkExtractor).onTruncatedSegmentParsed()
    }

    /**
     * An IllegalArgumentException from the delegate is logged with the input position, and the
     * method returns true. The HlsMediaChunkExtractor contract reads true as more input remaining,
     * so loading goes on instead of failing.
     */
    @Throws(IOException::class)
    override fun read(input: ExtractorInput): Boolean {
        return try {
            (delegate as HlsMediaChunkExtractor).read(input)
        } catch (e: IllegalArgumentException) {
            androidx.media3.common.util.Log.w("SafeHlsExtractor", "Uncaught overlap at pos ${input.position}")
            true
        }
    }

    /**
     * The recreated extractor is wrapped again, so its init output also passes through
     * ExtractorOutputWrapper.
     */
    override fun recreate(): HlsMediaChunkExtractor {
        return ExtractorWrapper(
            (delegate as HlsMediaChunkExtractor).recreate()
        )
    }

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    /**
     * This leaves delegate null, so it must be set to a DefaultHlsExtractorFactory before
     * createExtractor is called.
     */
    constructor()
}
