// Stand-in for media3's FFmpeg extension (media3-decoder-ffmpeg, not served): its native library is not there, so FFmpeg is never available.
package androidx.media3.decoder.ffmpeg;

import androidx.annotation.Nullable;
import androidx.media3.common.MimeTypes;

public final class FfmpegLibrary {

  private FfmpegLibrary() {}

  /** The FFmpeg JNI library is not shipped, so no FFmpeg decoder can be created. */
  public static boolean isAvailable() {
    return false;
  }

  /** FFmpeg's decoder name for a video MIME type, or null when there is none. */
  @Nullable
  public static String getCodecName(String mimeType) {
    switch (mimeType) {
      case MimeTypes.VIDEO_H264:
        return "h264";
      case MimeTypes.VIDEO_H265:
        return "hevc";
      case MimeTypes.VIDEO_MPEG2:
        return "mpeg2video";
      case MimeTypes.VIDEO_MP4V:
        return "mpeg4";
      case MimeTypes.VIDEO_H263:
        return "h263";
      case MimeTypes.VIDEO_VP8:
        return "vp8";
      case MimeTypes.VIDEO_VP9:
        return "vp9";
      default:
        return null;
    }
  }

  /** Whether FFmpeg can decode the MIME type: only with the library loaded and a known decoder. */
  public static boolean supportsFormat(String mimeType) {
    return isAvailable() && getCodecName(mimeType) != null;
  }
}
