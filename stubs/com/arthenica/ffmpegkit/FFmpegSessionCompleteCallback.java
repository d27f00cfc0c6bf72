// Stand-in for FFmpegKit (com.arthenica:ffmpeg-kit): told when an FFmpeg session ends.
package com.arthenica.ffmpegkit;

public interface FFmpegSessionCompleteCallback {
    void apply(FFmpegSession session);
}
