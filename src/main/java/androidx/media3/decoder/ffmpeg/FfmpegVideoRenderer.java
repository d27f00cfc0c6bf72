/*
 * A DecoderVideoRenderer that decodes video in software through FfmpegVideoDecoder. supportsFormat
 * claims a format only when the FFmpeg library can handle its MIME type, the format has no DRM,
 * and the type is not one of five common codecs; those five are left to the platform decoders.
 * createDecoder maps the MIME type to an FFmpeg codec name and sizes the input buffers. It keeps
 * the new decoder in a field, so output-mode changes and surface rendering go to it. A decoder is
 * reused across format changes while the MIME type stays the same.
 */
package androidx.media3.decoder.ffmpeg;

import android.os.Handler;
import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.TraceUtil;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.CryptoConfig;
import androidx.media3.decoder.VideoDecoderOutputBuffer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.RendererCapabilities;
import androidx.media3.exoplayer.video.DecoderVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

@UnstableApi
public final class FfmpegVideoRenderer extends DecoderVideoRenderer {

  private static final String TAG = "FfmpegVideoRenderer";
  private static final int NUM_INPUT_BUFFERS = 8;
  private static final int NUM_OUTPUT_BUFFERS = 8;
  /**
   * This is 786,432 bytes per input buffer, used when the format does not state a maximum input
   * size.
   */
  private static final int DEFAULT_INPUT_BUFFER_SIZE = 768 * 1024;
  /**
   * The thread count is passed to native init. The four-argument constructor passes 0.
   */
  private final int threads;
  @Nullable
  private FfmpegVideoDecoder decoder;

  public FfmpegVideoRenderer(long allowedJoiningTimeMs, @Nullable Handler handler, @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
    this(allowedJoiningTimeMs, handler, eventListener, maxDroppedFramesToNotify, 0);
  }

  public FfmpegVideoRenderer(long allowedJoiningTimeMs, @Nullable Handler handler, @Nullable VideoRendererEventListener eventListener, int maxDroppedFramesToNotify, int threads) {
    super(allowedJoiningTimeMs, handler, eventListener, maxDroppedFramesToNotify);
    this.threads = threads;
  }

  @Override
  public FfmpegVideoDecoder createDecoder(Format format, @Nullable CryptoConfig cryptoConfig) throws FfmpegDecoderException {
    TraceUtil.beginSection("createFfmpegVideoDecoder");
    try {
      String codecName = FfmpegLibrary.getCodecName(format.sampleMimeType);
      Log.d(TAG, "createDecoder: mime=" + format.sampleMimeType + " codecName=" + codecName + " width=" + format.width + " height=" + format.height);
      // The message is logged before this check, so an unmapped MIME type is still logged with
      // codecName=null before the exception.
      if (codecName == null) throw new FfmpegDecoderException("Unsupported video format: " + format.sampleMimeType);
      // For example, a format with maxInputSize NO_VALUE gets 786432 bytes, while one that
      // declares 100000 gets exactly 100000.
      int initialInputBufferSize = format.maxInputSize != Format.NO_VALUE ? format.maxInputSize : DEFAULT_INPUT_BUFFER_SIZE;
      Log.d(TAG, "createDecoder: initialInputBufferSize=" + initialInputBufferSize + " threads=" + threads);
      decoder = new FfmpegVideoDecoder(NUM_INPUT_BUFFERS, NUM_OUTPUT_BUFFERS, initialInputBufferSize, codecName, threads);
      Log.d(TAG, "createDecoder: SUCCESS - FFmpeg video decoder created for " + codecName);
      return decoder;
    } finally {
      TraceUtil.endSection();
    }
  }

  @Override
  public final int supportsFormat(Format format) {
    String mimeType = format.sampleMimeType;
    // Missing library support or a non-video type is reported before DRM, so an encrypted but
    // unsupported format reads as UNSUPPORTED_TYPE rather than UNSUPPORTED_DRM.
    if (mimeType == null || !FfmpegLibrary.isAvailable() || !MimeTypes.isVideo(mimeType) || !FfmpegLibrary.supportsFormat(mimeType)) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    } else if (format.cryptoType != C.CRYPTO_TYPE_NONE) {
      return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_DRM);
    } else {
      // Formats with a reliable hardware decoder are left to the platform decoders.
      return hasReliableHardwareDecoder(mimeType)
          ? RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE)
          : RendererCapabilities.create(C.FORMAT_HANDLED, ADAPTIVE_NOT_SEAMLESS, TUNNELING_NOT_SUPPORTED);
    }
  }

  private static boolean hasReliableHardwareDecoder(String mimeType) {
    if (mimeType == null) {
      return false;
    }
    // A switch on a null String throws NullPointerException, so the guard above has to come first.
    switch (mimeType) {
      case MimeTypes.VIDEO_AV1:
      case MimeTypes.VIDEO_H265:
      case MimeTypes.VIDEO_H264:
      case MimeTypes.VIDEO_VP8:
      case MimeTypes.VIDEO_VP9:
        return true;
      default:
        return false;
    }
  }

  /**
   * Calls made before the first decoder exists are dropped. A new decoder keeps outputMode 0 until
   * this method is called again.
   */
  @Override public void setDecoderOutputMode(int outputMode) { if (decoder != null) decoder.setOutputMode(outputMode); }

  @Override
  public void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws FfmpegDecoderException {
    if (decoder == null) throw new FfmpegDecoderException("Failed to render output buffer to surface: decoder is not initialized.");
    decoder.renderToSurface(outputBuffer, surface);
    // Releasing the buffer goes back through the decoder's releaseOutputBuffer, which frees the
    // native frame that was just drawn.
    outputBuffer.release();
  }

  @Override public String getName() { return TAG; }
  /**
   * A format change with the same MIME type keeps the current decoder without reconfiguring it. A
   * change of MIME type discards the decoder.
   */
  @Override public DecoderReuseEvaluation canReuseDecoder(String decoderName, Format oldFormat, Format newFormat) { return Util.areEqual(oldFormat.sampleMimeType, newFormat.sampleMimeType) ? new DecoderReuseEvaluation(decoderName, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_YES_WITHOUT_RECONFIGURATION, DecoderReuseEvaluation.REUSE_RESULT_NO) : new DecoderReuseEvaluation(decoderName, oldFormat, newFormat, DecoderReuseEvaluation.REUSE_RESULT_NO, DecoderReuseEvaluation.DISCARD_REASON_MIME_TYPE_CHANGED); }
}
