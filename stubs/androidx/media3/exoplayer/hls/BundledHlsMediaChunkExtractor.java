// Stand-in for media3-exoplayer-hls: the type of the default chunk extractor (HLS playback is not part of the stand-in).
package androidx.media3.exoplayer.hls;

public abstract class BundledHlsMediaChunkExtractor implements HlsMediaChunkExtractor {
}
