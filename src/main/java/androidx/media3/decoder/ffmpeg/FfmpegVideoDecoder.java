/*
 * Connects a native FFmpeg video decoder to SimpleDecoder's buffer queue. The constructor checks
 * that the library is loaded, opens a native context and sets the input buffer size. decode()
 * passes each input buffer's bytes to native code, then pulls one frame into an output buffer.
 * Surface-mode frames can then be drawn with renderToSurface and must be handed back through
 * releaseOutputBuffer, which frees the native frame. release() frees the context and resets the
 * handle to 0, which makes later calls fail or skip their native work.
 */
package androidx.media3.decoder.ffmpeg;

import android.view.Surface;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.decoder.SimpleDecoder;
import androidx.media3.decoder.VideoDecoderOutputBuffer;

import java.nio.ByteBuffer;

@UnstableApi final class FfmpegVideoDecoder extends SimpleDecoder<DecoderInputBuffer, VideoDecoderOutputBuffer, FfmpegDecoderException> {

  private static final int VIDEO_DECODER_SUCCESS = 0;
  private static final int VIDEO_DECODER_ERROR = -1;
  private static final int VIDEO_DECODER_DECODE_ONLY = -2;

  /**
   * Holds the handle from ffmpegVideoInit, where 0 means no context. Every method here that passes
   * the handle to native code checks for 0 first.
   */
  private long nativeContext;
  /**
   * This field is volatile, so a value written by setOutputMode is visible to decode running on
   * another thread.
   */
  private volatile int outputMode;

  public FfmpegVideoDecoder(
      int numInputBuffers, int numOutputBuffers, int initialInputBufferSize, String codecName, int threads) throws FfmpegDecoderException {
    // SimpleDecoder fills these arrays by calling createInputBuffer and createOutputBuffer, so
    // those run before nativeContext is set and must not use it.
    super(new DecoderInputBuffer[numInputBuffers], new VideoDecoderOutputBuffer[numOutputBuffers]);
    if (!FfmpegLibrary.isAvailable()) throw new FfmpegDecoderException("FFmpeg native library not available.");
    nativeContext = ffmpegVideoInit(codecName, threads);
    // A native result of 0 means the codec could not be opened, so the object is never left with a
    // null context.
    if (nativeContext == 0) throw new FfmpegDecoderException(androidx.media3.extractor.text.webvtt.a_2.i("Failed to initialize FFmpeg video decoder for codec: ", codecName));
    setInitialInputBufferSize(initialInputBufferSize);
  }

  public void setOutputMode(int outputMode) {
    this.outputMode = outputMode;
  }

  @Override public DecoderInputBuffer createInputBuffer() { return new DecoderInputBuffer(DecoderInputBuffer.BUFFER_REPLACEMENT_MODE_DIRECT); }
  /**
   * Each output buffer is handed back through releaseOutputBuffer, so the native frame behind it
   * is freed before the buffer is reused.
   */
  @Override public VideoDecoderOutputBuffer createOutputBuffer() { return new VideoDecoderOutputBuffer(this::releaseOutputBuffer); }

  @Override public FfmpegDecoderException createUnexpectedDecodeException(Throwable error) {
    return new FfmpegDecoderException("Unexpected decode error", error);
  }

  @Override
  @Nullable
  public FfmpegDecoderException decode(
      DecoderInputBuffer inputBuffer,
      VideoDecoderOutputBuffer outputBuffer,
      boolean reset) {
    // Errors are returned, not thrown, which is how SimpleDecoder expects decode() to report a
    // failure.
    if (nativeContext == 0) return new FfmpegDecoderException("Decoder already released.");
    ByteBuffer inputData = Util.castNonNull(inputBuffer.data);
    int inputSize = inputData.limit();
    // The buffer's limit is passed as the byte length, so everything from index 0 up to the limit
    // is sent.
    if (ffmpegVideoDecode(nativeContext, inputData, inputSize) == VIDEO_DECODER_ERROR) {
      return new FfmpegDecoderException("FFmpeg video decode error.");
    }
    // Frames earlier than the output start time are still decoded so that later frames can refer
    // to them. Their output buffer is not initialized, and native code is told not to produce a
    // picture.
    boolean shouldOutputFrame = isAtLeastOutputStartTimeUs(inputBuffer.timeUs);
    boolean decodeOnly = !shouldOutputFrame;
    if (shouldOutputFrame) {
      outputBuffer.init(inputBuffer.timeUs, outputMode, null);
    }
    int getFrameResult = ffmpegVideoGetFrame(nativeContext, outputBuffer, decodeOnly);
    if (getFrameResult == VIDEO_DECODER_ERROR) {
      return new FfmpegDecoderException("FFmpeg video get frame error.");
    } else if (getFrameResult == VIDEO_DECODER_DECODE_ONLY) {
      // A skipped buffer holds no native frame, so releaseOutputBuffer will not call
      // ffmpegVideoReleaseFrame for it.
      outputBuffer.shouldBeSkipped = true;
    }
    if (shouldOutputFrame) {
        outputBuffer.format = inputBuffer.format;
    }
    return null;
  }

  /**
   * The base buffers are released first. The native context is then freed once, and resetting the
   * handle to 0 stops a second release from freeing it again.
   */
  @Override public void release() { super.release(); if (nativeContext != 0) { ffmpegVideoRelease(nativeContext); nativeContext = 0; } }
  @Override public String getName() { return "ffmpeg-video"; }

  public void renderToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws FfmpegDecoderException {
    if (surface == null) throw new FfmpegDecoderException("Surface is null.");
    if (nativeContext == 0) throw new FfmpegDecoderException("Decoder already released.");
    // Only YUV surface-mode buffers have a native frame to draw.
    if (outputBuffer.mode != C.VIDEO_OUTPUT_MODE_SURFACE_YUV) {
      throw new FfmpegDecoderException("Invalid output mode for surface rendering.");
    }
    if (ffmpegVideoRenderFrame(nativeContext, surface, outputBuffer) == VIDEO_DECODER_ERROR) {
      throw new FfmpegDecoderException("Failed to render video frame to surface.");
    }
  }

  @Override
  public void releaseOutputBuffer(VideoDecoderOutputBuffer outputBuffer) {
    // A native frame is held only by surface-mode buffers that were not skipped, and only while
    // the context is open. Other buffers go straight back to the pool.
    if (nativeContext != 0 && outputBuffer.mode == C.VIDEO_OUTPUT_MODE_SURFACE_YUV && !outputBuffer.shouldBeSkipped) {
      ffmpegVideoReleaseFrame(nativeContext);
    }
    super.releaseOutputBuffer(outputBuffer);
  }

  private native long ffmpegVideoInit(String codecName, int threads);
  private native int ffmpegVideoDecode(long context, ByteBuffer data, int length);
  private native int ffmpegVideoGetFrame(long context, VideoDecoderOutputBuffer buffer, boolean isDecodeOnly);
  private native void ffmpegVideoRelease(long context);
  private native int ffmpegVideoRenderFrame(long context, Surface surface, VideoDecoderOutputBuffer buffer);
  private native void ffmpegVideoReleaseFrame(long context);
}
