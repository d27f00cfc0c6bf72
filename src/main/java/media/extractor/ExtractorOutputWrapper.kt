package media.extractor

import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput

/**
 * The output that ExtractorWrapper hands to its wrapped HLS chunk extractor: tracks, their end and
 * the seek map go on to the output the wrapper itself was given.
 */
class ExtractorOutputWrapper(@JvmField val output: ExtractorOutput) : ExtractorOutput {

    override fun track(id: Int, type: Int): TrackOutput = output.track(id, type)

    override fun endTracks() = output.endTracks()

    override fun seekMap(seekMap: SeekMap) = output.seekMap(seekMap)
}
