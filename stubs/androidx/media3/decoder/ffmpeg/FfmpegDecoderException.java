// Stand-in for media3's FFmpeg extension (media3-decoder-ffmpeg, not served): the decoder's exception type.
package androidx.media3.decoder.ffmpeg;

import androidx.media3.decoder.DecoderException;

public final class FfmpegDecoderException extends DecoderException {

  public FfmpegDecoderException(String message) {
    super(message);
  }

  public FfmpegDecoderException(String message, Throwable cause) {
    super(message, cause);
  }
}
